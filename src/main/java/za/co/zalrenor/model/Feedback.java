/*
 * Represents a user feedback entry (subject, note, reported flag and timestamp) that Gson can
 * serialise, with the timestamp going through DateAdapter. It can also be written into a local
 * SQLite table. insertOrUpdate2 turns the fields into a row through getContentValues and inserts
 * it with replace-on-conflict. getCreateFeedbackTableStatement gives the DDL for that table, and
 * both use the same column-name constants, so row and schema stay in step.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.JsonAdapter;

import java.util.Date;

import za.co.zalrenor.adapters.DateAdapter;
import za.co.zalrenor.main.App;
import za.co.zalrenor.util.DateUtil;

public class Feedback{
    protected static final String ID_FEEDBACK_COLUMN = "idFeedback";
    private static final String SUBJECT_COLUMN = "subject";
    private static final String NOTE_COLUMN = "note";
    private static final String REPORTED_COLUMN = "reported";
    private static final String TIMESTAMP_COLUMN = "timestamp";
    private static final String FEEDBACK_TABLE = "Feedback";
    /**
     * Null until assigned. While null, the id column is written as NULL, so SQLite's autoincrement
     * key assigns the id and each save adds a new row; the assigned id is not copied back here.
     */
    private Integer idFeedback=null;
    private String subject = null;
    private String note = null;
    private Boolean reported = null;
    @JsonAdapter(DateAdapter.class)
    private Date timestamp = null;

    /**
     * Transient, so Gson neither writes nor reads it.
     */
    private transient App app = App.getInstance();


    public Feedback(String subject, String note) {
        this.subject = subject;
        this.note = note;
    }

    public Integer getIdFeedback() {
        return idFeedback;
    }

    public void setIdFeedback(Integer idFeedback) {
        this.idFeedback = idFeedback;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Boolean getReported() {
        return reported;
    }

    public void setReported(Boolean reported) {
        this.reported = reported;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * With CONFLICT_REPLACE, a row that has the same idFeedback is deleted and replaced by this
     * one, rather than the insert failing.
     */
    public void insertOrUpdate2(){
        App.getInstance().readableDb.insertWithOnConflict(FEEDBACK_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);

    }

    private ContentValues getContentValues(){
        ContentValues values = new ContentValues();
        values.put(ID_FEEDBACK_COLUMN, idFeedback);
        values.put(SUBJECT_COLUMN, subject);
        values.put(NOTE_COLUMN, note);
        values.put(REPORTED_COLUMN, reported);
        // The timestamp is stored as text formatted in the UTC zone by DateUtil, so reading it
        // back needs the same format and zone.
        values.put(TIMESTAMP_COLUMN, DateUtil.formatDate(timestamp, DateUtil.utcZone));
        return values;
    }

    /**
     * Example output: CREATE TABLE Feedback (idFeedback INTEGER NOT NULL PRIMARY KEY
     * AUTOINCREMENT, subject TEXT, note TEXT, reported TEXT, timestamp TEXT).
     */
    public static String getCreateFeedbackTableStatement() {
        StringBuilder sb=new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(FEEDBACK_TABLE);
        sb.append(" (");
        sb.append(ID_FEEDBACK_COLUMN);
        sb.append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
        sb.append(SUBJECT_COLUMN);
        sb.append(" TEXT, ");
        sb.append(NOTE_COLUMN);
        sb.append(" TEXT, ");
        sb.append(REPORTED_COLUMN);
        sb.append(" TEXT, ");
        sb.append(TIMESTAMP_COLUMN);
        sb.append(" TEXT)");
        return sb.toString();
    }
}
