/*
 * Maps one opening period (a weekday id plus open and close times held as "HH:MM:SS"-style
 * strings) to and from the SQLite OperatingHour table. The static finders join a link table to
 * OperatingHour on idOperatingHour, filter by a restaurant or special id, and turn each cursor row
 * into an instance through getOperatingHours. Each instance lazily turns its time strings into int
 * arrays and then into Dates, caching every result in transient fields. Those cached arrays drive
 * compareTo (weekday, then open time), and toString trims both times to hours and minutes.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import za.co.zalrenor.util.TimeParser;
import za.co.zalrenor.main.App;

public class OperatingHour implements Comparable<OperatingHour> {
    //Database
    private static final String OPERATING_HOUR_TABLE = "OperatingHour";
    private static final String OPEN_COLUMN = "open";
    private static final String CLOSE_COLUMN = "close";
    public static final String ID_OPERATING_HOUR_COLUMN = "idOperatingHour";
    private static final String ID_WEEK_DAY_COLUMN = "idWeekDay";
    
    //Model
    private int idOperatingHour = 0;
    /**
     * Read as colon-separated parts, at least three of them, since compareTo and getDateFromArray
     * index positions 0 to 2 of the split result.
     */
    private String open = null;
    private String close = null;
    private int idWeekDay = 0;

    //Transient
    private transient String fromOpenToClosedString = null;
    /**
     * Supplies the writable and readable database handles used by the insert methods.
     */
    protected transient App app = App.getInstance();
    /**
     * Lazily filled from open and close on first access; later changes to those strings do not
     * rebuild them.
     */
    private transient int[] openArray = null;
    private transient int[] closeArray = null;
    /**
     * Cached with the calendar date of the first call, so an instance kept across midnight still
     * reports the earlier day.
     */
    private transient Date openDate = null;
    private transient Date closeDate = null;

    /**
     * Each SQL string is assembled once on first use and then shared by every later finder call.
     */
    private static transient String operatingHoursQuery;
    private static transient String deliveryOperatingHoursQuery;
    private static transient String specialOperatingHoursQuery;


    public int getIdOperatingHour() {
        return idOperatingHour;
    }

    public void setIdOperatingHour(int idOperatingHour) {
        this.idOperatingHour = idOperatingHour;
    }

    public String getOpen() {
        return open;
    }

    public void setOpen(String open) {
        this.open = open;
    }


    public String getClose() {
        return close;
    }

    public void setClose(String close) {
        this.close = close;
    }

    public int getIdWeekDay() {
        return idWeekDay;
    }

    public void setIdWeekDay(int idWeekDay) {
        this.idWeekDay = idWeekDay;
    }

    /**
     * Splits open on ':' and converts the parts through TimeParser; for example "09:30:00" gives
     * three parts, read later as hour 9, minute 30, second 0.
     */
    public int[] getOpenArray() {
        if(openArray == null) {
            openArray = TimeParser.toIntArray(open.split(":"));
        }
        return openArray;
    }

    public int[] getCloseArray() {
        if(closeArray == null) {
            closeArray = TimeParser.toIntArray(close.split(":"));
        }
        return closeArray;
    }

    /**
     * Depends on getOpenArray, so it needs open to be set before the first call.
     */
    public Date getOpenDate() {
        if(openDate == null) {
            openDate = getDateFromArray(getOpenArray());
        }
        return openDate;
    }

    public Date getCloseDate() {
        if(closeDate == null) {
            closeDate = getDateFromArray(getCloseArray());
        }
        return closeDate;
    }

    /**
     * Takes the current date and replaces its time fields with hour, minute and second from the
     * array, zeroing milliseconds; [9,30,0] on any day yields 09:30:00.000 on that day.
     */
    private Date getDateFromArray(int[] array) {
        Calendar now = new GregorianCalendar();
        now.set(Calendar.HOUR_OF_DAY, array[0]);
        now.set(Calendar.MINUTE, array[1]);
        now.set(Calendar.SECOND, array[2]);
        now.set(Calendar.MILLISECOND, 0);
        return now.getTime();
    }

    /**
     * REPLACE deletes any row holding the same idOperatingHour and inserts this one, so every
     * column is rewritten from the current fields.
     */
    public void insertOrUpdate() {
        app.writableDb.insertWithOnConflict(OPERATING_HOUR_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Same write as insertOrUpdate, issued through the readable database handle.
     */
    public void insertOrUpdate2() {
        app.readableDb.insertWithOnConflict(OPERATING_HOUR_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    private ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(ID_OPERATING_HOUR_COLUMN, idOperatingHour);
        values.put(OPEN_COLUMN, open);
        values.put(CLOSE_COLUMN, close);
        values.put(ID_WEEK_DAY_COLUMN, idWeekDay);
        return values;
    }

    /**
     * Binds the restaurant id as a string argument to the cached join query and hands the cursor
     * to getOperatingHours, which also closes it.
     */
    public static ArrayList<OperatingHour> findAllOperatingHours(int idRestaurant) {
        String[] args = new String[] {String.valueOf(idRestaurant)};
        Cursor cursor = App.getInstance().writableDb.rawQuery(getOperatingHoursQuery(), args);
        return getOperatingHours(cursor);
    }

    public static ArrayList<OperatingHour> findAllDeliveryOperatingHours(int idRestaurant) {
        String[] args = new String[] {String.valueOf(idRestaurant)};
        Cursor cursor = App.getInstance().writableDb.rawQuery(getDeliveryOperatingHoursQuery(), args);
        return getOperatingHours(cursor);
    }

    public static ArrayList<OperatingHour> findAllSpecialOperatingHours(int idSpecial) {
        String[] args = new String[] {String.valueOf(idSpecial)};
        Cursor cursor = App.getInstance().writableDb.rawQuery(getSpecialOperatingHoursQuery(), args);
        return getOperatingHours(cursor);
    }

    /**
     * Reads every row into a new instance and returns an empty list when the cursor has no rows.
     */
    private static ArrayList<OperatingHour> getOperatingHours(Cursor cursor) {
        ArrayList<OperatingHour> operatingHours = new ArrayList<OperatingHour>();
        OperatingHour operatingHour;
        while(cursor.moveToNext()) {
            operatingHour = new OperatingHour();
            // The id columns are read as strings and parsed, so a NULL id would make parsing fail.
            operatingHour.setIdOperatingHour(Integer.parseInt(cursor.getString(cursor.getColumnIndex(OperatingHour.ID_OPERATING_HOUR_COLUMN))));
            operatingHour.setOpen(cursor.getString(cursor.getColumnIndex(OperatingHour.OPEN_COLUMN)));
            operatingHour.setClose(cursor.getString(cursor.getColumnIndex(OperatingHour.CLOSE_COLUMN)));
            operatingHour.setIdWeekDay(Integer.parseInt(cursor.getString(cursor.getColumnIndex(ID_WEEK_DAY_COLUMN))));
            operatingHours.add(operatingHour);
        }
        // Closing here means callers receive a plain list and never hold the cursor.
        cursor.close();
        return operatingHours;
    }

    /**
     * Joins Restaurant_has_OperatingHour to OperatingHour through the shared idOperatingHour
     * column and keeps rows whose idRestaurant equals the bound argument.
     */
    private static String getOperatingHoursQuery() {
        if(operatingHoursQuery == null) {
            operatingHoursQuery = "SELECT * FROM " + "Restaurant_has_OperatingHour"
                    + " JOIN " + OPERATING_HOUR_TABLE
                    + " USING(" + ID_OPERATING_HOUR_COLUMN + ")"
                    + " WHERE " + "idRestaurant" + "=?";
        }
        return operatingHoursQuery;
    }

    private static String getDeliveryOperatingHoursQuery() {
        if(deliveryOperatingHoursQuery == null) {
            deliveryOperatingHoursQuery = "SELECT * FROM " + "Restaurant_has_DeliveryOperatingHour"
                    + " JOIN " + OPERATING_HOUR_TABLE
                    + " USING(" + ID_OPERATING_HOUR_COLUMN + ")"
                    + " WHERE " + "idRestaurant" + "=?";
        }
        return deliveryOperatingHoursQuery;
    }

    private static String getSpecialOperatingHoursQuery() {
        if(specialOperatingHoursQuery == null) {
            specialOperatingHoursQuery = "SELECT * FROM " + "Special_has_OperatingHour"
                    + " JOIN " + OPERATING_HOUR_TABLE
                    + " USING(" + ID_OPERATING_HOUR_COLUMN + ")"
                    + " WHERE " + "idSpecial" + "=?";
        }
        return specialOperatingHoursQuery;
    }

    /**
     * Orders first by idWeekDay, then by open hour, minute and second; for equal weekdays,
     * "08:00:00" against "08:30:00" ties on hour, then minute 0 is below 30, so the result is -1.
     */
    @Override
    public int compareTo(OperatingHour another) {
        if(idWeekDay < another.getIdWeekDay()) {
            return -1;
        }
        else if(idWeekDay == another.getIdWeekDay()) {
            int[] operatingHourOpenArray = getOpenArray();
            int[] anotherOperatingHourOpenArray = another.getOpenArray();
            for(int i = 0; i < 3; i++) {
                if(operatingHourOpenArray[i] < anotherOperatingHourOpenArray[i]) {
                    return -1;
                }
                else if(operatingHourOpenArray[i] > anotherOperatingHourOpenArray[i]) {
                    return 1;
                }
            }
            return 0;
        }
        // Reached only when this weekday id is larger than the other.
        return 1;
    }

    /**
     * Keeps the first five characters of each time, so "09:30:00" and "17:00:00" produce "09:30 -
     * 17:00".
     */
    @Override
    public String toString() {
        if(fromOpenToClosedString == null) {
            fromOpenToClosedString = open.substring(0, 5) + " - " + close.substring(0, 5);
        }
        return fromOpenToClosedString;
    }

    /**
     * Times are stored as TEXT, which keeps the exact strings that the accessors later split on
     * ':'.
     */
    public static String getCreateOperatingHourTableStatement() {
        return "CREATE TABLE " + OPERATING_HOUR_TABLE + " ("
                + ID_OPERATING_HOUR_COLUMN + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + OPEN_COLUMN + " TEXT, "
                + CLOSE_COLUMN + " TEXT, "
                + ID_WEEK_DAY_COLUMN + " INTEGER)";
    }
}
