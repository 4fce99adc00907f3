/*
 * Persists this install's push token and last sync time in a single-row Device table and sends
 * token, type and bluetooth state through Gson. persist wipes the table and inserts row 1 inside a
 * transaction, so there is never more than one row, and find reads whichever row exists. The last
 * sync time is transient, so it is stored locally but left out of the JSON.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import za.co.zalrenor.util.DateUtil;
import za.co.zalrenor.main.App;

public class Device extends BaseModel {

    private static final String DEVICE_TABLE = "Device";
    private static final String ID_DEVICE_COLUMN = "idDevice";
    private static final String DEVICE_TOKEN_COLUMN = "deviceToken";
    private static final String LAST_SYNC_TIME_COLUMN = "lastSyncTime";

    private String type = "Android";
    /**
     * Gson writes and reads this field under the JSON key "token".
     */
    @SerializedName("token")
    private String deviceToken = null;
    private Integer bluetooth = null;
    /**
     * Transient keeps it out of Gson output; it lives only in the database column.
     */
    private transient Date lastSyncTime = null;

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    public String getLastSyncTimeString() {
        return lastSyncTime != null ? app.formatUtc(lastSyncTime) : null;
    }

    /**
     * Stores 1 or 0 rather than a boolean, and is null until this is first called.
     */
    public void updateBluetoothStatus() {
        bluetooth = app.isBluetoothEnabled() ? 1 : 0;
    }

    /**
     * The column is always written and read in UTC.
     */
    public void setLastSyncTime(String lastSyncTime) {
        this.lastSyncTime = lastSyncTime == null ? null : DateUtil.parseDate(lastSyncTime, DateUtil.utcZone);
    }

    /**
     * The UPDATE has no WHERE clause, which is enough because persist keeps the table to one row;
     * without that row nothing is saved.
     */
    public void updateLastSyncTime() {
        lastSyncTime = new Date();
        app.writableDb.execSQL("UPDATE " + DEVICE_TABLE + " SET "+LAST_SYNC_TIME_COLUMN+"='"+app.formatUtc(lastSyncTime)+"'");
    }

    public void updateLastSyncTime(Date date) {
        this.lastSyncTime = date;
        app.writableDb.execSQL("UPDATE " + DEVICE_TABLE + " SET "+LAST_SYNC_TIME_COLUMN+"='"+DateUtil.formatDate(lastSyncTime, DateUtil.utcZone)+"'");
    }

    /**
     * Delete and insert share a transaction, so a failed insert rolls back the delete and the old
     * row survives.
     */
    @Override
    public void persist() {
        SQLiteDatabase database = app.writableDb;
        try {
            database.beginTransaction();
            database.delete(DEVICE_TABLE, null, null);
            ContentValues values = new ContentValues();
            values.put(ID_DEVICE_COLUMN, 1);
            values.put(DEVICE_TOKEN_COLUMN, deviceToken);
            values.put(LAST_SYNC_TIME_COLUMN, getLastSyncTimeString());

            database.insert(DEVICE_TABLE, null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * With no row a fresh Device is returned with null token and sync time, never null itself.
     */
    public static Device find() {
        Device device = new Device();
        SQLiteDatabase database = App.getInstance().writableDb;
        Cursor cursor = database.rawQuery("SELECT * FROM " + DEVICE_TABLE, null);
        if (cursor.moveToFirst()) {
            device.setDeviceToken(cursor.getString(cursor.getColumnIndex(Device.DEVICE_TOKEN_COLUMN)));
            device.setLastSyncTime(cursor.getString(cursor.getColumnIndex(Device.LAST_SYNC_TIME_COLUMN)));
        }
        cursor.close();

        return device;
    }
}
