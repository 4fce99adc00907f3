/*
 * Represents one user's role at a restaurant as a row of Restaurant_has_User, identified by
 * restaurant, user and role ids. insertOrUpdate2 writes the row, and delete2 removes the rows that
 * match all three ids. Only the three ids, effective and employeeNo are written, so type and
 * idRevision stay in memory.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import za.co.zalrenor.main.App;

public class RestaurantUser {
	
	private static final String RESTAURANT_HAS_USER_TABLE = "Restaurant_has_User";
	
	private static final String EFFECTIVE_COLUMN = "Effective";
	private static final String EMPLOYEE_NO_COLUMN = "employeeNo";

	private Integer idRestaurant = null;
	private Integer idUser = null;
	private Integer idRole = null;
	private String effective = null;
	private String employeeNo = null;
	private String type = null;
	private Integer idRevision = null;

	private transient App app = App.getInstance();
	
	public Integer getIdRestaurant() {
		return idRestaurant;
	}
	public void setIdRestaurant(Integer idRestaurant) {
		this.idRestaurant = idRestaurant;
	}
	public Integer getIdUser() {
		return idUser;
	}
	public void setIdUser(Integer idUser) {
		this.idUser = idUser;
	}
	public Integer getIdRole() {
		return idRole;
	}
	public void setIdRole(Integer idRole) {
		this.idRole = idRole;
	}
	public String getEffective() {
		return effective;
	}
	public void setEffective(String effective) {
		this.effective = effective;
	}
	public String getEmployeeNo() {
		return employeeNo;
	}
	public void setEmployeeNo(String employeeNo) {
		this.employeeNo = employeeNo;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Integer getIdRevision() {
		return idRevision;
	}
	public void setIdRevision(Integer idRevision) {
		this.idRevision = idRevision;
	}

	public void insertOrUpdate2() {
		// The table declares no unique key, so the replace policy finds no conflict, and saving
		// the same three ids twice stores two rows.
		this.app.readableDb.insertWithOnConflict(RESTAURANT_HAS_USER_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);		
	}

	/**
	 * The ids are written straight into the WHERE text, so no bind arguments are passed; every row
	 * with the same three ids is removed.
	 */
	public void delete2() {
		this.app.readableDb.delete(RESTAURANT_HAS_USER_TABLE, getWhereClause(), null);
	}

	/**
	 * Produces text such as idRestaurant=3 AND idUser=8 AND idRole=12. A null id is appended as
	 * the word null, and "= null" is never true in SQL, so delete2 then removes nothing.
	 */
	private String getWhereClause() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("idRestaurant");
		builder.append("=");
		builder.append(idRestaurant);
		builder.append(" AND ");
		builder.append("idUser");
		builder.append("=");
		builder.append(idUser);
		builder.append(" AND ");
		builder.append(Role.ID_ROLE_COLUMN);
		builder.append("=");
		builder.append(idRole);

		return builder.toString();
	}

	/**
	 * Role.ID_ROLE_COLUMN keeps the role column name the same as in Role's queries.
	 */
	private ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		
		values.put("idRestaurant", this.idRestaurant);
		values.put("idUser", this.idUser);
		values.put(Role.ID_ROLE_COLUMN, this.idRole);
		values.put(EFFECTIVE_COLUMN, this.effective);
		values.put(EMPLOYEE_NO_COLUMN, this.employeeNo);
		
		return values;
	}

	public static String getCreateRestaurantHasUserTableStatement() {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE ");
		builder.append(RESTAURANT_HAS_USER_TABLE);
		builder.append(" (");
		builder.append("idRestaurant");
		builder.append(" INTEGER NOT NULL, ");
		builder.append("idUser");
		builder.append(" INTEGER NOT NULL, ");
		builder.append(Role.ID_ROLE_COLUMN);
		builder.append(" INTEGER NOT NULL, ");
		builder.append(EFFECTIVE_COLUMN);
		builder.append(" TEXT, ");
		builder.append(EMPLOYEE_NO_COLUMN);
		builder.append(" TEXT)");

		return builder.toString();
	}

}
