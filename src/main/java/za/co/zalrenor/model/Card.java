/*
 * Holds a saved payment card's display details (name, last digits, expiry, type and active flag)
 * and stores them as a row in the local Card table. getContentValues maps the fields to columns,
 * formatting the timestamp with DateUtil in the UTC zone. insertOrUpdate2 writes that row with
 * replace-on-conflict, so a row with the same idCard is overwritten. The cardBrand field is not
 * among the stored columns.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.JsonAdapter;

import java.util.Date;

import za.co.zalrenor.adapters.DateAdapter;
import za.co.zalrenor.main.App;
import za.co.zalrenor.util.DateUtil;

public class Card implements Comparable<Card>
{
	private static final String CARD_TABLE = "Card";
	protected static final String ID_CARD_COLUMN = "idCard";
	private static final String TYPE_COLUMN = "type";
	private static final String NAME_COLUMN = "name";
	private static final String LAST_COLUMN = "last";
	private static final String EXPIRY_COLUMN = "expiry";
	private static final String ACTIVE_COLUMN = "active";
	private static final String TIMESTAMP_COLUMN = "timestamp";

	private int idCard = 0;
	private CardBrand cardBrand = null;
	private String type = null;
	private String name = null;
	private String last = null;
	private String expiry = null;
	private boolean active = true;
	
	@JsonAdapter
	(DateAdapter.class)
	private Date timestamp = null;
	
	/**
	 * Transient, so Gson skips it; supplies the database for insertOrUpdate2.
	 */
	private transient App app = App.getInstance();

	public int getIdCard()
	{
		return idCard;
	}

	public void setIdCard(int idCard)
	{
		this.idCard = idCard;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Example: name "Personal" and last "1234" give "Personal (1234)".
	 */
	public String getSummary()
	{
		return name + " (" + last + ")";
	}

	public String getLast()
	{
		return last;
	}
	
	/**
	 * Shows the stored last digits after three masked groups, e.g. last "1234" gives "**** ****
	 * **** 1234".
	 */
	public String getFormattedCardNumber()
	{
		return "**** **** **** " + last;
	}

	public void setLast(String last)
	{
		this.last = last;
	}

	public String getExpiry()
	{
		return expiry;
	}

	public void setExpiry(String expiry)
	{
		this.expiry = expiry;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	public CardBrand getCardBrand()
	{
		return cardBrand;
	}

	public void setCardBrand(CardBrand cardBrand)
	{
		this.cardBrand = cardBrand;
	}
	
	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(Date timestamp)
	{
		this.timestamp = timestamp;
	}

	/**
	 * Orders cards by name, ignoring case; name must be non-null on both sides.
	 */
	@Override
	public int compareTo(Card another)
	{
		return name.compareToIgnoreCase(another.name);
	}
	
	public void insertOrUpdate2()
	{
		app.readableDb.insertWithOnConflict(CARD_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	private ContentValues getContentValues()
	{
		ContentValues values = new ContentValues();
		values.put(ID_CARD_COLUMN, idCard);
		values.put(EXPIRY_COLUMN, expiry);
		values.put(LAST_COLUMN, last);
		values.put(NAME_COLUMN, name);
		values.put(TYPE_COLUMN, type);
		values.put(ACTIVE_COLUMN, active);
		values.put(TIMESTAMP_COLUMN, DateUtil.formatDate(timestamp, DateUtil.utcZone));
		
		return values;
	}
	
	/**
	 * Every column except the auto-increment id is TEXT, so the timestamp is stored as the
	 * formatted string.
	 */
	public static String getCreateCardTableStatement()
	{
		return "CREATE TABLE " + CARD_TABLE + " (" + ID_CARD_COLUMN + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + EXPIRY_COLUMN + " TEXT, " + LAST_COLUMN
				+ " TEXT, " + NAME_COLUMN + " TEXT, " + TYPE_COLUMN + " TEXT, " + ACTIVE_COLUMN + " TEXT, " + TIMESTAMP_COLUMN + " TEXT)";		
	}

}
