/*
 * Maps an order item option to the OrderItemOption SQLite table and to a self-referencing link
 * table, so options can nest under other options. An instance is filled through setters or from a
 * cursor row. insertOrUpdate2 then turns its fields into ContentValues, writes them with
 * replace-on-conflict and stores the generated id back. findByIdOrderItem2 loads the options of
 * one order item, and findByIdOrderItemOption2 loads the children of a parent option through the
 * link table; both share one row mapper and lazily built, cached SQL. The create-statement methods
 * give the schema that the column constants must match.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.JsonAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;

import za.co.zalrenor.adapters.BigDecimalAdapter;
import za.co.zalrenor.main.App;

public class OrderItemOption implements IHaveOrderItemOptions {

	private static final String ID_MENU_ITEM_OPTION_COLUMN = "idMenuItemOption";	
	/**
	 * Protected so OrderItemOptionLink writes link rows under the same column names that the join
	 * in getFindByIdOrderItemOptionQuery reads.
	 */
	protected static final String ID_ORDER_ITEM_OPTION_PARENT_COLUMN = "idOrderItemOptionParent";
	protected static final String ID_ORDER_ITEM_OPTION_COLUMN = "idOrderItemOption";	
	private static final String NAME_COLUMN = "name";
	private static final String PRICE_COLUMN = "price";
	
	private static final String ID_MENU_ITEM_OPTION_PRICING_MODEL_COLUMN = "idMenuItemOptionPricingModel";
	private static final String ID_MENU_ITEM_OPTION_TYPE_COLUMN = "idMenuItemOptionType";
	
	private static final String ORDER_ITEM_OPTION_TABLE = "OrderItemOption";	
	/**
	 * Holds parent-child pairs of option ids; a child is found by joining this table back to
	 * OrderItemOption.
	 */
	protected static final String ORDER_ITEM_OPTION_HAS_ORDER_ITEM_OPTION_TABLE = "OrderItemOption_has_OrderItemOption";
	
	private Integer idOrderItemOption = null;
	private Integer idOrderItem = null;
	private Integer idMenuItemOption = null;
	private Integer idMenuItemOptionPricingModel = null;
	private Integer idMenuItemOptionType = null;
	
	/**
	 * Set through setMenuItemOption(int); getContentValues falls back to this identifier's id when
	 * idMenuItemOption is null.
	 */
	private MenuItemOptionIdentifier menuItemOption = null;
	private String name = null;
	
	/**
	 * Gson reads and writes price through BigDecimalAdapter instead of its default number
	 * handling.
	 */
	@JsonAdapter(BigDecimalAdapter.class)
	private BigDecimal price = null;
	
	/**
	 * Child options; it starts empty and is never null, and it grows only through
	 * addOrderItemOption. Neither getContentValues nor the row mapper touches it, so children are
	 * stored and loaded separately.
	 */
	private ArrayList<OrderItemOption> orderItemOptions = new ArrayList<OrderItemOption>();
	
	private MenuItemOptionPricingModel menuItemOptionPricingModel = null;
	private MenuItemOptionType menuItemOptionType = null;
	
	/**
	 * Built on first use by the matching getter and reused for every later query.
	 */
	private static transient String findByIdOrderItemQuery;
	private static transient String findByIdOrderItemOptionQuery;

	/**
	 * Application singleton, read when the object is constructed, that gives access to the open
	 * database; transient so Gson skips it.
	 */
	private transient App app = App.getInstance();
	
	public Integer getIdOrderItemOption() {
		return idOrderItemOption;
	}
	
	public void setIdOrderItemOption(Integer idOrderItemOption) {
		this.idOrderItemOption = idOrderItemOption;
	}

	public void setIdOrderItem(Integer idOrderItem) {
		this.idOrderItem = idOrderItem;
	}

	public void setMenuItemOption(int id) {
		this.menuItemOption = new MenuItemOptionIdentifier(id);
	}
	
	public MenuItemOptionIdentifier getMenuItemOption() {
		return menuItemOption;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public BigDecimal getPrice() {
		return price;
	}
	
	public void setPrice(BigDecimal price) {
		this.price = price;
	}
	
	/**
	 * Parses the text as a BigDecimal: a non-numeric string throws NumberFormatException, and null
	 * throws NullPointerException.
	 */
	public void setPrice(String price) {
		this.setPrice(new BigDecimal(price));
	}
	
	public void setMenuItemOptionPricingModel(MenuItemOptionPricingModel menuItemOptionPricingModel ) {
		this.menuItemOptionPricingModel = menuItemOptionPricingModel;
	}
	
	public MenuItemOptionPricingModel getMenuItemOptionPricingModel() {
		return this.menuItemOptionPricingModel;
	}

	public MenuItemOptionType getMenuItemOptionType() {
		return menuItemOptionType;
	}

	public void setMenuItemOptionType(MenuItemOptionType menuItemOptionType) {
		this.menuItemOptionType = menuItemOptionType;
	}

	@Override
	public void addOrderItemOption(OrderItemOption orderItemOption) {
		this.orderItemOptions.add(orderItemOption);
	}
	
	public ArrayList<OrderItemOption> getOrderItemOptions() {
		return orderItemOptions;
	}

	public String getName() {
		return this.name;
	}
	
	public void setIdMenuItemOptionPricingModel(Integer idMenuItemOptionPricingModel) {
		this.idMenuItemOptionPricingModel = idMenuItemOptionPricingModel;
	}
	
	public Integer getIdMenuItemOptionPricingModel() {
		return this.idMenuItemOptionPricingModel;
	}

	public void setIdMenuItemOptionType(Integer idMenuItemOptionType) {
		this.idMenuItemOptionType = idMenuItemOptionType;
		
	}

	/**
	 * Requires menuItemOptionPricingModel to be set, as the row mapper does, and compares its id
	 * with MenuItemOptionPricingModel.FULL.
	 */
	public boolean isFullPricingModel() {
		return this.menuItemOptionPricingModel.getIdMenuItemOptionPricingModel() == MenuItemOptionPricingModel.FULL;
	}

	/**
	 * Writes with CONFLICT_REPLACE. A null idOrderItemOption lets AUTOINCREMENT pick a new id,
	 * while an existing id replaces that row. insertWithOnConflict returns -1 on failure, which
	 * leaves the id unchanged; otherwise the returned row id is the INTEGER PRIMARY KEY. For
	 * example, a fresh insert returning 42 sets idOrderItemOption to 42.
	 */
	public void insertOrUpdate2() {
		long rowId = this.app.readableDb.insertWithOnConflict(ORDER_ITEM_OPTION_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
		if (rowId != -1) {
			this.idOrderItemOption = (int) rowId;
		}
	}

	/**
	 * Returns every option whose idOrderItem matches, in database order, or an empty list when
	 * none match; the cursor is closed after the last row.
	 */
	public static ArrayList<OrderItemOption> findByIdOrderItem2(int idOrderItem) {
		ArrayList<OrderItemOption> orderItemOptions = new ArrayList<OrderItemOption>();
		String where[] = new String[] {String.valueOf(idOrderItem)};
		Cursor cursor = App.getInstance().readableDb.rawQuery(getFindByIdOrderItemQuery(), where);
		while(cursor.moveToNext()) {
			orderItemOptions.add(createOrderItemOptionWithCursor(cursor));
		}
		cursor.close();		
		return orderItemOptions;
	}

	/**
	 * Returns the children of the given parent by joining link rows to option rows on
	 * idOrderItemOption; an option linked twice to the same parent appears twice.
	 */
	public static ArrayList<OrderItemOption> findByIdOrderItemOption2(int idOrderItemOptionParent) {
		ArrayList<OrderItemOption> orderItemOptions = new ArrayList<OrderItemOption>();
		String where[] = new String[] {String.valueOf(idOrderItemOptionParent)};
		Cursor cursor = App.getInstance().readableDb.rawQuery(getFindByIdOrderItemOptionQuery(), where);
		while(cursor.moveToNext()) {
			orderItemOptions.add(createOrderItemOptionWithCursor(cursor));
		}
		cursor.close();		
		return orderItemOptions;
	}

	/**
	 * Maps the current cursor row. Each numeric column is read as text and parsed, so a NULL id,
	 * price, pricing model or type column makes the parse throw. The pricing model is rebuilt
	 * holding only its id, which is all isFullPricingModel needs; menuItemOptionType stays null.
	 */
	private static OrderItemOption createOrderItemOptionWithCursor(Cursor cursor) {
		OrderItemOption orderItemOption = new OrderItemOption();
		
		orderItemOption.setIdOrderItemOption(Integer.parseInt(cursor.getString(cursor.getColumnIndex(ID_ORDER_ITEM_OPTION_COLUMN))));
		orderItemOption.setName(cursor.getString(cursor.getColumnIndex(NAME_COLUMN)));
		orderItemOption.setIdOrderItem(Integer.parseInt(cursor.getString(cursor.getColumnIndex("idOrderItem"))));
		orderItemOption.setMenuItemOption(Integer.parseInt(cursor.getString(cursor.getColumnIndex(ID_MENU_ITEM_OPTION_COLUMN))));
		orderItemOption.setPrice(new BigDecimal(cursor.getString(cursor.getColumnIndex(PRICE_COLUMN))));
		orderItemOption.setIdMenuItemOptionPricingModel(Integer.parseInt(cursor.getString(cursor.getColumnIndex(ID_MENU_ITEM_OPTION_PRICING_MODEL_COLUMN))));
		orderItemOption.setIdMenuItemOptionType(Integer.parseInt(cursor.getString(cursor.getColumnIndex(ID_MENU_ITEM_OPTION_TYPE_COLUMN))));
		
		MenuItemOptionPricingModel menuItemOptionPricingModel = new MenuItemOptionPricingModel();
		menuItemOptionPricingModel.setIdMenuItemOptionPricingModel(orderItemOption.getIdMenuItemOptionPricingModel());
		orderItemOption.setMenuItemOptionPricingModel(menuItemOptionPricingModel);
		
		return orderItemOption;
	}

	private ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		
		values.put(ID_ORDER_ITEM_OPTION_COLUMN, this.idOrderItemOption);
		values.put(NAME_COLUMN, this.name);
		values.put("idOrderItem", this.idOrderItem);
		// Prefers idMenuItemOption, and uses the identifier's id only when that field is null and
		// menuItemOption is set. For example, idMenuItemOption null after setMenuItemOption(7)
		// gives 7; with both null the column is NULL.
		values.put(ID_MENU_ITEM_OPTION_COLUMN, this.idMenuItemOption != null || menuItemOption == null ? this.idMenuItemOption : Integer.valueOf(menuItemOption.getidMenuItemOption()));
		// Stored as text with exactly two decimals, so 12.5 becomes "12.50". setScale without a
		// rounding mode throws ArithmeticException when digits would be lost, as with 12.345, and
		// a null price throws NullPointerException.
		values.put(PRICE_COLUMN, this.price.setScale(2).toString());
		values.put(ID_MENU_ITEM_OPTION_PRICING_MODEL_COLUMN, this.idMenuItemOptionPricingModel);
		values.put(ID_MENU_ITEM_OPTION_TYPE_COLUMN, this.idMenuItemOptionType);
		
		return values;
	}
	
	/**
	 * The ? is bound to the order item id passed by findByIdOrderItem2.
	 */
	private static String getFindByIdOrderItemQuery() {
		if(findByIdOrderItemQuery == null) {
			StringBuilder builder = new StringBuilder();
			builder.append("SELECT * FROM ");
			builder.append(ORDER_ITEM_OPTION_TABLE);
			builder.append(" WHERE ");
			builder.append("idOrderItem");
			builder.append(" = ?");
			findByIdOrderItemQuery = builder.toString();
		}
		return findByIdOrderItemQuery;
	}
	
	/**
	 * USING(idOrderItemOption) matches each link row's child id to its option row, and the WHERE
	 * keeps only the links of one parent.
	 */
	private static String getFindByIdOrderItemOptionQuery() {
		if(findByIdOrderItemOptionQuery == null) {
			StringBuilder builder = new StringBuilder();
			builder.append("SELECT * FROM ");
			builder.append(ORDER_ITEM_OPTION_HAS_ORDER_ITEM_OPTION_TABLE);
			builder.append(" JOIN ");
			builder.append(ORDER_ITEM_OPTION_TABLE);
			builder.append(" USING(");
			builder.append(ID_ORDER_ITEM_OPTION_COLUMN);
			builder.append(")");			
			builder.append(" WHERE ");
			builder.append(ID_ORDER_ITEM_OPTION_PARENT_COLUMN);
			builder.append(" = ?");
			
			findByIdOrderItemOptionQuery = builder.toString();
		}
		return findByIdOrderItemOptionQuery;
	}

	/**
	 * The pricing model and type columns are declared TEXT, so SQLite stores those integers as
	 * text; the row mapper parses them back with parseInt.
	 */
	public static String getCreateOrderItemOptionTableStatement() {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE ");
		builder.append(ORDER_ITEM_OPTION_TABLE);
		builder.append(" (");
		builder.append(ID_ORDER_ITEM_OPTION_COLUMN);
		builder.append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
		builder.append(NAME_COLUMN);
		builder.append(" TEXT, ");
		builder.append("idOrderItem");
		builder.append(" INTEGER, ");
		builder.append(ID_MENU_ITEM_OPTION_COLUMN);
		builder.append(" INTEGER, ");
		builder.append(PRICE_COLUMN);
		builder.append(" TEXT, ");
		builder.append(ID_MENU_ITEM_OPTION_PRICING_MODEL_COLUMN);
		builder.append(" TEXT, ");
		builder.append(ID_MENU_ITEM_OPTION_TYPE_COLUMN);
		builder.append(" TEXT)");

		return builder.toString();
	}
	
	/**
	 * No primary or unique key is declared, so the replace policy used by OrderItemOptionLink
	 * never matches an existing pair, and saving the same pair twice stores two rows.
	 */
	public static String getCreateOrderItemOptionHasOrderItemOptionTableStatement() {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE ");
		builder.append(ORDER_ITEM_OPTION_HAS_ORDER_ITEM_OPTION_TABLE);
		builder.append(" (");
		builder.append(ID_ORDER_ITEM_OPTION_PARENT_COLUMN);
		builder.append(" INTEGER NOT NULL, ");
		builder.append(ID_ORDER_ITEM_OPTION_COLUMN);
		builder.append(" INTEGER NOT NULL)");

		return builder.toString();
	}
}
