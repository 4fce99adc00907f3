/*
 * Models a saved place (unit, complex, street, suburb, city, postal code, coordinates and a short
 * name) and moves it between Gson-mapped objects, the local SQLite Address table and display
 * strings. Finders turn cursor rows into new instances, reading every column as a string and
 * parsing numbers and the active flag. insertOrUpdate writes the row back with
 * replace-on-conflict, then rewrites the link rows to any loaded input requests. Display methods
 * build one-line, summary and multi-line forms, and compareTo orders the names "H" and "W" before
 * all others. The App singleton supplies the databases, the current mode and string resources.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.appetite.conclude.co.za.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.JsonAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import za.co.zalrenor.adapters.DateAdapter;
import za.co.zalrenor.adapters.DoubleAdapter;
import za.co.zalrenor.main.App;

public class Address implements Comparable<Address>
{
	public static final String ADDRESS_TABLE = "Address";
	public static final String ID_ADDRESS_COLUMN = "idAddress";
	public static final String ADDRESS_HAS_INPUT_REQUEST_TABLE = "Address_has_InputRequest";
	
	private static final String SUBURB_COLUMN = "suburb";
	private static final String CITY_COLUMN = "city";
	private static final String STREET_COLUMN = "street";
	private static final String COMPLEX_COLUMN = "complex";
	private static final String UNIT_COLUMN = "unit";
	private static final String POSTAL_CODE_COLUMN = "postalCode";
	private static final String LAT_COLUMN = "lat";
	private static final String LNG_COLUMN = "lng";
	private static final String ACTIVE_COLUMN = "active";
	private static final String DELIVERY_FEE = "deliveryFee";
	private static final String NAME_COLUMN = "name";
	private static final String TIMESTAMP_COLUMN = "timestamp";

	/**
	 * Query text for the two join finders; each is built on first use by its static getter and
	 * then reused.
	 */
	private static transient String findUserAddressesQuery;
	private static transient String findDeliveryAddressesQuery;

	private int idAddress = 0;
	private String unit = "";
	private String complex = "";
	private String street = "";
	private String suburb = "";
	private String city = "";
	private String postalCode = "";
	/**
	 * Stays null unless a finder reads a non-null deliveryFee from a row or a setter supplies one;
	 * getFormattedDeliveryFee then returns null.
	 */
	private BigDecimal deliveryFee = null;

	@JsonAdapter
	(DoubleAdapter.class)
	private double lat = 0;

	@JsonAdapter
	(DoubleAdapter.class)
	private double lng = 0;
	private String name = "";
	private boolean active = true;
	/**
	 * Null means not loaded: getInputRequests loads it on first call, and
	 * insertOrUpdateInputRequests skips the link rows while it is null.
	 */
	private ArrayList<InputRequest> inputRequests = null;
	/**
	 * Cache for getFormattedAddress; transient, so Gson neither writes nor reads it.
	 */
	private transient String formattedAddress = null;
	@JsonAdapter
	(DateAdapter.class)
	private Date timestamp = null;

	/**
	 * Shared application object used for databases, mode checks and strings; transient keeps it
	 * out of Gson output.
	 */
	private transient App app = App.getInstance();

	public int getIdAddress()
	{
		return idAddress;
	}

	public void setIdAddress(int idAddress)
	{
		this.idAddress = idAddress;
	}

	public String getUnit()
	{
		return unit;
	}

	public void setUnit(String unit)
	{
		this.unit = unit;
	}

	public String getComplex()
	{
		return complex;
	}

	public void setComplex(String complex)
	{
		this.complex = complex;
	}

	public String getStreet()
	{
		return street;
	}

	public void setStreet(String street)
	{
		this.street = street;
	}

	public String getSuburb()
	{
		return suburb;
	}

	public void setSuburb(String suburb)
	{
		this.suburb = suburb;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getPostalCode()
	{
		return postalCode;
	}

	public void setPostalCode(String postalCode)
	{
		this.postalCode = postalCode;
	}

	public BigDecimal getDeliveryFee()
	{
		return deliveryFee;
	}

	public void setDeliveryFee(BigDecimal deliveryFee)
	{
		this.deliveryFee = deliveryFee;
	}

	/**
	 * Returns null when there is no fee. A value equal to zero by compareTo, so 0 and 0.00 both
	 * match, gives the "free" string resource. Any other value gives "R " plus the amount at two
	 * decimals, e.g. 15 gives "R 15.00". setScale without a rounding mode throws
	 * ArithmeticException if the fee has more than two decimal places.
	 */
	public String getFormattedDeliveryFee()
	{
		String deliveryFeeString = null;

		if (deliveryFee != null)
		{
			if (deliveryFee.compareTo(BigDecimal.ZERO) == 0)
			{
				deliveryFeeString = app.getString(R.string.free);
			}
			else
			{
				deliveryFeeString = "R " + deliveryFee.setScale(2);
			}
		}

		return deliveryFeeString;
	}

	public double getLat()
	{
		return lat;
	}

	public void setLat(double lat)
	{
		this.lat = lat;
	}

	public double getLng()
	{
		return lng;
	}

	public void setLng(double lng)
	{
		this.lng = lng;
	}

	public LatLng getLatLng()
	{
		return new LatLng(lat, lng);
	}

	public Location getLocation()
	{
		Location location = new Location("");
		location.setLatitude(lat);
		location.setLongitude(lng);

		return location;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Maps the stored codes "H" and "W" to "Home" and "Work" and returns any other name unchanged;
	 * name must not be null.
	 */
	public String getFormattedName()
	{
		String formattedName = name;

		if (name.equals("H"))
		{
			formattedName = "Home";
		}
		else if (name.equals("W"))
		{
			formattedName = "Work";
		}

		return formattedName;
	}

	public String getCompleteAddress()
	{
		StringBuilder completeAddress = new StringBuilder();

		completeAddress.append(getFormattedName());
		completeAddress.append(": ");
		appendIfDefined(completeAddress, unit);
		appendIfDefined(completeAddress, complex);
		appendIfDefined(completeAddress, street);
		appendIfDefined(completeAddress, suburb);
		appendIfDefined(completeAddress, city);
		appendIfDefined(completeAddress, postalCode);

		String address = completeAddress.toString();
		// Drops the last two characters: the ", " after the last part, or the ": " after the name
		// when every part is empty. Example: name "W", street "S", city "C" and the rest empty
		// builds "Work: S, C, " and returns "Work: S, C".
		address = address.substring(0, address.length() - 2);

		return address;
	}
	
	/**
	 * Appends the value and a ", " separator only when it is non-null and non-empty; a value made
	 * only of spaces is still appended.
	 */
	private void appendIfDefined(StringBuilder builder, String string)
	{
		if (string != null && string.length() > 0)
		{
			builder.append(string);
			builder.append(", ");
		}		
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isActive()
	{
		return active;
	}

	/**
	 * Loads the linked input requests by idAddress on the first call and returns the same list
	 * afterwards, so idAddress must be set before that first call.
	 */
	public ArrayList<InputRequest> getInputRequests()
	{
		if (inputRequests == null)
		{
			inputRequests = InputRequest.findAllByAddress(idAddress);
		}

		return inputRequests;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	/**
	 * Call-centre and dispatcher modes prefix the street, plus unit and complex when present.
	 * Suburb and city are always included, and the postal code only in call-centre mode. Example
	 * in dispatcher mode with unit "U", street "S", suburb "B" and city "C": "U, S, B, C".
	 */
	public String getSummary()
	{
		StringBuilder summary = new StringBuilder();

		if (app.isCallCentreMode() || app.isDispatcherMode())
		{
			if (unit != null && unit.length() > 0)
			{
				summary.append(unit);
				summary.append(", ");
			}

			if (complex != null && complex.length() > 0)
			{
				summary.append(complex);
				summary.append(", ");
			}

			summary.append(street);
			summary.append(", ");
		}

		summary.append(suburb);
		summary.append(", ");
		summary.append(city);

		if (app.isCallCentreMode() && postalCode != null && postalCode.length() > 0)
		{
			summary.append(", ");
			summary.append(postalCode);
		}

		return summary.toString();
	}

	/**
	 * Builds one line per part that has non-blank text, joined with newlines and with no trailing
	 * newline. The result is kept in formattedAddress and returned on later calls without
	 * rereading the fields. Example: complex null, street "S", suburb "B" and the others blank
	 * gives "S" and "B" on two lines.
	 */
	public String getFormattedAddress()
	{
		if (formattedAddress == null)
		{
			ArrayList<String> parts = new ArrayList<String>();
			addLine(unit, parts);
			addLine(complex, parts);
			addLine(street, parts);
			addLine(suburb, parts);
			addLine(city, parts);
			addLine(postalCode, parts);

			StringBuilder addressBuilder = new StringBuilder();

			for (int i = 0, len = parts.size(); i < len; ++i)
			{
				addressBuilder.append(parts.get(i));

				if (i != len - 1)
				{
					addressBuilder.append("\n");
				}
			}

			formattedAddress = addressBuilder.toString();
		}

		return formattedAddress;
	}

	private void addLine(String line, ArrayList<String> lines)
	{
		if (line != null && line.trim().length() > 0)
		{
			lines.add(line);
		}
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(Date timestamp)
	{
		this.timestamp = timestamp;
	}

	public boolean isHomeAddress()
	{
		return name.equals("H");
	}
	
	public boolean isWorkAddress()
	{
		return name.equals("W");
	}

	public Address copy()
	{
		Address address = new Address();
		address = copy(this, address);

		return address;
	}

	public void copy(Address source)
	{
		copy(source, this);
	}

	/**
	 * Copies the id, text parts, coordinates, active flag, name and delivery fee by reference;
	 * timestamp, inputRequests and formattedAddress keep the target's values.
	 */
	private Address copy(Address source, Address target)
	{
		target.idAddress = source.idAddress;
		target.unit = source.unit;
		target.complex = source.complex;
		target.street = source.street;
		target.suburb = source.suburb;
		target.city = source.city;
		target.postalCode = source.postalCode;
		target.lat = source.lat;
		target.lng = source.lng;
		target.active = source.active;
		target.name = source.name;
		target.deliveryFee = source.deliveryFee;

		return target;
	}

	/**
	 * Writes the row with CONFLICT_REPLACE, so an existing row with the same idAddress is
	 * replaced, then rewrites input-request links through the writable database.
	 */
	public void insertOrUpdate()
	{
		app.writableDb.insertWithOnConflict(ADDRESS_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);		
		insertOrUpdateInputRequests();
	}
	
	public void insertOrUpdate2()
	{
		app.readableDb.insertWithOnConflict(ADDRESS_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);		
	}
	
	public void delete2()
	{
		app.readableDb.delete(ADDRESS_TABLE, getWhereClause(), null);
	}

	/**
	 * Only runs when inputRequests is non-null. It first deletes all link rows for this idAddress,
	 * so the table ends with one link row per list entry, then saves each request and inserts its
	 * link.
	 */
	private void insertOrUpdateInputRequests()
	{
		if (inputRequests != null)
		{
			app.writableDb.delete(ADDRESS_HAS_INPUT_REQUEST_TABLE, getWhereClause(), null);

			for (InputRequest inputRequest : inputRequests)
			{
				inputRequest.insertOrUpdate();
				app.writableDb.insert(ADDRESS_HAS_INPUT_REQUEST_TABLE, null, getInputRequestLinkContentValues(inputRequest));
			}
		}
	}

	private ContentValues getInputRequestLinkContentValues(InputRequest inputRequest)
	{
		ContentValues values = new ContentValues();
		values.put(ID_ADDRESS_COLUMN, idAddress);
		values.put("idInputRequest", inputRequest.getIdInputRequest());

		return values;
	}

	/**
	 * Reads one row by idAddress and builds an Address from it, or returns null when no row
	 * matches. The progress text records the query and how far the method got. It is sent to the
	 * backend error log only when no Address was built, and the cursor is closed before that
	 * check.
	 */
	public static Address find(int idAddress)
	{
		Address address = null;
		StringBuilder progress = new StringBuilder("Address not found");
		SQLiteDatabase db = App.getInstance().writableDb;
		String findByIdQuery = "SELECT * FROM " + Address.ADDRESS_TABLE + " WHERE "
				+ ID_ADDRESS_COLUMN + "=" + idAddress;
		Cursor cursor = db.rawQuery(findByIdQuery, null);
		progress.append("\nQuery: SELECT * FROM " + Address.ADDRESS_TABLE + " WHERE "
				+ ID_ADDRESS_COLUMN + "=" + idAddress);

		if (cursor.moveToFirst())
		{
			progress.append("\nProgress: 1");
			address = new Address();
			address.setIdAddress(Integer.parseInt(cursor.getString(cursor
					.getColumnIndex(ID_ADDRESS_COLUMN))));
			address.setName(cursor.getString(cursor.getColumnIndex(NAME_COLUMN)));
			address.setUnit(cursor.getString(cursor.getColumnIndex(UNIT_COLUMN)));
			address.setComplex(cursor.getString(cursor.getColumnIndex(COMPLEX_COLUMN)));
			address.setStreet(cursor.getString(cursor.getColumnIndex(STREET_COLUMN)));
			address.setSuburb(cursor.getString(cursor.getColumnIndex(SUBURB_COLUMN)));
			address.setCity(cursor.getString(cursor.getColumnIndex(CITY_COLUMN)));
			address.setPostalCode(cursor.getString(cursor.getColumnIndex(POSTAL_CODE_COLUMN)));
			address.setLat(Double.parseDouble(cursor.getString(cursor.getColumnIndex(LAT_COLUMN))));
			address.setLng(Double.parseDouble(cursor.getString(cursor.getColumnIndex(LNG_COLUMN))));
			// The active column is TEXT, so a stored true comes back as "1"; any other value reads
			// as inactive.
			address.setActive(cursor.getString(cursor.getColumnIndex(ACTIVE_COLUMN)).equals("1"));

			// The delivery fee stays null when the column holds NULL.
			if (!cursor.isNull(cursor.getColumnIndex(DELIVERY_FEE)))
			{
				address.setDeliveryFee(new BigDecimal(cursor.getString(cursor
						.getColumnIndex(DELIVERY_FEE))));
			}

			progress.append("\nProgress: 2");
		}

		cursor.close();
		progress.append("\nProgress: 3");

		if (address == null)
		{
			App.getInstance().backend.logError("Address", "find", "ERROR", progress.toString());
		}

		return address;
	}

	/**
	 * Returns every address joined to the restaurant id through the delivery link table, in query
	 * order, with the delivery fee read from the joined row; an empty list means no links.
	 */
	public static ArrayList<Address> findDeliveryAddresses(int idRestaurant)
	{
		ArrayList<Address> deliveryAddresses = new ArrayList<Address>();
		Address address;
		String[] whereArgs = {String.valueOf(idRestaurant)};
		Cursor cursor = App
				.getInstance().writableDb.rawQuery(getFindDeliveryAddressesQuery(), whereArgs);

		while (cursor.moveToNext())
		{
			address = new Address();
			address.setIdAddress(Integer.parseInt(cursor.getString(cursor
					.getColumnIndex(ID_ADDRESS_COLUMN))));
			address.setName(cursor.getString(cursor.getColumnIndex(NAME_COLUMN)));
			address.setUnit(cursor.getString(cursor.getColumnIndex(UNIT_COLUMN)));
			address.setComplex(cursor.getString(cursor.getColumnIndex(COMPLEX_COLUMN)));
			address.setStreet(cursor.getString(cursor.getColumnIndex(STREET_COLUMN)));
			address.setSuburb(cursor.getString(cursor.getColumnIndex(SUBURB_COLUMN)));
			address.setCity(cursor.getString(cursor.getColumnIndex(CITY_COLUMN)));
			address.setPostalCode(cursor.getString(cursor.getColumnIndex(POSTAL_CODE_COLUMN)));
			address.setLat(Double.parseDouble(cursor.getString(cursor.getColumnIndex(LAT_COLUMN))));
			address.setLng(Double.parseDouble(cursor.getString(cursor.getColumnIndex(LNG_COLUMN))));
			address.setActive(cursor.getString(cursor.getColumnIndex(ACTIVE_COLUMN)).equals("1"));

			if (!cursor.isNull(cursor.getColumnIndex(DELIVERY_FEE)))
			{
				address.setDeliveryFee(new BigDecimal(cursor.getString(cursor
						.getColumnIndex(DELIVERY_FEE))));
			}

			deliveryAddresses.add(address);
		}

		cursor.close();

		return deliveryAddresses;
	}

	/**
	 * Returns the user's active addresses through User_has_Address using the read database; it
	 * reads no delivery fee, so each result's fee stays null.
	 */
	public static ArrayList<Address> findUserAddresses2(int idUser)
	{
		ArrayList<Address> addresses = new ArrayList<Address>();
		Address address;
		String[] whereArgs = {String.valueOf(idUser)};
		Cursor cursor = App
				.getInstance().readableDb.rawQuery(getFindUserAddressesQuery(), whereArgs);

		while (cursor.moveToNext())
		{
			address = new Address();
			address.setIdAddress(Integer.parseInt(cursor.getString(cursor
					.getColumnIndex(ID_ADDRESS_COLUMN))));
			address.setName(cursor.getString(cursor.getColumnIndex(NAME_COLUMN)));
			address.setUnit(cursor.getString(cursor.getColumnIndex(UNIT_COLUMN)));
			address.setComplex(cursor.getString(cursor.getColumnIndex(COMPLEX_COLUMN)));
			address.setStreet(cursor.getString(cursor.getColumnIndex(STREET_COLUMN)));
			address.setSuburb(cursor.getString(cursor.getColumnIndex(SUBURB_COLUMN)));
			address.setCity(cursor.getString(cursor.getColumnIndex(CITY_COLUMN)));
			address.setPostalCode(cursor.getString(cursor.getColumnIndex(POSTAL_CODE_COLUMN)));
			address.setLat(Double.parseDouble(cursor.getString(cursor.getColumnIndex(LAT_COLUMN))));
			address.setLng(Double.parseDouble(cursor.getString(cursor.getColumnIndex(LNG_COLUMN))));
			address.setActive(cursor.getString(cursor.getColumnIndex(ACTIVE_COLUMN)).equals("1"));

			addresses.add(address);
		}

		cursor.close();

		return addresses;
	}

	/**
	 * Unquoted id equality, used for deletes on both the Address table and the link table.
	 */
	private String getWhereClause()
	{
		return ID_ADDRESS_COLUMN + "=" + idAddress;
	}

	/**
	 * Column values for the Address row: the id, name, text parts, coordinates and active flag;
	 * deliveryFee and timestamp are not written.
	 */
	private ContentValues getContentValues()
	{
		ContentValues values = new ContentValues();
		values.put(ID_ADDRESS_COLUMN, idAddress);
		values.put(NAME_COLUMN, name);
		values.put(UNIT_COLUMN, unit);
		values.put(COMPLEX_COLUMN, complex);
		values.put(STREET_COLUMN, street);
		values.put(SUBURB_COLUMN, suburb);
		values.put(CITY_COLUMN, city);
		values.put(POSTAL_CODE_COLUMN, postalCode);
		values.put(LAT_COLUMN, lat);
		values.put(LNG_COLUMN, lng);
		values.put(ACTIVE_COLUMN, active);

		return values;
	}
	
	/**
	 * Orders "H" first, then "W", then all other names by case-insensitive comparison. Example:
	 * the names "b", "W", "H" and "A" sort to H, W, A, b.
	 */
	@Override
	public int compareTo(Address address)
	{
		if (name.equals("H"))
		{
			return address.name.equals("H") ? 0 : -1;
		}
		else if (name.equals("W"))
		{
			if (address.name.equals("H"))
			{
				return 1;
			}
			else
			{
				return address.name.equals("W") ? 0 : -1;
			}
		}
		else
		{
			if (address.name.equals("H"))
			{
				return 1;
			}
			else if (address.name.equals("W"))
			{
				if (name.equals("H"))
				{
					return -1;
				}
				else {
					return 1;
				}
			}
			else
			{
				return name.compareToIgnoreCase(address.name);
			}
		}
	}
	
	/**
	 * Equality uses only the six text parts and the name; id, coordinates, active flag and fee are
	 * ignored, so two rows with different ids can be equal. None of the compared fields may be
	 * null.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Address address = (Address) o;

		if (!unit.equals(address.unit)) return false;
		if (!complex.equals(address.complex)) return false;
		if (!street.equals(address.street)) return false;
		if (!suburb.equals(address.suburb)) return false;
		if (!city.equals(address.city)) return false;
		if (!postalCode.equals(address.postalCode)) return false;
		return name.equals(address.name);

	}

	/**
	 * Combines the same seven fields that equals compares, with the usual multiply-by-31 step, so
	 * equal addresses hash alike.
	 */
	@Override
	public int hashCode()
	{
		int result = unit.hashCode();
		result = 31 * result + complex.hashCode();
		result = 31 * result + street.hashCode();
		result = 31 * result + suburb.hashCode();
		result = 31 * result + city.hashCode();
		result = 31 * result + postalCode.hashCode();
		result = 31 * result + name.hashCode();
		return result;
	}

	private static String getFindDeliveryAddressesQuery()
	{
		if (findDeliveryAddressesQuery == null)
		{
			// Joins the restaurant's delivery links to their addresses. The text is built once,
			// and the restaurant id is bound as the parameter. The link table comes last: the
			// cursor maps a repeated name (deliveryFee) to its last column.
			findDeliveryAddressesQuery = "SELECT * FROM "
					+ Address.ADDRESS_TABLE
					+ " JOIN "
					+ "Restaurant_has_DeliveryAddress"
					+ " USING("
					+ Address.ID_ADDRESS_COLUMN
					+ ") WHERE "
					+ "idRestaurant" + "=?";
		}

		return findDeliveryAddressesQuery;
	}

	/**
	 * Joins the user link table to Address by idAddress and keeps only rows for the bound user id
	 * whose active value equals 1.
	 */
	private static String getFindUserAddressesQuery()
	{
		if (findUserAddressesQuery == null)
		{
			findUserAddressesQuery = "SELECT * FROM "
					+ "User_has_Address"
					+ " JOIN "
					+ Address.ADDRESS_TABLE
					+ " USING("
					+ Address.ID_ADDRESS_COLUMN
					+ ") WHERE "
					+ "idUser"
					+ "=?"
					+ "AND "
					+ Address.ACTIVE_COLUMN + "=1";
		}

		return findUserAddressesQuery;
	}

	/**
	 * Every column except the auto-increment id is TEXT, which is why the finders read numbers and
	 * flags as strings and parse them.
	 */
	public static String getCreateAddressTableStatement()
	{
		return "CREATE TABLE " + ADDRESS_TABLE + " (" + ID_ADDRESS_COLUMN + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + UNIT_COLUMN + " TEXT, "
				+ COMPLEX_COLUMN + " TEXT, " + STREET_COLUMN + " TEXT, " + SUBURB_COLUMN + " TEXT, " + CITY_COLUMN + " TEXT, "
				+ POSTAL_CODE_COLUMN + " TEXT, " + LAT_COLUMN + " TEXT, " + LNG_COLUMN + " TEXT, " + ACTIVE_COLUMN + " TEXT, " + NAME_COLUMN + " TEXT,"
				+ TIMESTAMP_COLUMN + " TEXT)";
	}

}
