/*
 * Models one line of an order, with quantity, price, note, menu details and chosen options, and
 * maps it to and from the local SQLite OrderItem table. findByIdOrder2 reads the rows of one order
 * and attaches each item's options through OrderItemOption.findByIdOrderItem2. insertOrUpdate2
 * writes the fields and keeps the row id SQLite returns. The options string and subtotal are
 * computed together on first request and cached behind a flag, and getMenuItem rebuilds a menu
 * item with this item's quantity and selected options.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.util.ArrayList;

import za.co.zalrenor.main.App;

public class OrderItem implements IHaveOrderItemOptions {
	
	// Model
	private Integer idOrderItem = null;
	private Integer idOrder = null;
	private Integer idMenuItem = null;
	/**
	 * Set only through setMenuItem; rows loaded by findByIdOrder2 carry only idMenuItem, so
	 * getMenuItem needs this set first.
	 */
	private MenuItem menuItem = null;
	private int qty = 1;
	private String note = null;
	private String name = null;
	private String description = null;
	private String code = null;
	private BigDecimal price = null;
	private ArrayList<OrderItemOption> orderItemOptions = new ArrayList<>();

	// OrderItem table
	protected static final String ID_ORDER_ITEM_COLUMN = "idOrderItem";
	private static final String ORDER_ITEM_TABLE = "OrderItem";
	private static final String QTY_COLUMN = "qty";
	private static final String ID_MENU_ITEM_COLUMN = "idMenuItem";
	private static final String PRICE_COLUMN = "price";
	private static final String NOTE_COLUMN = "note";
	private static final String NAME_COLUMN = "name";
	private static final String DESCRIPTION_COLUMN = "description";
	private static final String CODE_COLUMN = "code";
	
	// Other
	private transient String optionsString = null;
	/**
	 * Cache filled by initializeOptionsStringAndFormattedSubTotal; the flag below marks it filled
	 * and is never cleared.
	 */
	private transient BigDecimal subTotal = null;
	private transient String formattedSubTotal = null;
	private transient boolean optionsStringAndFormattedSubTotalHaveBeenInitialized = false;
	private transient App app = App.getInstance();
	private static transient String findByIdOrderQuery;

	////////////////////////////////// Model ////////////////////////////////
	
	public MenuItem getMenuItem(){
		MenuItem mItem = menuItem.copy();
		mItem.setQuantity(getQuantity());

		if(getOrderItemOptions() != null){
			for(OrderItemOption oio : getOrderItemOptions()){
				MenuItemOption mio = getMatchingMenuItemOption(mItem, oio);
				mio.setSelected(true);
			}
		}

		return mItem;
	}
	
	public Integer getIdOrderItem() {
		return idOrderItem;
	}

	public void setIdOrderItem(Integer idOrderItem) {
		this.idOrderItem = idOrderItem;
	}
	
	public void setIdOrder(Integer idOrder) {
		this.idOrder = idOrder; 
	}

	/**
	 * Searches every section for the option with the same id, returning the first match or null
	 * when none matches.
	 */
	private MenuItemOption getMatchingMenuItemOption(MenuItem mItem, OrderItemOption oio){
		for(MenuItemOptionSection mios : mItem.getMenuItemOptionSections()){
			for(MenuItemOption mio : mios.getMenuItemOptions()){
				if(mio.getIdMenuItemOption() == oio.getMenuItemOption().getidMenuItemOption()){
					return mio;
				}
			}
		}
		return null;
	}
	
	public void setMenuItem(MenuItem menuItem) {
		this.menuItem = menuItem;
	}
	
	public void setQty(int qty) {
		this.qty = qty;
	}
	
	/**
	 * Trims the note; null or blank input keeps the previous note, so "  extra cheese " is stored
	 * as "extra cheese" while "   " is ignored.
	 */
	public void setNote(String note) {
		if (note == null) { return; }
		note = note.trim();
		if (note.length() == 0) { return; }
		this.note = note;
	}
	
	public void setOrderItemOptions(ArrayList<OrderItemOption> orderItemOptions) {
		this.orderItemOptions = orderItemOptions;
	}
	
	@Override
	public void addOrderItemOption(OrderItemOption orderItemOption) {
		orderItemOptions.add(orderItemOption);
	}
	
	public ArrayList<OrderItemOption> getOrderItemOptions() {
		return orderItemOptions;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public void setIdMenuItem(Integer idMenuItem) {
		this.idMenuItem = idMenuItem;
	}

	public Integer getIdMenuItem() {
		return this.idMenuItem;
	}

	public int getQuantity(){
		return this.qty;
	}
	
	public void setPrice(BigDecimal price) {
		this.price = price;
	}
	
	public String getOptionsString() {
		initializeOptionsStringAndFormattedSubTotalIfNecessary();
		return optionsString;
	}
	
	public BigDecimal getSubTotal() {
		initializeOptionsStringAndFormattedSubTotalIfNecessary();
		return subTotal;
	}
	
	public String getFormattedSubTotal() {
		initializeOptionsStringAndFormattedSubTotalIfNecessary();
		return formattedSubTotal;
	}
	
	/**
	 * Computes the cache at most once; later changes to price, qty or options are seen only by
	 * calling initializeOptionsStringAndFormattedSubTotal directly.
	 */
	public void initializeOptionsStringAndFormattedSubTotalIfNecessary() {
		if (!optionsStringAndFormattedSubTotalHaveBeenInitialized) {
			initializeOptionsStringAndFormattedSubTotal();
		}
	}
	
	/**
	 * A full-pricing option replaces the base price, the last one winning if several, while other
	 * options add their price. With price 10.00, a full-pricing option at 12.00, an extra at 1.50
	 * and qty 2, the subtotal is (12.00 + 1.50) * 2 = 27.00.
	 */
	public void initializeOptionsStringAndFormattedSubTotal() {
		optionsStringAndFormattedSubTotalHaveBeenInitialized = true;
		
		BigDecimal basePrice = price;
		BigDecimal optionsPrice = new BigDecimal(0);
		ArrayList<String> optionNames = new ArrayList<String>();
		if (orderItemOptions != null) {
			for (OrderItemOption option : orderItemOptions) {
				optionNames.add(option.getName());
				if (option.isFullPricingModel()) {
					basePrice = option.getPrice();
				} else {
					optionsPrice = optionsPrice.add(option.getPrice());
				}
			}
		}
		
		initializeFormattedSubTotal(basePrice, optionsPrice);
		initializeOptionsString(optionNames);
		
	}

	/**
	 * Joins names with ", " and no trailing separator, so [Large, Bacon] gives "Large, Bacon"; no
	 * options give an empty string.
	 */
	private void initializeOptionsString(ArrayList<String> optionNames) {
		
		StringBuilder sb = new StringBuilder();
		int len = optionNames.size();
		for (int i = 0; i < len; i++) {
			String optionName = optionNames.get(i);
			sb.append(optionName);
			if (i != len-1) {
				sb.append(", ");
			}
		}
		optionsString = sb.toString();
	}

	private void initializeFormattedSubTotal(BigDecimal basePrice, BigDecimal optionsPrice) {
		subTotal = basePrice.add(optionsPrice).multiply(new BigDecimal(qty));
		// setScale(2) without rounding throws for more than two decimals; 27 becomes "R 27.00".
		formattedSubTotal = 'R' + " " + subTotal.setScale(2);
	}

	////////////////////////////////// Persistence ////////////////////////////////
	
	public void insertOrUpdate2() {
		long rowId = app.readableDb.insertWithOnConflict(ORDER_ITEM_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
		if (rowId != -1) {
			idOrderItem = (int) rowId;
		}
	}
	
	public static ArrayList<OrderItem> findByIdOrder2(int idOrder) {
		ArrayList<OrderItem> orderItems = new ArrayList<OrderItem>();
		String [] selectionArgs = new String []{String.valueOf(idOrder)};
		SQLiteDatabase db = App.getInstance().readableDb;
		Cursor cursor = db.rawQuery(getFindByIdOrderQuery(), selectionArgs);
		while(cursor.moveToNext()) {
			orderItems.add(createOrderItemWithCursor(cursor));
		}
		cursor.close();
		return orderItems;
	}
	
	/**
	 * idOrderItem, idOrder, qty, idMenuItem and price are parsed without null checks; the note
	 * goes through setNote, so blank notes load as null.
	 */
	private static OrderItem createOrderItemWithCursor(Cursor cursor) {
		
		OrderItem orderItem = new OrderItem();
		
		int idOrderItem = Integer.parseInt(cursor.getString(cursor.getColumnIndex("idOrderItem")));
		orderItem.setIdOrderItem(idOrderItem);
		
		int idOrder = Integer.parseInt(cursor.getString(cursor.getColumnIndex("idOrder")));
		orderItem.setIdOrder(idOrder);
		
		int qty = Integer.parseInt(cursor.getString(cursor.getColumnIndex("qty")));
		orderItem.setQty(qty);
		
		int idMenuItem = Integer.parseInt(cursor.getString(cursor.getColumnIndex("idMenuItem")));
		orderItem.setIdMenuItem(idMenuItem);
		
		BigDecimal price = new BigDecimal(cursor.getString(cursor.getColumnIndex("price")));
		orderItem.setPrice(price);

		String note = cursor.getString(cursor.getColumnIndex("note"));
		orderItem.setNote(note);

		String name = cursor.getString(cursor.getColumnIndex("name"));
		orderItem.setName(name);

		String description = cursor.getString(cursor.getColumnIndex("description"));
		orderItem.setDescription(description);

		String code = cursor.getString(cursor.getColumnIndex("code"));
		orderItem.setCode(code);
		
		ArrayList<OrderItemOption> orderItemOptions = OrderItemOption.findByIdOrderItem2(orderItem.idOrderItem);
		orderItem.setOrderItemOptions(orderItemOptions);
		
		return orderItem;
		
	}
	
	/**
	 * Built once and cached; yields "SELECT * FROM OrderItem WHERE idOrder = ?".
	 */
	private static String getFindByIdOrderQuery() {
		if (findByIdOrderQuery == null) {
			StringBuilder qBuff = new StringBuilder();
			qBuff.append("SELECT * FROM ");
			qBuff.append(ORDER_ITEM_TABLE);
			
			qBuff.append(" WHERE ");
			qBuff.append("idOrder");
			qBuff.append(" = ?");
			
			findByIdOrderQuery = qBuff.toString();
		}
		return findByIdOrderQuery;
	}
	
	/**
	 * price must be set and have at most two decimals, being stored as a string such as "10.00";
	 * other fields are written as held, nulls included.
	 */
	private ContentValues getContentValues() {
		ContentValues contentValues = new ContentValues();
		
		contentValues.put(ID_ORDER_ITEM_COLUMN, idOrderItem);
		contentValues.put("idOrder", idOrder);
		contentValues.put(QTY_COLUMN, qty);
		contentValues.put(ID_MENU_ITEM_COLUMN, idMenuItem);
		contentValues.put(PRICE_COLUMN, price.setScale(2).toString());
		contentValues.put(NOTE_COLUMN, note);
		contentValues.put(NAME_COLUMN, name);
		contentValues.put(DESCRIPTION_COLUMN, description);
		contentValues.put(CODE_COLUMN, code);
		
		return contentValues;
	}

	/**
	 * qty is declared TEXT but written as an int and read back with Integer.parseInt, so either
	 * storage form parses.
	 */
	public static String getCreateOrderItemTableStatement() {
		StringBuilder statementBuff = new StringBuilder();
		statementBuff.append("CREATE TABLE ");
		statementBuff.append(ORDER_ITEM_TABLE);
		statementBuff.append(" (");
		statementBuff.append(ID_ORDER_ITEM_COLUMN);
		statementBuff.append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
		statementBuff.append("idOrder");
		statementBuff.append(" INTEGER NOT NULL, ");
		statementBuff.append(QTY_COLUMN);
		statementBuff.append(" TEXT, ");
		statementBuff.append(ID_MENU_ITEM_COLUMN);
		statementBuff.append(" INTEGER, ");
		statementBuff.append(PRICE_COLUMN);
		statementBuff.append(" TEXT, ");
		statementBuff.append(NOTE_COLUMN);
		statementBuff.append(" TEXT, ");
		statementBuff.append(NAME_COLUMN);
		statementBuff.append(" TEXT, ");
		statementBuff.append(DESCRIPTION_COLUMN);
		statementBuff.append(" TEXT, ");
		statementBuff.append(CODE_COLUMN);
		statementBuff.append(" TEXT)");
		return statementBuff.toString();
	}

}
