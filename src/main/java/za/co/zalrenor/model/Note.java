/*
 * Represents a user note that maps both to JSON, with the timestamp converted by DateAdapter, and
 * to a row in the local SQLite Note table. insertOrUpdate2 writes the row through App's database
 * handle. getCreateNoteTableStatement gives the schema that the row's columns must match.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.JsonAdapter;

import java.util.Date;

import za.co.zalrenor.adapters.DateAdapter;
import za.co.zalrenor.main.App;
import za.co.zalrenor.util.DateUtil;

public class Note {

	protected static final String ID_NOTE_COLUMN = "idNote";
	private static final String NOTE_TABLE = "Note";
	private static final String NOTE_COLUMN = "note";
	private static final String TIMESTAMP_COLUMN = "timestamp";
	
	private Integer idNote = null;
	private String note = null;
	private Integer idUser = null;
	@JsonAdapter(DateAdapter.class)
	private Date timestamp = null;
	
	/**
	 * Taken from App.getInstance() when the note is constructed; transient keeps it out of JSON.
	 */
	private transient App app = App.getInstance();
	
	public Integer getIdNote() {
		return idNote;
	}
	public void setIdNote(Integer idNote) {
		this.idNote = idNote;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public Integer getIdUser() {
		return idUser;
	}
	public void setIdUser(Integer idUser) {
		this.idUser = idUser;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}


	
	/**
	 * CONFLICT_REPLACE deletes any row with the same idNote and inserts this one, so saving a note
	 * with an id updates it rather than duplicating it. A null idNote lets AUTOINCREMENT assign a
	 * new id.
	 */
	public void insertOrUpdate2() {
		app.readableDb.insertWithOnConflict(NOTE_TABLE, null, this.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);	
	}	
	

	private ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(ID_NOTE_COLUMN, this.idNote);
		values.put(NOTE_COLUMN, this.note);
		values.put("idUser", this.idUser);
		// Stored as text formatted in the UTC zone, matching the TEXT column.
		values.put(TIMESTAMP_COLUMN, DateUtil.formatDate(this.timestamp, DateUtil.utcZone));
		return values;
	}	
	
    /**
     * Produces CREATE TABLE Note (idNote INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, note TEXT,
     * idUser INTEGER, timestamp TEXT); the column names must stay in step with getContentValues.
     */
    public static String getCreateNoteTableStatement() {
    	StringBuilder stringBuilder = new StringBuilder();
    	stringBuilder
    		.append("CREATE TABLE ").append(NOTE_TABLE)
    		.append(" (")
    		.append(ID_NOTE_COLUMN).append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
			.append(NOTE_COLUMN).append(" TEXT, ")
			.append("idUser").append(" INTEGER, ")
			.append(TIMESTAMP_COLUMN).append(" TEXT")
    		.append(")");
    	return stringBuilder.toString();
    }
    
}
