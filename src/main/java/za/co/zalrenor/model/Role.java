/*
 * Wraps a role id, declares named role-id constants, and loads the roles linked to an input
 * request from InputRequest_has_Role. The select is built once and cached, and each result row
 * becomes a Role that holds only its id.
 */
package za.co.zalrenor.model;

import android.database.Cursor;

import java.util.ArrayList;

import za.co.zalrenor.main.App;

public class Role {

 	public static final int BROWSER_KIOSK = 28;
	public static final int HOTEL_TABLET = 36;
	public static final int KIOSK_MODE = 35;
	public static final int DISPATCHER = 32;
	public static final int CALL_CENTRE = 16;
	public static final int TALKER = 21;
	public static final int LIMITED_RESTAURANTS = 27;
	public static final int AGENT = 12;
	
	/**
	 * Public so RestaurantUser names its role column the same way in its schema and WHERE text.
	 */
	public static final String ID_ROLE_COLUMN = "idRole";
	private static transient String findByInputRequestQuery;

	private int idRole = 0;

	protected transient App app = App.getInstance();
	
	public int getIdRole() {
		return this.idRole;
	}
	
	public void setIdRole(int idRole) {
		this.idRole = idRole;
	}

	/**
	 * Returns one Role per link row in database order, or an empty list when none match; a NULL
	 * idRole in a row makes parseInt throw.
	 */
	public static ArrayList<Role> findByInputRequest(int idInputRequest) {
		ArrayList<Role> roles = new ArrayList<Role>();
		String where[] = new String[] {String.valueOf(idInputRequest)};
		Cursor cursor = App.getInstance().writableDb.rawQuery(getFindByInputRequestQuery(), where);
		while(cursor.moveToNext()) {
			Role role = new Role();
			role.setIdRole(Integer.parseInt(cursor.getString(cursor.getColumnIndex(ID_ROLE_COLUMN))));
			roles.add(role);
		}
		cursor.close();		
		return roles;
	}
	
	/**
	 * The ? is bound to the input request id passed by findByInputRequest.
	 */
	private static String getFindByInputRequestQuery() {
		if(findByInputRequestQuery == null) {
			StringBuilder builder = new StringBuilder();
			builder.append("SELECT * FROM ");
			builder.append("InputRequest_has_Role");
			builder.append(" WHERE ");
			builder.append("idInputRequest");
			builder.append("=?");
			findByInputRequestQuery = builder.toString();
		}
		return findByInputRequestQuery;
	}

}
