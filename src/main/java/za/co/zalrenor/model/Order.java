/*
 * Holds one order and copies it to and from the SQLite Order table, while Gson-style annotations
 * prepare the same fields for JSON. findByIdOrderGroup2 selects every order of a group, builds
 * each one from its row in createOrderWithCursor, and then loads that order's items through
 * OrderItem. getContentValues is the reverse path: it turns money into two-decimal strings, dates
 * into UTC strings, and leaves out optional columns whose fields are null. The restaurant is held
 * twice, as a plain idRestaurant that is stored in the table and as a RestaurantIdentifier that is
 * used for lookups.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.JsonAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import za.co.zalrenor.adapters.DateAdapter;
import za.co.zalrenor.util.DateUtil;
import za.co.zalrenor.main.App;

public class Order {
	/**
	 * Back-quoted because ORDER is an SQL keyword and would not parse as a bare table name.
	 */
	private static final String ORDER_TABLE = "`Order`";
	protected static final String ID_ORDER_COLUMN = "idOrder";
	private static final String ID_ORDER_STATUS_COLUMN = "idOrderStatus";
	private static final String NOTE_COLUMN = "note";
	private static final String TIMESTAMP_COLUMN = "timestamp";
	private static final String SENT_TO_PRINTER_COLUMN = "sentToPrinter";
	private static final String DELIVERY_FEE_COLUMN = "deliveryFee";
	private static final String SIT_DOWN_COLUMN = "sitDown";
	private static final String DISCOUNT_COLUMN = "discount";
	private static final String SUB_TOTAL_COLUMN = "subTotal";
	private static final String TOTAL_COLUMN = "total";
	/**
	 * Built once on first use; transient and static, so Gson skips it.
	 */
	private static transient String findByIdOrderGroupQuery;

	/**
	 * Left null for a new order so that SQLite assigns the key through AUTOINCREMENT on insert.
	 */
	private Integer idOrder = null;
	private Integer idOrderStatus = null;
	private Integer idRestaurant = null;
	private Integer idOrderGroup = null;
	private String note = "";
	private boolean sitDown = false;

	/**
	 * All money amounts are BigDecimal and are saved as strings with exactly two decimals.
	 */
	private BigDecimal total = null;

	/**
	 * The date fields go through DateAdapter when converted to or from JSON.
	 */
	@JsonAdapter(DateAdapter.class)
	private Date timestamp = null;

	@JsonAdapter(DateAdapter.class)
	private Date sentToPrinter = null;

	private BigDecimal subTotal = null;
	private BigDecimal discount = null;
	private BigDecimal deliveryFee = null;

	/**
	 * Separate from idRestaurant and never written to the table; setRestaurant fills it, but
	 * reading from the database does not.
	 */
	private RestaurantIdentifier restaurant = null;
	private ArrayList<OrderItem> orderItems = new ArrayList<OrderItem>();
	private ArrayList<InputResponse> inputResponses = new ArrayList<InputResponse>();
	/**
	 * Transient, so JSON conversion skips it; it provides the model and database handles.
	 */
	private transient App app = App.getInstance();
	
	public void setRestaurant(int idRestaurant) {
		this.restaurant = new RestaurantIdentifier(idRestaurant);
	}
	
	public void setIdOrderGroup(Integer idOrderGroup) {
		this.idOrderGroup = idOrderGroup;
	}

	public void setIdOrder(Integer idOrder) {
		this.idOrder = idOrder;
	}
	
	public Integer getIdOrder() {
		return idOrder;
	}

	public void setIdOrderStatus(Integer idOrderStatus) {
		this.idOrderStatus = idOrderStatus;
	}

	public void setIdRestaurant(Integer idRestaurant) {
		this.idRestaurant = idRestaurant;
	}

	public void setInputResponses(ArrayList<InputResponse> inputResponses) {
		this.inputResponses = inputResponses;
	}

	public void setOrderItems(ArrayList<OrderItem> orderItems) {
		this.orderItems = orderItems;
	}
	
	public void addOrderItem(OrderItem orderItem) {
		orderItems.add(orderItem);
	}
	
	public ArrayList<OrderItem> getOrderItems() {
		return orderItems;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public RestaurantIdentifier getRestaurantIdentifier() {
		return restaurant;
	}

	/**
	 * Requires the identifier to be set; the app model is tried first, and if it finds nothing, a
	 * stand-alone Restaurant is built from the identifier's id and name.
	 */
	public Restaurant getRestaurantFromRestaurantIdentifier() {
		RestaurantIdentifier r = this.restaurant;
		Restaurant restaurant = app.model.findRestaurant(r.getIdRestaurant());
		if (restaurant == null) {
			restaurant = new Restaurant();
			restaurant.setIdRestaurant(r.getIdRestaurant());
			restaurant.setName(r.getName());
		}
		return restaurant;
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

	public BigDecimal getDeliveryFee() {
		return deliveryFee;
	}

	public void setDeliveryFee(BigDecimal deliveryFee) {
		this.deliveryFee = deliveryFee;
	}
	
	public void setSitDown(boolean sitDown) {
		this.sitDown = sitDown;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public void setSentToPrinter(Date sentToPrinter) {
		this.sentToPrinter = sentToPrinter;
	}

	/**
	 * With CONFLICT_REPLACE, a row holding the same idOrder is deleted and reinserted, so optional
	 * columns left out of the values become NULL.
	 */
	public void insertOrUpdate2() {
		app.readableDb.insertWithOnConflict(ORDER_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Returns an empty list when the group has no orders; the cursor is closed before returning.
	 */
	public static ArrayList<Order> findByIdOrderGroup2(int idOrderGroup) {
		ArrayList<Order> orders = new ArrayList<Order>();
		String[] args = new String[] { String.valueOf(idOrderGroup) };
		Cursor cursor = App.getInstance().readableDb.rawQuery(getFindByIdOrderGroupQuery(), args);
		while(cursor.moveToNext()) {
			orders.add(createOrderWithCursor(cursor));
		}
		cursor.close();
		return orders;
	}

	/**
	 * Performs one OrderItem query per order on top of reading the row, so large groups cost one
	 * query per order.
	 */
	private static Order createOrderWithCursor(Cursor cursor) {
		Order order = new Order();
		order.setIdOrder(Integer.parseInt(cursor.getString(cursor.getColumnIndex(Order.ID_ORDER_COLUMN))));
		order.setIdOrderStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex(Order.ID_ORDER_STATUS_COLUMN))));
		order.setIdRestaurant(Integer.parseInt(cursor.getString(cursor.getColumnIndex("idRestaurant"))));
		// total, idOrderStatus, idRestaurant, idOrderGroup and deliveryFee are read without null
		// checks and must be present in the row.
		order.setTotal(new BigDecimal(cursor.getString(cursor.getColumnIndex(Order.TOTAL_COLUMN))));
		order.setIdOrderGroup(Integer.parseInt(cursor.getString(cursor.getColumnIndex("idOrderGroup"))));
		order.setTimestamp(DateUtil.parseDate(cursor.getString(cursor.getColumnIndex(Order.TIMESTAMP_COLUMN)), DateUtil.utcZone));
		order.setNote(cursor.getString(cursor.getColumnIndex(Order.NOTE_COLUMN)));
		// sentToPrinter, discount and subTotal are optional; a NULL column leaves the field null
		// instead of failing to parse.
		if (!cursor.isNull(cursor.getColumnIndex(Order.SENT_TO_PRINTER_COLUMN))) {
			order.setSentToPrinter(DateUtil.parseDate(cursor.getString(cursor.getColumnIndex(Order.SENT_TO_PRINTER_COLUMN)), DateUtil.utcZone));
		}
		order.setDeliveryFee(new BigDecimal(cursor.getString(cursor.getColumnIndex(Order.DELIVERY_FEE_COLUMN))));
		// Any stored value other than 1 reads back as false.
		order.setSitDown(cursor.getInt(cursor.getColumnIndex(Order.SIT_DOWN_COLUMN)) == 1);
		if (!cursor.isNull(cursor.getColumnIndex(Order.DISCOUNT_COLUMN))) {
			order.setDiscount(new BigDecimal(cursor.getString(cursor.getColumnIndex(Order.DISCOUNT_COLUMN))));
		}
		if (!cursor.isNull(cursor.getColumnIndex(Order.SUB_TOTAL_COLUMN))) {
			order.setSubTotal(new BigDecimal(cursor.getString(cursor.getColumnIndex(Order.SUB_TOTAL_COLUMN))));
		}
		order.setOrderItems(OrderItem.findByIdOrder2(order.idOrder));
		return order;
	}

	private static String getFindByIdOrderGroupQuery() {
		if(findByIdOrderGroupQuery == null) {
			findByIdOrderGroupQuery = "SELECT * FROM " + ORDER_TABLE + " WHERE " + "idOrderGroup" + " = ?";
		}
		return findByIdOrderGroupQuery;
	}

	/**
	 * total and deliveryFee must be non-null, and every amount may have at most two fractional
	 * digits, because setScale(2) without a rounding mode throws ArithmeticException rather than
	 * rounding; 12.5 becomes "12.50".
	 */
	private ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(ID_ORDER_COLUMN, idOrder);
        values.put(ID_ORDER_STATUS_COLUMN, idOrderStatus);
        values.put("idRestaurant", idRestaurant);
        values.put(TOTAL_COLUMN, total.setScale(2).toString());
        values.put("idOrderGroup", idOrderGroup);
        // Writes in the UTC zone, the same zone createOrderWithCursor parses with, so a timestamp
        // comes back as the same instant.
        values.put(TIMESTAMP_COLUMN, DateUtil.formatDate(timestamp, DateUtil.utcZone));
        values.put(NOTE_COLUMN, note);
		// Optional fields are left out when null, which stores NULL on insert.
		if (sentToPrinter != null) {
			values.put(SENT_TO_PRINTER_COLUMN, DateUtil.formatDate(sentToPrinter, DateUtil.utcZone));
		}
		values.put(DELIVERY_FEE_COLUMN, deliveryFee.setScale(2).toString());
		// The boolean is bound as 1 or 0, which matches the read test of getInt == 1.
		values.put(SIT_DOWN_COLUMN, sitDown);
		if (discount != null) {
			values.put(DISCOUNT_COLUMN, discount.setScale(2).toString());
		}
		if (subTotal != null) {
			values.put(SUB_TOTAL_COLUMN, subTotal.setScale(2).toString());
		}
        return values;
    }

	/**
	 * Amounts and dates are TEXT columns and keep the exact strings produced by getContentValues.
	 */
	public static String getCreateOrderTableStatement() {
		return "CREATE TABLE " + ORDER_TABLE + " ("
				+ ID_ORDER_COLUMN + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
				+ ID_ORDER_STATUS_COLUMN + " INTEGER, "
				+ "idRestaurant" + " INTEGER, "
				+ TOTAL_COLUMN + " TEXT, "
				+ "idOrderGroup" + " INTEGER, "
				+ TIMESTAMP_COLUMN + " TEXT, "
				+ NOTE_COLUMN + " TEXT, "
				+ SENT_TO_PRINTER_COLUMN + " TEXT, "
				+ DELIVERY_FEE_COLUMN + " TEXT, "
				+ SIT_DOWN_COLUMN + " TEXT, "
				+ DISCOUNT_COLUMN + " TEXT, "
				+ SUB_TOTAL_COLUMN + " TEXT)";
	}
}
