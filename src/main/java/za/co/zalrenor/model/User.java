/*
 * Models a user whose fields map from JSON through Gson and who is stored in a local User table
 * plus four link tables keyed by idUser. persist keeps a single row by clearing the table inside a
 * transaction before inserting. insertOrUpdate2 upserts the row by idUser and then rewrites each
 * link table from its id list. Static finders read rows back into users, filling only the names,
 * contact fields and sometimes the id. Static builders return the DDL for the tables and the
 * mobile index. The agent-or-call-centre check is cached until addRole clears it, and compareTo
 * orders users by their parsed last update.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import za.co.zalrenor.adapters.DateAdapter;
import za.co.zalrenor.main.App;
import za.co.zalrenor.util.DateUtil;

public class User extends BaseModel implements Comparable<User> {

    private int idUser = 0;
    protected static final String ID_USER_COLUMN = "idUser";
    /**
     * Boxed, so it can be null; getContentValues writes whatever it holds, null included.
     */
    private Integer idDevice = 0;
    private int idSolve360 = 0;
    private String firstname = null;
    private static final String FIRST_NAME_COLUMN = "firstname";
    private String surname = null;
    private static final String SURNAME_COLUMN = "surname";
    private String email = null;
    private static final String EMAIL_COLUMN = "email";
    private String mobile = null;
    private static final String MOBILE_COLUMN = "mobile";
    private String password = null;
    private static final String PASSWORD_COLUMN = "password";
    private ReferralCode referralCode = null;
    /**
     * Defaults to false, though createBlankUser sets it to true; getContentValues writes it into
     * the TEXT active column.
     */
    private boolean active = false;
    private static final String ACTIVE_COLUMN = "active";
    private Device device = null;
    private String favourites = null;
    private ArrayList<Role> roles = null;
    /**
     * Gson reads and writes this field under the JSON key sessionID.
     */
    @SerializedName("sessionID")
    private String sessionId = null;
    /**
     * Gson maps the JSON key last_update here. compareTo parses it through app.parseDate, and
     * getContentValues stores it unchanged.
     */
    @SerializedName("last_update")
    private String lastUpdate = null;
    private static final String ID_DEVICE_COLUMN = "idDevice";
    private Date sessionTimestamp = null;

    /**
     * Lazy cache for hasAgentOrCallCentreRole, where null means not yet computed. It is transient,
     * so Gson skips it, and addRole resets it.
     */
    private transient Boolean hasAgentOrCallCentreRole = null;

    /**
     * DateAdapter converts this date for JSON. getContentValues writes it formatted in UTC and
     * leaves the column out when it is null.
     */
    @JsonAdapter(DateAdapter.class)
    private Date timestamp = null;

    // Linked lists
    private ArrayList<Integer> cardIds = null;
    /**
     * Together with cardIds above, each id list drives one link table in insertOrUpdate2. A null
     * list leaves that table untouched, while an empty list deletes the user's links.
     */
    private ArrayList<Integer> noteIds = null;
    private ArrayList<Integer> feedbackIds = null;
    private ArrayList<Integer> addressIds = null;

    /**
     * A plain new User starts with empty child lists. createBlankUser sets them to null, so
     * callers of these getters must handle null; only getInputResponses rebuilds its list.
     */
    private ArrayList<InputResponse> inputResponses = new ArrayList<>();
    private ArrayList<Address> addresses = new ArrayList<>();
    private ArrayList<Card> cards = new ArrayList<>();
    private ArrayList<Note> notes = new ArrayList<>();
    private ArrayList<Notification> notifications = new ArrayList<>();
    private ArrayList<Restaurant> restaurants = new ArrayList<>();
    private ArrayList<Feedback> feedback = new ArrayList<>();

    private static final String USER_TABLE = "User";
    private static final String TIMESTAMP_COLUMN = "timestamp";
    /**
     * Each link table pairs idUser with one foreign id and has no key, so repeated ids in a list
     * are stored as repeated rows.
     */
    protected static final String USER_HAS_CARD_TABLE = "User_has_Card";
    protected static final String USER_HAS_NOTE_TABLE = "User_has_Note";
    protected static final String USER_HAS_FEEDBACK_TABLE = "User_has_Feedback";
    protected static final String USER_HAS_ADDRESS_TABLE = "User_has_Address";
    private static final String LAST_UPDATE_COLUMN = "last_update";
    /**
     * Name of the index on the mobile column, used by getCreateUserTableMobileIndex.
     */
    private static final String MOBILE_INDEX = "mobileIndex";

    public int getIdUser() {
        return idUser;
    }

    public void setIdUser(int idUser) {
        this.idUser = idUser;
    }

    public int getIdSolve360() {
        return idSolve360;
    }

    public void setIdSolve360(int idSolve360) {
        this.idSolve360 = idSolve360;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * A null or empty code drops the ReferralCode object. Otherwise an existing object is reused
     * and only its code changes.
     */
    public void setReferralCode(String code) {
        if (code == null || code.length() == 0) {
            referralCode = null;
        } else {
            if (referralCode == null) {
                referralCode = new ReferralCode();
            }
            referralCode.setCode(code);
        }
    }

    public Integer getIdDevice() {
        return idDevice;
    }

    public void setIdDevice(Integer idDevice) {
        this.idDevice = idDevice;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public Date getSessionTimestamp() {
        return sessionTimestamp;
    }

    public void setSessionTimestamp(Date sessionTimestamp) {
        this.sessionTimestamp = sessionTimestamp;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public ArrayList<InputResponse> getInputResponses() {
        // A user read with a null list gets an empty one, so a saved response can be appended.
        if (inputResponses == null) {
            inputResponses = new ArrayList<>();
        }
        return inputResponses;
    }

    public ArrayList<Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(ArrayList<Address> addresses) {
        this.addresses = addresses;
    }

    public ArrayList<Card> getCards() {
        return cards;
    }

    public void setCards(ArrayList<Card> cards) {
        this.cards = cards;
    }

    public ArrayList<Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(ArrayList<Notification> notifications) {
        this.notifications = notifications;
    }

    public ArrayList<Restaurant> getRestaurants() {
        return restaurants;
    }

    public void setRestaurants(ArrayList<Restaurant> restaurants) {
        this.restaurants = restaurants;
    }

    public void setFeedback(ArrayList<Feedback> feedback) {
        this.feedback = feedback;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public String getFavourites() {
        return favourites;
    }

    /**
     * This can return null, since roles starts null and addRole is the only method here that
     * creates the list.
     */
    public ArrayList<Role> getRoles() {
        return roles;
    }

    /**
     * Creates the list lazily and then clears the cached agent-or-call-centre answer, so the next
     * check scans again. Duplicate roles are accepted.
     */
    public void addRole(Role role) {
        if (roles == null) {
            roles = new ArrayList<>();
        }
        roles.add(role);
        hasAgentOrCallCentreRole = null;
    }

    /**
     * Scans linearly by role id and stops at the first match; a null or empty list gives false.
     * For example, roles with ids 4 and 7 and roleType 7 return true on the second element.
     */
    public boolean hasRole(int roleType) {
        boolean hasRole = false;
        if (roles != null) {
            for (Role role : roles) {
                if (role.getIdRole() == roleType) {
                    hasRole = true;
                    break;
                }
            }
        }
        return hasRole;
    }

    /**
     * Computes the answer on the first call and reuses it until addRole resets it. Roles added
     * straight into the list from getRoles are not seen until then.
     */
    public boolean hasAgentOrCallCentreRole() {
        if (hasAgentOrCallCentreRole == null) {
            hasAgentOrCallCentreRole = initializeHasAgentOrCallCentreRole();
        }
        return hasAgentOrCallCentreRole.booleanValue();
    }

    // Role ids 12 and 16 are the agent and call centre roles
    private boolean initializeHasAgentOrCallCentreRole() {
        return hasRole(Role.AGENT) || hasRole(Role.CALL_CENTRE);
    }

    /**
     * Joins the first name and surname with one space, then adds five spaces and the mobile. The
     * email is appended only when it is non-empty, and a null name or mobile prints as the text
     * null. For example, first, last, 555 and an empty email give "first last     555".
     */
    public String getFormattedDescription() {
        StringBuilder description = new StringBuilder();

        description.append(firstname);
        description.append(" ");
        description.append(surname);
        description.append("     ");
        description.append(mobile);
        if (email != null && email.length() > 0) {
            description.append("     ");
            description.append(email);
        }

        return description.toString();
    }

    /**
     * Persists the single user record.
     */
    @Override
    public void persist() {
        // The delete-all and the insert share one transaction, so the table ends with at most one
        // row. If anything throws, the old contents are kept. idUser is not written, so the row
        // gets a fresh AUTOINCREMENT id.
        SQLiteDatabase database = app.writableDb;
        try {
            database.beginTransaction();

            database.delete(USER_TABLE, null, null);
            ContentValues userContentValues = new ContentValues();
            userContentValues.put(FIRST_NAME_COLUMN, firstname);
            userContentValues.put(SURNAME_COLUMN, surname);
            userContentValues.put(MOBILE_COLUMN, mobile);
            userContentValues.put(EMAIL_COLUMN, email);
            userContentValues.put(PASSWORD_COLUMN, password);
            database.insert(USER_TABLE, null, userContentValues);

            // This runs only if the delete and insert did not throw; without it, endTransaction
            // rolls both back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

    }

    /**
     * Upserts this user's row by idUser, then rewrites each link table whose id list is non-null.
     * No transaction wraps these steps, so writes already done stay if a later step throws.
     */
    public void insertOrUpdate2() {
        app.readableDb.insertWithOnConflict(USER_TABLE, null, getContentValues(),
                SQLiteDatabase.CONFLICT_REPLACE);

        insertOrUpdateCards2();
        insertOrUpdateNotes2();
        insertOrUpdateFeedback2();
        insertOrUpdateAddresses2();
    }

    /**
     * Replaces the user's card links: it deletes every row for idUser, then inserts one row per id
     * in list order. An empty list only deletes.
     */
    private void insertOrUpdateCards2() {
        if (cardIds != null) {
            app.readableDb.delete(USER_HAS_CARD_TABLE, getWhereClause(), null);
            Iterator<Integer> iterator = cardIds.iterator();
            while (iterator.hasNext()) {
                app.readableDb.insert(USER_HAS_CARD_TABLE, null,
                        getCardLinkContentValues(iterator.next()));
            }
        }
    }

    /**
     * Uses the same delete-then-insert pattern for note links.
     */
    private void insertOrUpdateNotes2() {
        if (noteIds != null) {
            app.readableDb.delete(USER_HAS_NOTE_TABLE, getWhereClause(), null);
            Iterator<Integer> iterator = noteIds.iterator();
            while (iterator.hasNext()) {
                app.readableDb.insert(USER_HAS_NOTE_TABLE, null,
                        getNoteLinkContentValues(iterator.next()));
            }
        }
    }

    /**
     * Uses the same delete-then-insert pattern for feedback links.
     */
    private void insertOrUpdateFeedback2() {
        if (feedbackIds != null) {
            app.readableDb.delete(USER_HAS_FEEDBACK_TABLE, getWhereClause(), null);
            Iterator<Integer> iterator = feedbackIds.iterator();
            while (iterator.hasNext()) {
                app.readableDb.insert(USER_HAS_FEEDBACK_TABLE, null,
                        getFeedbackLinkContentValues(iterator.next()));
            }
        }
    }

    /**
     * Uses the same delete-then-insert pattern for address links.
     */
    private void insertOrUpdateAddresses2() {
        if (addressIds != null) {
            app.readableDb.delete(USER_HAS_ADDRESS_TABLE, getWhereClause(), null);
            Iterator<Integer> iterator = addressIds.iterator();
            while (iterator.hasNext()) {
                app.readableDb.insert(USER_HAS_ADDRESS_TABLE, null,
                        getAddressLinkContentValues(iterator.next()));
            }
        }
    }

    /**
     * Builds one link row from this user's idUser and the given card id; a null id is stored as
     * NULL. The three builders below follow the same shape.
     */
    private ContentValues getCardLinkContentValues(Integer idCard) {
        ContentValues values = new ContentValues();
        values.put(ID_USER_COLUMN, idUser);
        values.put("idCard", idCard);
        return values;
    }

    private ContentValues getNoteLinkContentValues(Integer idNote) {
        ContentValues values = new ContentValues();
        values.put(ID_USER_COLUMN, idUser);
        values.put("idNote", idNote);
        return values;
    }

    private ContentValues getFeedbackLinkContentValues(Integer idFeedback) {
        ContentValues values = new ContentValues();
        values.put(ID_USER_COLUMN, idUser);
        values.put("idFeedback", idFeedback);
        return values;
    }

    private ContentValues getAddressLinkContentValues(Integer idAddress) {
        ContentValues values = new ContentValues();
        values.put(ID_USER_COLUMN, idUser);
        values.put("idAddress", idAddress);
        return values;
    }


    /**
     * idUser is an int, so the concatenated clause holds only digits, for example idUser=42.
     */
    private String getWhereClause() {
        return ID_USER_COLUMN + "=" + idUser;
    }

    /**
     * Column map for insertOrUpdate2. idUser is always included, so an idUser of 0 is stored as 0,
     * and CONFLICT_REPLACE overwrites any row that has the same id.
     */
    private ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put(ID_USER_COLUMN, idUser);
        values.put(FIRST_NAME_COLUMN, firstname);
        values.put(SURNAME_COLUMN, surname);
        values.put(MOBILE_COLUMN, mobile);
        values.put(EMAIL_COLUMN, email);


        // A null timestamp leaves the column out, so a replaced row ends up with NULL there and
        // does not keep its old value.
        if (timestamp != null) {
            values.put(TIMESTAMP_COLUMN, DateUtil.formatDate(timestamp, DateUtil.utcZone));
        }
        values.put(ACTIVE_COLUMN, active);
        values.put(ID_DEVICE_COLUMN, idDevice);
        values.put(LAST_UPDATE_COLUMN, lastUpdate);


        return values;
    }

    /**
     * Returns an active user whose child lists are null instead of empty. getInputResponses
     * recreates its list on demand, while the other getters return null.
     */
    public static User createBlankUser() {
        User user = new User();
        user.active = true;
        user.addresses = null;
        user.notifications = null;
        user.restaurants = null;
        user.inputResponses = null;
        user.cards = null;
        user.feedback = null;
        user.notes = null;
        return user;
    }

    /**
     * Reads only the first row, which matches the single row that persist keeps. With no rows, it
     * returns a new User whose fields are still null. idUser and the columns after password are
     * not loaded.
     */
    public static User find() {
        User user = new User();
        SQLiteDatabase database = App.getInstance().writableDb;
        Cursor cursor = database.rawQuery("SELECT * FROM " + USER_TABLE, null);
        if (cursor.moveToFirst()) {
            user.setFirstname(cursor.getString(cursor
                    .getColumnIndex(FIRST_NAME_COLUMN)));
            user.setSurname(cursor.getString(cursor.getColumnIndex(SURNAME_COLUMN)));
            user.setEmail(cursor.getString(cursor.getColumnIndex(EMAIL_COLUMN)));
            user.setMobile(cursor.getString(cursor.getColumnIndex(MOBILE_COLUMN)));
            user.setPassword(cursor.getString(cursor.getColumnIndex(PASSWORD_COLUMN)));
        }
        cursor.close();
        return user;
    }

    /**
     * Returns the row count, or -1 if the cursor yields no row. The column is looked up by the
     * literal name count(*), which is how SQLite labels an unaliased expression.
     */
    public static int findCount2() {
        int userCount = -1;
        String query = "SELECT count(*) from " + USER_TABLE;
        Cursor cursor = App.getInstance().readableDb.rawQuery(query, new String[0]);
        while (cursor.moveToNext()) {
            userCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("count(*)")));
        }
        cursor.close();
        return userCount;
    }

    private static transient String findByMobileQuery;

    /**
     * Prefix search: the argument followed by % is bound to LIKE, so 082 matches 0821234 but not
     * 1082. Any % or _ inside the argument also acts as a wildcard, and a null argument makes the
     * StringBuilder constructor throw.
     */
    public static ArrayList<User> findByMobile2(String queryMobile) {
        ArrayList<User> users = new ArrayList<>();

        String[] selectionArgs = new String[1];
        StringBuilder wildCardQuery = new StringBuilder(queryMobile)
                .append("%");
        selectionArgs[0] = wildCardQuery.toString();


        Cursor cursor = App.getInstance().readableDb.rawQuery(getFindByMobileQuery(),
                selectionArgs);
        User user;
        while (cursor.moveToNext()) {
            user = createUserWithCursor(cursor);
            users.add(user);
        }
        cursor.close();

        return users;
    }

    /**
     * Substring search over both name columns, with the same %term% pattern bound to both
     * placeholders. SQLite's default LIKE ignores ASCII case, so lee matches LEE. A null argument
     * is appended as the text null.
     */
    public static ArrayList<User> findByNameOrSurname2(String queryNameOrSurname) {
        ArrayList<User> users = new ArrayList<>();

        String wildCardQuery = new StringBuilder()
                .append("%")
                .append(queryNameOrSurname)
                .append("%").toString();

        String[] selectionArgs = new String[2];
        selectionArgs[0] = wildCardQuery;
        selectionArgs[1] = wildCardQuery;


        Cursor cursor = App.getInstance().readableDb.rawQuery(getFindByNameOrSurnameQuery(),
                selectionArgs);
        User user;
        while (cursor.moveToNext()) {
            user = createUserWithCursor(cursor);
            users.add(user);
        }
        cursor.close();

        return users;
    }

    /**
     * Fills the id, names, email and mobile from the current row, leaving other fields at their
     * defaults. idUser is parsed from its string form, so a NULL id throws NumberFormatException.
     */
    private static User createUserWithCursor(Cursor cursor) {
        User user = new User();
        user.setIdUser(Integer.parseInt(cursor.getString(cursor
                .getColumnIndex(ID_USER_COLUMN))));

        user.setFirstname(cursor.getString(cursor
                .getColumnIndex(FIRST_NAME_COLUMN)));
        user.setSurname(cursor.getString(cursor.getColumnIndex(SURNAME_COLUMN)));
        user.setEmail(cursor.getString(cursor.getColumnIndex(EMAIL_COLUMN)));
        user.setMobile(cursor.getString(cursor.getColumnIndex(MOBILE_COLUMN)));
        return user;
    }

    /**
     * Built once and then cached. The search value always goes through the ? placeholder and is
     * never spliced into the SQL.
     */
    private static String getFindByMobileQuery() {
        if (findByMobileQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM ");
            sql.append(USER_TABLE);
            sql.append(" WHERE ");
            sql.append(MOBILE_COLUMN);
            sql.append(" like ?");
            findByMobileQuery = sql.toString();
        }
        return findByMobileQuery;
    }

    private static transient String findByNameOrSurnameQuery;

    /**
     * Has two placeholders, which findByNameOrSurname2 fills with the same pattern. Because of OR,
     * a user comes back once even when both names match.
     */
    private static String getFindByNameOrSurnameQuery() {
        if (findByNameOrSurnameQuery == null) {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM ");
            sql.append(USER_TABLE);
            sql.append(" WHERE ");
            sql.append(FIRST_NAME_COLUMN);
            sql.append(" like ?");
            sql.append(" OR ");
            sql.append(SURNAME_COLUMN);
            sql.append(" like ?");
            findByNameOrSurnameQuery = sql.toString();
        }
        return findByNameOrSurnameQuery;
    }

    /**
     * DDL for the User table with an autoincrement idUser. active and idDevice are declared TEXT,
     * so SQLite's TEXT affinity stores the numbers written there as text.
     */
    public static String getCreateUserTableStatement() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ");
        builder.append(USER_TABLE);
        builder.append(" (");
        builder.append(ID_USER_COLUMN);
        builder.append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
        builder.append(FIRST_NAME_COLUMN);
        builder.append(" TEXT, ");
        builder.append(SURNAME_COLUMN);
        builder.append(" TEXT, ");
        builder.append(EMAIL_COLUMN);
        builder.append(" TEXT, ");
        builder.append(MOBILE_COLUMN);
        builder.append(" TEXT,");

        builder.append(TIMESTAMP_COLUMN);
        builder.append(" TEXT,");

        builder.append(ACTIVE_COLUMN);
        builder.append(" TEXT,");

        builder.append(ID_DEVICE_COLUMN);
        builder.append(" TEXT,");

        builder.append(LAST_UPDATE_COLUMN);
        builder.append(" TEXT)");

        return builder.toString();
    }

    /**
     * Builds the index statement on mobile; run it after the User table exists.
     */
    public static String getCreateUserTableMobileIndex() {
        return new StringBuilder()
                .append("CREATE INDEX ")
                .append(MOBILE_INDEX)
                .append(" ON ")
                .append(USER_TABLE)
                .append(" (")
                .append(MOBILE_COLUMN)
                .append(")")
                .toString();
    }

    /**
     * Link table for cards, made of two plain INTEGER columns with no key or constraint. The note,
     * feedback and address tables below share this shape.
     */
    public static String getCreateUserHasCardTableStatement() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ");
        builder.append(USER_HAS_CARD_TABLE);
        builder.append(" (");
        builder.append(ID_USER_COLUMN);
        builder.append(" INTEGER, ");
        builder.append("idCard");
        builder.append(" INTEGER)");
        return builder.toString();
    }

    public static String getCreateUserHasNoteTableStatement() {
        return new StringBuilder()
                .append("CREATE TABLE ")
                .append(USER_HAS_NOTE_TABLE)
                .append(" (")
                .append(ID_USER_COLUMN)
                .append(" INTEGER, ")
                .append("idNote")
                .append(" INTEGER)")
                .toString();
    }

    public static String getCreateUserHasFeedbackTableStatement() {
        return new StringBuilder()
                .append("CREATE TABLE ")
                .append(USER_HAS_FEEDBACK_TABLE)
                .append(" (")
                .append(ID_USER_COLUMN)
                .append(" INTEGER, ")
                .append("idFeedback")
                .append(" INTEGER)")
                .toString();
    }

    public static String getCreateUserHasAddressTableStatement() {
        return new StringBuilder()
                .append("CREATE TABLE ")
                .append(USER_HAS_ADDRESS_TABLE)
                .append(" (")
                .append(ID_USER_COLUMN)
                .append(" INTEGER, ")
                .append("idAddress")
                .append(" INTEGER)")
                .toString();
    }

    /**
     * Orders users oldest lastUpdate first by comparing the Date values that app.parseDate returns
     * for both strings. Equal dates compare as 0.
     */
    @Override
    public int compareTo(User another) {
        int comparison = app.parseDate(getLastUpdate()).compareTo(
                app.parseDate(another.getLastUpdate()));
        return comparison;
    }

    /**
     * Joins the first name and surname with one space; a null part appears as the text null.
     */
    public String getFullName() {
        StringBuilder builder = new StringBuilder();
        builder.append(firstname);
        builder.append(" ");
        builder.append(surname);
        return builder.toString();
    }
}
