/*
 * Models a group of orders placed together, with its totals, timestamp and delivery flag, and maps
 * it to and from the local SQLite OrderGroup table. findByIdUser2 reads a user's groups and fills
 * each with its orders through Order.findByIdOrderGroup2. findSummary2 instead joins groups with
 * orders and restaurants into light entries holding one order each. insertOrUpdate2 turns the
 * fields into ContentValues and replaces any row with the same id. Display strings for the total
 * and order number are built on first request and cached, and compareTo orders groups by
 * timestamp.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.SpannableStringBuilder;

import com.google.gson.annotations.JsonAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import za.co.zalrenor.adapters.DateAdapter;
import za.co.zalrenor.adapters.IntegerAdapter;
import za.co.zalrenor.main.App;
import za.co.zalrenor.util.DateUtil;

public class OrderGroup implements Comparable<OrderGroup> {
	
	// Model
	private int idOrderGroup = 0;
	private Integer idUser = null;
	/**
	 * Written to the row by getContentValues, so a null idCard is stored as NULL;
	 * createOrderGroupWithCursor leaves it null when the column is NULL.
	 */
	@JsonAdapter(IntegerAdapter.class)
	private Integer idCard = null;
	/**
	 * These identifier objects are set only through setUser, setAddressIdentifier,
	 * setCardIdentifier and setPreReference, and are neither written to nor read from the table.
	 */
	private UserIdentifier user = null;
	private boolean forDelivery = false;
	private AddressIdentifier address = null;
	private CardIdentifier card = null;
	private ArrayList<Order> orders = new ArrayList<>();
	private BigDecimal total = null;
	private BigDecimal subTotal = null;
	private BigDecimal discount = null;
	@JsonAdapter(DateAdapter.class)
	private Date timestamp = null;
	private PreReference preReference = null;
	/**
	 * Transient, so Gson skips these cached display strings; each is built on first use and never
	 * cleared.
	 */
	private transient String formattedTotal = null;
	private transient SpannableStringBuilder formattedOrderNumber = null;
	
	// OrderGroup table
	protected static final String ID_ORDER_GROUP_COLUMN = "idOrderGroup";
	/**
	 * Column names shared by getContentValues and the CREATE TABLE statement; the cursor readers
	 * use literal names that must match them.
	 */
	private static final String ORDER_GROUP_TABLE = "OrderGroup";
	private static final String TOTAL_COLUMN = "total";
	private static final String SUB_TOTAL_COLUMN = "subTotal";
	private static final String TIMESTAMP_COLUMN = "timestamp";
	private static final String FOR_DELIVERY_COLUMN = "forDelivery";
	private static final String DISCOUNT_COLUMN = "discount";
	
	// Other
	transient App app = App.getInstance();
	private static transient String findByIdUserQuery;

	////////////////////////////////// Model ////////////////////////////////
	
	public void setIdOrderGroup(int idOrderGroup) {
		this.idOrderGroup = idOrderGroup;
	}
	
	public void setIdUser(Integer idUser) {
		this.idUser = idUser;
	}
	
	public void setIdCard(Integer idCard) {
		this.idCard = idCard;
	}
	
	public void setPreReference(int idPreReference) {
		this.preReference = new PreReference(idPreReference);
	}
	
	public void setUser(int idUser) {
		this.user = new UserIdentifier(idUser);
	}
	
	public void setOrders(ArrayList<Order> orders) {
		this.orders = orders;
	}
	
	public void addOrder(Order order) {
		orders.add(order);
	}
	
	/**
	 * Returns the first order, or null when the list is null or empty; entries from findSummary2
	 * hold exactly one order.
	 */
	public Order getOrder()
	{
		if(orders != null && orders.size() > 0){
			return orders.get(0);
		}else{
			return null;
		}
	}
	
	/**
	 * total must be set, and setScale(2) without a rounding mode throws ArithmeticException for
	 * more than two decimals. 'R' plus a String concatenates, so 12.5 gives "R 12.50". Because the
	 * result is cached, a later setTotal does not change it.
	 */
	public String getFormattedTotal() {
		if (formattedTotal == null) {
			formattedTotal = 'R' + " " + total.setScale(2);
		}
		return formattedTotal;
	}
	
	public void setForDelivery(boolean forDelivery) {
		this.forDelivery = forDelivery;
	}
	
	public void setAddressIdentifier(AddressIdentifier address) {
		this.address = address;
	}
	
	public void setCardIdentifier(CardIdentifier card) {
		this.card = card;
	}	
	
	public BigDecimal getTotal() {
		return total;
	}
	
	public void setTotal(BigDecimal total) {
		this.total = total;
	}

	public BigDecimal getSubTotal() {
		return subTotal;
	}
	
	public void setSubTotal(BigDecimal subTotal) {
		this.subTotal = subTotal;
	}
	
	public BigDecimal getDiscount() {
		return discount;
	}
	
	public void setDiscount(BigDecimal discount) {
		this.discount = discount;
	}
	
	public Date getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Built once from idOrderGroup, so id 42 gives "Order no: 42"; the id must be set before the
	 * first call, as later changes are not reflected.
	 */
	public SpannableStringBuilder getFormattedOrderNumber() {
		if (formattedOrderNumber == null) {
			formattedOrderNumber = new SpannableStringBuilder();
		
			String orderNumber = String.valueOf(idOrderGroup);
			CharSequence orderNumberLabel = "Order no: ";
			formattedOrderNumber.append(orderNumberLabel);
			formattedOrderNumber.append(orderNumber);
		}
		return formattedOrderNumber;
	}

	////////////////////////////////// Sorting ////////////////////////////////
	
	@Override
	public int compareTo(OrderGroup other) {
		return timestamp.compareTo(other.timestamp);
	}

	////////////////////////////////// Persistence ////////////////////////////////
	
	public void insertOrUpdate2() {
		app.readableDb.insertWithOnConflict(ORDER_GROUP_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Builds one entry per joined row, each holding the group id, timestamp and total plus a
	 * single Order with its id and restaurant id and name. A group with two orders therefore
	 * yields two entries, and rows come newest first.
	 */
	public static ArrayList<OrderGroup> findSummary2(int idUser)
	{
		ArrayList<OrderGroup> orders = new ArrayList<OrderGroup>();
		String [] selectionArgs = new String []{String.valueOf(idUser)};
		SQLiteDatabase db = App.getInstance().readableDb;
		Cursor cursor = db.rawQuery(getFindSummaryByIdUserQuery(), selectionArgs);
		while(cursor.moveToNext())
		{
			orders.add(createOrderGroupSummaryWithCursor(cursor));
		}
		cursor.close();
		return orders;
	}
	
	/**
	 * Returns every group of the user with its orders, at the cost of one extra query per group.
	 */
	public static ArrayList<OrderGroup> findByIdUser2(int idUser) {
		ArrayList<OrderGroup> orderGroups = new ArrayList<OrderGroup>();
		String [] selectionArgs = new String []{String.valueOf(idUser)};
		SQLiteDatabase db = App.getInstance().readableDb;
		Cursor cursor = db.rawQuery(getFindByIdUserQuery(), selectionArgs);
		while(cursor.moveToNext()) {
			orderGroups.add(createOrderGroupWithCursor(cursor));
		}
		cursor.close();
		return orderGroups;
	}
	
	/**
	 * -1 is returned only if the cursor yields no row; otherwise the row count is read from the
	 * column named after the expression.
	 */
	public static int findCount2() {
		String query = "SELECT count(*) from " + ORDER_GROUP_TABLE;
		SQLiteDatabase db = App.getInstance().readableDb;
		Cursor cursor = db.rawQuery(query, new String [] {});
		int count = -1;
		while(cursor.moveToNext()) {
			count = Integer.parseInt(cursor.getString(cursor.getColumnIndex("count(*)")));
		}
		cursor.close();
		return count;
	}
	
	/**
	 * The columns read here must be non-null, since Integer.parseInt and new BigDecimal throw on a
	 * null string.
	 */
	private static OrderGroup createOrderGroupSummaryWithCursor(Cursor cursor) {
		OrderGroup orderGroup = new OrderGroup();

		int idOrderGroup = Integer.parseInt(cursor.getString(cursor.getColumnIndex("idOrderGroup")));
		orderGroup.setIdOrderGroup(idOrderGroup);

		String timestampString = cursor.getString(cursor.getColumnIndex("timestamp"));
		Date timestamp = DateUtil.parseDate(timestampString, DateUtil.defaultZone);
		orderGroup.setTimestamp(timestamp);
		
		BigDecimal total = new BigDecimal(cursor.getString(cursor.getColumnIndex("total")));
		orderGroup.setTotal(total);
		
		int idRestaurant = Integer.parseInt(cursor.getString(cursor.getColumnIndex("idRestaurant")));
		Order order = new Order();
		int idOrder = Integer.parseInt(cursor.getString(cursor.getColumnIndex("idOrder")));
		order.setIdOrder(idOrder);
		order.setRestaurant(idRestaurant);
		String restName = cursor.getString(cursor.getColumnIndex("name"));
		order.getRestaurantIdentifier().setName(restName);
		orderGroup.addOrder(order);

		return orderGroup;
	}

	/**
	 * idOrderGroup, idUser, timestamp and total are parsed without null checks, while idCard,
	 * subTotal and discount stay null when their columns are NULL.
	 */
	private static OrderGroup createOrderGroupWithCursor(Cursor cursor) {
		OrderGroup orderGroup = new OrderGroup();

		int idOrderGroup = Integer.parseInt(cursor.getString(cursor.getColumnIndex("idOrderGroup")));
		orderGroup.setIdOrderGroup(idOrderGroup);

		int idUser = Integer.parseInt(cursor.getString(cursor.getColumnIndex("idUser")));
		orderGroup.setIdUser(idUser);

		String timestampString = cursor.getString(cursor.getColumnIndex("timestamp"));
		Date timestamp = DateUtil.parseDate(timestampString, DateUtil.defaultZone);
		orderGroup.setTimestamp(timestamp);
		
		BigDecimal total = new BigDecimal(cursor.getString(cursor.getColumnIndex("total")));
		orderGroup.setTotal(total);

		int forDeliveryInt = cursor.getInt(cursor.getColumnIndex("forDelivery"));
		// forDelivery is written from a boolean, so any stored value other than 1 reads back as
		// false.
		boolean forDelivery = forDeliveryInt == 1;
		orderGroup.setForDelivery(forDelivery);
		
		if (!cursor.isNull(cursor.getColumnIndex("idCard"))) {
			int idCard = cursor.getInt(cursor.getColumnIndex("idCard"));
			orderGroup.setIdCard(idCard);
		}

		if (!cursor.isNull(cursor.getColumnIndex("subTotal"))) {
			BigDecimal subTotal = new BigDecimal(cursor.getString(cursor.getColumnIndex("subTotal")));
			orderGroup.setSubTotal(subTotal);
		}

		if (!cursor.isNull(cursor.getColumnIndex("discount"))) {
			BigDecimal discount = new BigDecimal(cursor.getString(cursor.getColumnIndex("discount")));
			orderGroup.setDiscount(discount);
		}
		
		ArrayList<Order> orders = Order.findByIdOrderGroup2(orderGroup.idOrderGroup);
		orderGroup.setOrders(orders);
		
		return orderGroup;
	}
	
	private static String getFindSummaryByIdUserQuery() {
		// Order is quoted with backticks because ORDER is an SQL keyword; USING joins on the
		// shared idOrderGroup and idRestaurant columns.
		String query = "SELECT OrderGroup.idOrderGroup, OrderGroup.timestamp, OrderGroup.total, Restaurant.idRestaurant, Restaurant.name, idOrder " +
				"FROM OrderGroup " +
				"JOIN `Order` USING(idOrderGroup) " +
				"JOIN Restaurant USING(idRestaurant) " +
				"WHERE idUser=? " +
				"ORDER BY OrderGroup.timestamp DESC";
		return query;
	}

	private static String getFindByIdUserQuery() {
		// Built once and cached in the static field; yields "SELECT * FROM OrderGroup WHERE idUser
		// = ?".
		if (findByIdUserQuery == null) {
			StringBuilder qBuff = new StringBuilder();
			qBuff.append("SELECT * FROM ");
			qBuff.append(ORDER_GROUP_TABLE);
			
			qBuff.append(" WHERE ");
			qBuff.append("idUser");
			qBuff.append(" = ?");
			
			findByIdUserQuery = qBuff.toString();
		}
		return findByIdUserQuery;
	}

	/**
	 * timestamp and total must be non-null. Money is stored as two-decimal strings, so 7.5 becomes
	 * "7.50", and setScale(2) throws for values with more decimals. subTotal and discount are left
	 * out when null.
	 */
	private ContentValues getContentValues() {
		ContentValues contentValues = new ContentValues();
		
		contentValues.put(ID_ORDER_GROUP_COLUMN, idOrderGroup);
		contentValues.put("idUser", idUser);
		contentValues.put(TIMESTAMP_COLUMN, DateUtil.formatDate(timestamp, DateUtil.defaultZone));
		contentValues.put(TOTAL_COLUMN, total.setScale(2).toString());
		contentValues.put(FOR_DELIVERY_COLUMN, forDelivery);
		contentValues.put("idCard", idCard);
		if (subTotal != null) { contentValues.put(SUB_TOTAL_COLUMN, subTotal.setScale(2).toString()); }
		if (discount != null) { contentValues.put(DISCOUNT_COLUMN, discount.setScale(2).toString()); }
		
		return contentValues;
	}

	/**
	 * Money and timestamp columns are TEXT, matching the strings written by getContentValues.
	 */
	public static String getCreateOrderGroupTableStatement() {
		StringBuilder statementBuff = new StringBuilder();
		statementBuff.append("CREATE TABLE ");
		statementBuff.append(ORDER_GROUP_TABLE);
		statementBuff.append(" (");
		statementBuff.append(ID_ORDER_GROUP_COLUMN);
		statementBuff.append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
		statementBuff.append("idUser");
		statementBuff.append(" INTEGER NOT NULL, ");
		statementBuff.append(TIMESTAMP_COLUMN);
		statementBuff.append(" TEXT, ");
		statementBuff.append(TOTAL_COLUMN);
		statementBuff.append(" TEXT, ");
		statementBuff.append(FOR_DELIVERY_COLUMN);
		statementBuff.append(" TEXT, ");
		statementBuff.append("idCard");
		statementBuff.append(" INTEGER, ");
		statementBuff.append(SUB_TOTAL_COLUMN);
		statementBuff.append(" TEXT, ");
		statementBuff.append(DISCOUNT_COLUMN);
		statementBuff.append(" TEXT)");
		return statementBuff.toString();
	}
}
