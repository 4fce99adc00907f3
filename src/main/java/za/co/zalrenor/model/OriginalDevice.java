/*
 * Models a device record with a type, a token, a bluetooth flag and a timestamp, and saves it to
 * the Device table with replace-on-conflict. Fields are set through setters or by Gson, which
 * handles the timestamp through DateAdapter. getContentValues maps each field to its column, and
 * getCreateDeviceTableStatement gives the matching schema.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.JsonAdapter;

import java.util.Date;

import za.co.zalrenor.adapters.DateAdapter;
import za.co.zalrenor.main.App;
import za.co.zalrenor.util.DateUtil;

public class OriginalDevice {

    /**
     * Transient so Gson skips the application singleton that provides the database.
     */
    private transient App app = App.getInstance();

    private static final String BLUETOOTH_COLUMN = "bluetooth";
    private static final String TOKEN_COLUMN = "token";
    private static final String TYPE_COLUMN = "type";
    private static final String ID_DEVICE_COLUMN = "idDevice";
    private static final String DEVICE_TABLE = "Device";
    private static final String TIMESTAMP_COLUMN = "timestamp";

    private Integer idDevice = null;
    private String type = null;
    private String token = null;
    private Boolean bluetooth = null;
    @JsonAdapter(DateAdapter.class)
    private Date timestamp = null;

    public Integer getIdDevice() {
        return idDevice;
    }
    public void setIdDevice(Integer idDevice) {
        this.idDevice = idDevice;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getToken() {
        return token;
    }
    public void setToken(String token) {
        this.token = token;
    }
    public Boolean getBluetooth() {
        return bluetooth;
    }
    public void setBluetooth(Boolean bluetooth) {
        this.bluetooth = bluetooth;
    }
    public Date getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * A null idDevice lets AUTOINCREMENT assign a new row, while an existing id replaces that row
     * entirely. The generated id is not read back, so after a fresh insert the object still holds
     * a null id.
     */
    public void insertOrUpdate2() {
        this.app.readableDb.insertWithOnConflict(DEVICE_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    private ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put(ID_DEVICE_COLUMN, this.idDevice);
        values.put(TYPE_COLUMN, this.type);
        values.put(TOKEN_COLUMN, this.token);
        // The Boolean is bound as 1, 0 or NULL, even though the column is declared TEXT.
        values.put(BLUETOOTH_COLUMN, this.bluetooth);
        // Stored as text formatted in UTC by DateUtil, so any reader must parse it in the same
        // zone.
        values.put(TIMESTAMP_COLUMN, DateUtil.formatDate(this.timestamp, DateUtil.utcZone));

        return values;
    }

    public static String getCreateDeviceTableStatement() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ");
        builder.append(DEVICE_TABLE);
        builder.append(" (");
        builder.append(ID_DEVICE_COLUMN);
        builder.append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
        builder.append(TYPE_COLUMN);
        builder.append(" TEXT, ");
        builder.append(TOKEN_COLUMN);
        builder.append(" TEXT, ");
        builder.append(BLUETOOTH_COLUMN);
        builder.append(" TEXT, ");
        builder.append(TIMESTAMP_COLUMN);
        builder.append(" TEXT)");

        return builder.toString();
    }
}
