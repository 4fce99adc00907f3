/*
 * Maps one delivery price band to a row of the DeliveryLimitation SQLite table: a distance limit
 * in kilometres, a minimum order value and a delivery price. findAll reads the bands linked to a
 * restaurant through the Restaurant_has_DeliveryLimitation join table, and insertOrUpdate writes
 * one back, replacing any row with the same id. Money values are kept as BigDecimal and stored as
 * two-decimal TEXT so they round-trip exactly. Display strings are built lazily on first request
 * and cached in transient fields, which stay out of Gson output.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.appetite.conclude.co.za.R;

import java.math.BigDecimal;
import java.util.ArrayList;

import za.co.zalrenor.main.App;

public class DeliveryLimitation implements Comparable<DeliveryLimitation> {

    private static final String DELIVERY_LIMITATION_TABLE = "DeliveryLimitation";
    public static final String ID_DELIVERY_LIMITATION_COLUMN = "idDeliveryLimitation";
    private static final String DISTANCE_COLUMN = "distance";
    private static final String MINIMUM_VALUE_COLUMN = "minimumValue";
    private static final String PRICE_COLUMN = "price";

    private int idDeliveryLimitation = 0;
    // Distance in kilometres
    private int distance = 0;
    private BigDecimal minimumValue = null;
    private BigDecimal price = null;

    /**
     * These caches are filled once and never reset, so a setter called after a getter leaves the
     * old text in place.
     */
    private transient String formattedPrice = null;
    private transient String formattedMinimumValue = null;
    private transient String formattedDistance = null;
    private transient String formattedDistanceFromPreviousDistance = null;
    private transient String belowMinimumValueMessage = null;

    /**
     * Shared across instances and built once by getQuery.
     */
    private transient static String query = null;
    protected transient App app = App.getInstance();

    public int getIdDeliveryLimitation() {
        return idDeliveryLimitation;
    }

    public void setIdDeliveryLimitation(int idDeliveryLimitation) {
        this.idDeliveryLimitation = idDeliveryLimitation;
    }

    public int getDistance() {
        return distance;
    }

    /**
     * The product is computed in int then widened, so a distance of 5 gives 5000.0.
     */
    public float getDistanceInMeters() {
        return distance * 1000;
    }

    public String getFormattedDistance() {
        if (formattedDistance == null) {
            formattedDistance = distance + "km";
        }
        return formattedDistance;
    }

    /**
     * A previousMaxDistance of -1 marks the first band: 5 gives "< 5km", while 3 with a distance
     * of 5 gives "3km - 5km". The first call's result is cached, so later calls return it whatever
     * argument they pass.
     */
    public String getFormattedDistanceFromPreviousDistance(int previousMaxDistance) {
        if (formattedDistanceFromPreviousDistance == null) {
            StringBuilder sb = new StringBuilder();
            if (previousMaxDistance == -1) {
                sb.append("< ");
                sb.append(distance);
                sb.append("km");
            } else {
                sb.append(previousMaxDistance);
                sb.append("km");
                sb.append(" - ");
                sb.append(distance);
                sb.append("km");
            }
            formattedDistanceFromPreviousDistance = sb.toString();
        }
        return formattedDistanceFromPreviousDistance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public BigDecimal getMinimumValue() {
        return minimumValue;
    }

    /**
     * compareTo is used rather than equals so that 0 and 0.00 both count as zero and show the
     * localised "none" text; 25 shows as "R 25.00". Calling this before setMinimumValue throws
     * NullPointerException.
     */
    public String getFormattedMinimumValue() {
        if (formattedMinimumValue == null) {
            if (minimumValue.compareTo(BigDecimal.ZERO) == 0) {
                formattedMinimumValue = app.getString(R.string.none);
            } else {
                formattedMinimumValue = "R " + minimumValue.setScale(2);
            }
        }
        return formattedMinimumValue;
    }

    /**
     * setScale(2) without a rounding mode throws ArithmeticException when the value has more than
     * two decimal places.
     */
    private String getMinimumValueString() {
        return minimumValue.setScale(2).toString();
    }

    public void setMinimumValue(BigDecimal minimumValue) {
        this.minimumValue = minimumValue;
    }

    public BigDecimal getPrice() {
        return price;
    }

    private String getPriceString() {
        return price.setScale(2).toString();
    }

    /**
     * Same scheme as the minimum value, except a zero price shows the localised "free" text.
     */
    public String getFormattedPrice() {
        if (formattedPrice == null) {
            if (price.compareTo(BigDecimal.ZERO) == 0) {
                formattedPrice = app.getString(R.string.free);
            } else {
                formattedPrice = "R " + price.setScale(2);
            }
        }
        return formattedPrice;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    /**
     * CONFLICT_REPLACE deletes a row with the same idDeliveryLimitation and inserts this one, so
     * the call both inserts and updates.
     */
    public void insertOrUpdate() {
        app.writableDb.insertWithOnConflict(DELIVERY_LIMITATION_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void insertOrUpdate2() {
        app.readableDb.insertWithOnConflict(DELIVERY_LIMITATION_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Built from getFormattedMinimumValue, so it inherits that method's cached value and its
     * "none" text when the minimum is zero.
     */
    public String getBelowMinimumValueMessage() {
        if (belowMinimumValueMessage == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("Delivery is currently not available for this order as a minimum value of ");
            sb.append(getFormattedMinimumValue());
            sb.append(" is required.");

            belowMinimumValueMessage = sb.toString();
        }
        return belowMinimumValueMessage;
    }

    /**
     * The id is always written, so insertOrUpdate targets a specific primary key; both money
     * fields must be non-null here.
     */
    private ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(ID_DELIVERY_LIMITATION_COLUMN, idDeliveryLimitation);
        values.put(DISTANCE_COLUMN, distance);
        values.put(MINIMUM_VALUE_COLUMN, getMinimumValueString());
        values.put(PRICE_COLUMN, getPriceString());

        return values;
    }

    /**
     * The restaurant id is bound as a selection argument rather than pasted into the SQL; rows
     * come back in whatever order SQLite returns, and sorting by compareTo puts them in ascending
     * distance.
     */
    public static ArrayList<DeliveryLimitation> findAll(int idRestaurant) {
        String[] selectionArgs = {String.valueOf(idRestaurant)};
        Cursor cursor = App.getInstance().writableDb.rawQuery(getQuery(), selectionArgs);

        return getDeliveryLimitations(cursor);
    }

    /**
     * Every column is read as a string and parsed, so a null or non-numeric cell throws; the
     * cursor is closed only after the loop finishes normally.
     */
    private static ArrayList<DeliveryLimitation> getDeliveryLimitations(Cursor cursor) {
        ArrayList<DeliveryLimitation> limitations = new ArrayList<>();
        while (cursor.moveToNext()) {
            DeliveryLimitation limitation = new DeliveryLimitation();
            limitation.setIdDeliveryLimitation(Integer.parseInt(cursor.getString(cursor.getColumnIndex(ID_DELIVERY_LIMITATION_COLUMN))));
            limitation.setDistance(Integer.parseInt(cursor.getString(cursor.getColumnIndex(DISTANCE_COLUMN))));
            limitation.setMinimumValue(new BigDecimal(cursor.getString(cursor.getColumnIndex(MINIMUM_VALUE_COLUMN))));
            limitation.setPrice(new BigDecimal(cursor.getString(cursor.getColumnIndex(PRICE_COLUMN))));

            limitations.add(limitation);
        }
        cursor.close();
        return limitations;
    }

    /**
     * The query selects all columns from the join table and DeliveryLimitation, matched on
     * idDeliveryLimitation and filtered by one idRestaurant placeholder.
     */
    private static String getQuery() {
        if (query == null) {
            StringBuilder statement = new StringBuilder();
            statement.append("SELECT * FROM ");
            statement.append("Restaurant_has_DeliveryLimitation");
            statement.append(" JOIN ");
            statement.append(DELIVERY_LIMITATION_TABLE);
            statement.append(" USING(");
            statement.append(ID_DELIVERY_LIMITATION_COLUMN);
            statement.append(") WHERE ");
            statement.append("idRestaurant");
            statement.append("=?");
            query = statement.toString();
        }
        return query;
    }

    /**
     * Orders bands by ascending distance: 3 before 5 because 3 - 5 is negative.
     */
    @Override
    public int compareTo(DeliveryLimitation other) {
        return this.distance - other.distance;
    }

    /**
     * Minimum value and price are TEXT columns, holding the two-decimal strings that
     * getContentValues writes.
     */
    public static String getCreateDeliveryLimitationTableStatement() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ");
        builder.append(DELIVERY_LIMITATION_TABLE);
        builder.append(" (");
        builder.append(ID_DELIVERY_LIMITATION_COLUMN);
        builder.append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
        builder.append(DISTANCE_COLUMN);
        builder.append(" INTEGER, ");
        builder.append(MINIMUM_VALUE_COLUMN);
        builder.append(" TEXT, ");
        builder.append(PRICE_COLUMN);
        builder.append(" TEXT");
        builder.append(")");
        return builder.toString();
    }
}
