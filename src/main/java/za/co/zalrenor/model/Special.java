/*
 * Persists a special offer together with its links to discounts and operating hours, and loads the
 * specials of a restaurant. insertOrUpdate first replaces the Special row. Then, for each child
 * list that is not null, it clears the special's link rows, saves every child and writes a fresh
 * link. findAll reads Restaurant_has_Special joined to Special, rebuilds each row, and runs
 * further queries through Discount.findAll and OperatingHour.findAllSpecialOperatingHours for
 * every special. Dates are written with the app's local formatter and read back with DateUtil in
 * the default zone.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import za.co.zalrenor.main.App;
import za.co.zalrenor.main.Logger;
import za.co.zalrenor.util.DateUtil;

public class Special {

	public static final String ID_SPECIAL_COLUMN = "idSpecial";	
	private static final String START_DATE_COLUMM = "startDate";
	private static final String END_DATE_COLUMM = "endDate";
	private static final String TEXT_TO_DISPLAY_COLUMM = "textToDisplay";
	private static final String ACTIVE_COLUMM = "active";
	private static final String HAS_VOUCHER_COLUMN = "hasVoucher";
	private static final String SPECIAL_TYPE_COLUMN = "specialType";
	
	private static final String SPECIAL_TABLE = "Special";
	public static final String SPECIAL_HAS_OPERATING_HOUR_TABLE = "Special_has_OperatingHour";
	public static final String SPECIAL_HAS_DISCOUNT_TABLE = "Special_has_Discount";
	
	public static final int DISCOUNT_ON_TOTAL = 1;
	
	private int idSpecial = 0;	
	private Date startDate = null;
	private Date endDate = null;
	private String textToDisplay = null;
	private Boolean active = null;
	private Boolean hasVoucher = null;
	
	private SpecialType specialType = null;
	/**
	 * Null means the list was not loaded: insertOrUpdate then leaves existing link rows alone,
	 * whereas an empty list deletes them all.
	 */
	private ArrayList<OperatingHour> operatingHours = null;
	private ArrayList<Discount> discounts = null;
	
	private static String query;

	private transient App app = App.getInstance();
	
	public int getIdSpecial() {
		return idSpecial;
	}

	public void setIdSpecial(int idSpecial) {
		this.idSpecial = idSpecial;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getTextToDisplay() {
		return textToDisplay;
	}

	public void setTextToDisplay(String textToDisplay) {
		this.textToDisplay = textToDisplay;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}
	
	public Boolean getHasVoucher() {
		return hasVoucher;
	}

	public void setHasVoucher(Boolean hasVoucher) {
		this.hasVoucher = hasVoucher;
	}
	
	/**
	 * Creates the SpecialType on first use, so the id can be set before any type object exists.
	 */
	public void setIdSpecialType(int idSpecialType) {
		if(specialType == null) {
			specialType = new SpecialType();
		}
		specialType.setIdSpecialType(idSpecialType);
	}
	
	/**
	 * Creates a SpecialType on demand, so an unset type reports id 0 instead of throwing.
	 */
	public int getIdSpecialType() {
		if(specialType == null) {
			specialType = new SpecialType();
		}
		return specialType.getIdSpecialType();
	}

	public ArrayList<OperatingHour> getOperatingHours() {
		return operatingHours;
	}

	public void setOperatingHours(ArrayList<OperatingHour> operatingHours) {
		this.operatingHours = operatingHours;
	}
	
	public ArrayList<Discount> getDiscounts() {
		return discounts;
	}
	
	/**
	 * Returns the first discount, or null when the list is null or empty; later entries are
	 * ignored here.
	 */
	public Discount getDiscount() {
		Discount discount = null;
		if(discounts != null && discounts.size() > 0) {
			discount = discounts.get(0);
		}
		return discount;
	}

	public void setDiscounts(ArrayList<Discount> discounts) {
		this.discounts = discounts;
	}

	/**
	 * The Special row is written first, then the discounts, then the operating hours.
	 * CONFLICT_REPLACE replaces any row with the same idSpecial.
	 */
	public void insertOrUpdate() {
		this.app.writableDb.insertWithOnConflict(SPECIAL_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
		insertOrUpdateDiscounts();
		insertOrUpdateOperatingHours();
	}

	/**
	 * Delete-then-insert keeps the link table equal to the current list. For example, with links
	 * to discounts 1 and 2 stored and a list holding only discount 3, both old links are removed
	 * and one new link is added. Each discount is saved before its link row is written.
	 */
	private void insertOrUpdateDiscounts() {
		if(discounts != null) {
			this.app.writableDb.delete(SPECIAL_HAS_DISCOUNT_TABLE, getWhereClause(), null);
			for(Discount discount : discounts) {
				discount.insertOrUpdate();
				this.app.writableDb.insert(SPECIAL_HAS_DISCOUNT_TABLE, null, getDiscountLinkContentValues(discount));
			}
		}
	}

	/**
	 * Uses the same delete-then-insert scheme as the discounts, applied to
	 * Special_has_OperatingHour.
	 */
	private void insertOrUpdateOperatingHours() {
		if(operatingHours != null) {
			this.app.writableDb.delete(SPECIAL_HAS_OPERATING_HOUR_TABLE, getWhereClause(), null);
			for(OperatingHour operatingHour : operatingHours) {
				operatingHour.insertOrUpdate();
				this.app.writableDb.insert(SPECIAL_HAS_OPERATING_HOUR_TABLE, null, getOperatingHourLinkContentValues(operatingHour));
			}
		}
	}

	private ContentValues getDiscountLinkContentValues(Discount discount) {
		ContentValues values = new ContentValues();		
		values.put(ID_SPECIAL_COLUMN, this.idSpecial);
		values.put("idDiscount", discount.getIdDiscount());		
		return values;
	}

	private ContentValues getOperatingHourLinkContentValues(OperatingHour operatingHour) {
		ContentValues values = new ContentValues();		
		values.put(ID_SPECIAL_COLUMN, this.idSpecial);
		values.put("idOperatingHour", operatingHour.getIdOperatingHour());		
		return values;
	}

	/**
	 * Produces text such as idSpecial=5, which is used to clear both link tables.
	 */
	private String getWhereClause() {
		StringBuilder builder = new StringBuilder();
		
		builder.append(ID_SPECIAL_COLUMN);
		builder.append("=");
		builder.append(idSpecial);

		return builder.toString();
	}

	private ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		
		// A null startDate is only logged; the row is still written with whatever formatLocal
		// gives for null.
		Logger.logDebugWithTag("Special", "getContentValues", "startDate: " + startDate);
		if(startDate == null) {
			Logger.logInfo("Start date is null!");
		}
		
		values.put(ID_SPECIAL_COLUMN, this.idSpecial);
		values.put(START_DATE_COLUMM, this.app.formatLocal(startDate));
		values.put(END_DATE_COLUMM, this.app.formatLocal(endDate));
		values.put(TEXT_TO_DISPLAY_COLUMM, this.textToDisplay);
		// active is unboxed, so it must be non-null before saving; it is stored as 1 or 0, and
		// findAll reads it back by comparing with 1.
		values.put(ACTIVE_COLUMM, this.active ? 1 : 0);
		// Bound as 1, 0 or NULL; findAll turns NULL into false because getInt returns 0 for it.
		values.put(HAS_VOUCHER_COLUMN, this.hasVoucher);
		// The type column is left out when no type is set, so a fresh insert stores NULL there.
		if(specialType != null) {
			values.put(SPECIAL_TYPE_COLUMN, this.specialType.getIdSpecialType());
		}
		
		return values;
	}

	/**
	 * Returns the specials of one restaurant. A NULL idSpecial or specialType column makes
	 * parseInt throw, so every stored row must have a type. Each special triggers two more
	 * queries, one for its discounts and one for its operating hours.
	 */
	public static ArrayList<Special> findAll(int idRestaurant) {
		ArrayList<Special> specials = new ArrayList<Special>();
		
		Cursor cursor = App.getInstance().writableDb.rawQuery(getQuery(), new String[] {String.valueOf(idRestaurant)});

		while(cursor.moveToNext()) {
			Special special = new Special();
			special.setIdSpecial(Integer.parseInt(cursor.getString(cursor.getColumnIndex(ID_SPECIAL_COLUMN))));
			special.setStartDate(DateUtil.parseDate(cursor.getString(cursor.getColumnIndex(START_DATE_COLUMM)), DateUtil.defaultZone));
			special.setEndDate(DateUtil.parseDate(cursor.getString(cursor.getColumnIndex(END_DATE_COLUMM)), DateUtil.defaultZone));
			special.setTextToDisplay(cursor.getString(cursor.getColumnIndex(TEXT_TO_DISPLAY_COLUMM)));
			special.setActive(cursor.getInt(cursor.getColumnIndex(ACTIVE_COLUMM)) == 1);
			special.setHasVoucher(cursor.getInt(cursor.getColumnIndex(HAS_VOUCHER_COLUMN)) == 1);
			special.setIdSpecialType(Integer.parseInt(cursor.getString(cursor.getColumnIndex(SPECIAL_TYPE_COLUMN))));
			special.setDiscounts(Discount.findAll(special.getIdSpecial()));
			special.setOperatingHours(OperatingHour.findAllSpecialOperatingHours(special.getIdSpecial()));

			specials.add(special);
		}
		cursor.close();		
		return specials;
	}

	/**
	 * Cached after the first build; the ? is bound to idRestaurant.
	 */
	private static String getQuery() {
		if(query == null) {
			StringBuilder builder = new StringBuilder();
			builder.append("SELECT * FROM ");
			builder.append("Restaurant_has_Special");
			builder.append(" JOIN ");
			builder.append(SPECIAL_TABLE);
			builder.append(" USING(");
			builder.append(ID_SPECIAL_COLUMN);
			builder.append(") WHERE ");
			builder.append("idRestaurant");
			builder.append("=?");
			query = builder.toString();
		}
		return query;
	}

}
