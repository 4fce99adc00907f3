/*
 * Writes one parent-child pair into the OrderItemOption link table, reusing the table and column
 * names from OrderItemOption so that the join in findByIdOrderItemOption2 finds it.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import za.co.zalrenor.main.App;

public class OrderItemOptionLink {

	private Integer idOrderItemOptionParent = null;
	private Integer idOrderItemOption = null;

	private transient App app = App.getInstance();
	
	public Integer getIdOrderItemOptionParent() {
		return this.idOrderItemOptionParent;
	}
	
	public Integer getIdOrderItemOption() {
		return this.idOrderItemOption;
	}

	/**
	 * A null id in either field breaks the NOT NULL columns, so the insert fails; the return value
	 * is ignored, which leaves the failure silent.
	 */
	public void insertOrUpdate2() {
		this.app.readableDb.insertWithOnConflict(OrderItemOption.ORDER_ITEM_OPTION_HAS_ORDER_ITEM_OPTION_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);		
	}

	private ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		
		values.put(OrderItemOption.ID_ORDER_ITEM_OPTION_PARENT_COLUMN, this.idOrderItemOptionParent);
		values.put(OrderItemOption.ID_ORDER_ITEM_OPTION_COLUMN, this.idOrderItemOption);
		
		return values;
	}

}
