/*
 * Maps a discount attached to a special to a row of the Discount table: an id, a value and a
 * discount type id. findAll loads every discount linked to a special through the
 * Special_has_Discount join table, and insertOrUpdate writes one back, replacing any row with the
 * same id. The value is handled by a custom Gson adapter and stored as two-decimal TEXT.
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

public class Discount {

    private static final String DISCOUNT_TABLE = "Discount";
    public static final String ID_DISCOUNT_COLUMN = "idDiscount";
    private static final String VALUE_COLUMN = "value";
    private static final String DISCOUNT_TYPE_COLUMN = "discountType";

    /**
     * Public constants for callers; nothing in this class reads them.
     */
    public static final int PERCENTAGE = 1;
    public static final int VALUE = 2;

    private int idDiscount = 0;
    /**
     * Gson converts this field through BigDecimalAdapter instead of its default BigDecimal
     * handling.
     */
    @JsonAdapter(BigDecimalAdapter.class)
    private BigDecimal value = null;
    private DiscountType discountType = null;

    private transient static String query = null;
    protected transient App app = App.getInstance();

    public int getIdDiscount() {
        return idDiscount;
    }

    public void setIdDiscount(int idDiscount) {
        this.idDiscount = idDiscount;
    }

    public BigDecimal getValue() {
        return value;
    }

    private String getValueString() {
        return value.setScale(2).toString();
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    /**
     * Creates the DiscountType on demand, so the id can be set before any type object exists.
     */
    public void setIdDiscountType(int idDiscountType) {
        if (discountType == null) {
            discountType = new DiscountType();
        }
        discountType.setIdDiscountType(idDiscountType);
    }

    /**
     * Reading also creates an empty type, so a discount with none reports 0 and will then write 0
     * in getContentValues.
     */
    public int getIdDiscountType() {
        if (discountType == null) {
            discountType = new DiscountType();
        }
        return discountType.getIdDiscountType();
    }

    public void insertOrUpdate() {
        app.writableDb.insertWithOnConflict(DISCOUNT_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The type column is skipped while discountType is null, leaving that column's default in
     * place on insert.
     */
    private ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(ID_DISCOUNT_COLUMN, idDiscount);
        values.put(VALUE_COLUMN, getValueString());
        if (discountType != null) {
            values.put(DISCOUNT_TYPE_COLUMN, discountType.getIdDiscountType());
        }

        return values;
    }

    /**
     * The special id is bound as a selection argument; the type column is parsed as an int, so a
     * null cell makes the read throw.
     */
    public static ArrayList<Discount> findAll(int idSpecial) {
        ArrayList<Discount> discounts = new ArrayList<>();
        String[] selectionArgs = {String.valueOf(idSpecial)};
        Cursor cursor = App.getInstance().writableDb.rawQuery(getQuery(), selectionArgs);
        while (cursor.moveToNext()) {
            Discount discount = new Discount();
            discount.setIdDiscount(Integer.parseInt(cursor.getString(cursor.getColumnIndex(ID_DISCOUNT_COLUMN))));
            discount.setValue(new BigDecimal(cursor.getString(cursor.getColumnIndex(VALUE_COLUMN))));
            discount.setIdDiscountType(Integer.parseInt(cursor.getString(cursor.getColumnIndex(DISCOUNT_TYPE_COLUMN))));

            discounts.add(discount);
        }
        cursor.close();
        return discounts;
    }

    private static String getQuery() {
        if (query == null) {
            StringBuilder statement = new StringBuilder();
            statement.append("SELECT * FROM ");
            statement.append("Special_has_Discount");
            statement.append(" JOIN ");
            statement.append(DISCOUNT_TABLE);
            statement.append(" USING(");
            statement.append(ID_DISCOUNT_COLUMN);
            statement.append(") WHERE ");
            statement.append("idSpecial");
            statement.append("=?");
            query = statement.toString();
        }
        return query;
    }
}
