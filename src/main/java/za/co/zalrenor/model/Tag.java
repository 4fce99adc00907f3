/*
 * Maps tags to rows of the local SQLite Tag table and back. Static helpers return the create
 * statement and build two select strings on first use, then cache them. The finders run those
 * selects on the app's database, turn each row into a Tag, and close the cursor. An instance is
 * written with replace-on-conflict, so a tag whose idTag already exists overwrites that row. The
 * type id can sit in the plain idTagType field or in a TagType object, and getContentValues merges
 * both. The cuisine finder also adds a selected placeholder tag at the front and stores it on the
 * app model.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.main.App;

public class Tag {

    public static final int ACCEPT_PAYMENT = 16;
    public static final int FOR_DELIVERY = 15;
    public static final int KOSHER = 3;
    public static final int HALAAL = 2;
    public static final int HAS_PRINTER = 92;
    public static final int HAS_MENU = 91;
    public static final int CLOSED_ON_PUBLIC_HOLIDAYS = 84;
    public static final int HIDE_DELIVERY_SECTION = 80;
    public static final int FORCE_DELIVERY = 79;
    public static final int FORCE_CARD_PAYMENT = 78;

    private static final String TAG_TABLE = "Tag";

    public static final String ID_TAG_COLUMN = "idTag";
    // ID of SQLite record.
    private int idTag = 0;
    private String name = null;
    private static final String NAME_COLUMN = "name";
    /**
     * The type id can be held in two places: the int setter fills both this object and idTagType,
     * while the Integer setter fills only idTagType. getContentValues reads both.
     */
    private TagType tagType = null;
    private Integer idTagType = null;
    private static final String ID_TAG_TYPE_COLUMN = "idTagType";
    private static final String TAG_TYPE_COLUMN = "tagType";
    /**
     * This UI selection flag is transient, so any serializer that honours the modifier skips it.
     */
    private transient boolean selected = false;

    protected transient App app;

    /**
     * Every tag takes the app singleton, whose database handles the insert methods write through.
     */
    public Tag() {
        app = App.getInstance();
    }

    public Tag(String name) {
        this();
        this.name = name;
    }

    /**
     * Returns the DDL for the Tag table: an autoincrement integer key, name text and an integer
     * type id. It has no IF NOT EXISTS, so run it only when the table is absent.
     */
    public static String getCreateTagTableStatement() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ");
        builder.append(TAG_TABLE);
        builder.append(" (");

        builder.append(ID_TAG_COLUMN);
        builder.append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");

        builder.append(NAME_COLUMN);
        builder.append(" TEXT, ");

        builder.append(ID_TAG_TYPE_COLUMN);
        builder.append(" INTEGER)");

        return builder.toString();
    }

    /**
     * getFindByRestaurantQuery builds this on first use and reuses it for every later call.
     */
    private static transient String findByRestaurantQuery;

    public int getIdTag() {
        return idTag;
    }

    public void setIdTag(int idTag) {
        this.idTag = idTag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getIdTagType() {
        return idTagType;
    }

    /**
     * This boxed overload sets only the plain field, and passing null clears it. An int argument
     * picks the primitive overload below instead.
     */
    public void setIdTagType(Integer idTagType) {
        this.idTagType = idTagType;
    }

    /**
     * Also copies the id into a TagType, which is created on first use, so getContentValues sees
     * it through tagType as well. For example, setIdTagType(2) leaves idTagType as 2 and
     * tagType.getIdTagType() as 2.
     */
    public void setIdTagType(int idTagType) {
        this.idTagType = idTagType;
        if (tagType == null) {
            tagType = new TagType();
        }
        tagType.setIdTagType(idTagType);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * CONFLICT_REPLACE removes any row with the same idTag and inserts this one. The key is always
     * put, so an idTag of 0 is stored as 0 and not assigned by AUTOINCREMENT.
     */
    public void insertOrUpdate() {
        app.writableDb.insertWithOnConflict(TAG_TABLE, null, getContentValues(),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Does the same replace-on-conflict write, through the app's readableDb handle.
     */
    public void insertOrUpdate2() {
        app.readableDb.insertWithOnConflict(TAG_TABLE, null, getContentValues(),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    private ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put(ID_TAG_COLUMN, idTag);
        values.put(NAME_COLUMN, name);


        // Both columns hold the same type id, whichever field carries it.
        if (tagType != null) {
            values.put(TAG_TYPE_COLUMN, tagType.getIdTagType());
            values.put(ID_TAG_TYPE_COLUMN, tagType.getIdTagType());
        }
        // The plain field is put last, so it wins for idTagType when both are set, while tagType
        // keeps its own value. For example, tagType 2 with idTagType 5 gives tagType=2 and
        // idTagType=5. With neither set, both columns are left out.
        if (idTagType != null) {
            values.put(ID_TAG_TYPE_COLUMN, idTagType);
            if (tagType == null) {
                values.put(TAG_TYPE_COLUMN, idTagType);
            }
        }

        return values;
    }

    /**
     * getFindAllCuisineTagsQuery fills this on first use.
     */
    private static transient String findAllCuisineTagsQuery;

    /**
     * The first entry is a placeholder tag with idTag 0, named from the all_cuisines string
     * resource. It is marked selected and stored as model.selectedCuisineTag, and the matching
     * rows follow in cursor order. An empty table still gives that single entry.
     */
    public static ArrayList<Tag> findAllCuisineTags() {
        ArrayList<Tag> tags = new ArrayList<>();

        Cursor cursor = App.getInstance().writableDb.rawQuery(
                getFindAllCuisineTagsQuery(), null);

        Tag tag = new Tag(App.getInstance().getResources().getString(R.string.all_cuisines));

        tag.setSelected(true);
        App.getInstance().model.selectedCuisineTag = tag;
        tags.add(tag);

        while (cursor.moveToNext()) {
            tag = new Tag();
            // Values are read as strings and parsed, so a NULL column makes parseInt throw
            // NumberFormatException.
            tag.setIdTag(Integer
                    .parseInt(cursor.getString(cursor.getColumnIndex(ID_TAG_COLUMN))));
            tag.setName(cursor.getString(cursor.getColumnIndex(NAME_COLUMN)));
            // The int overload is chosen here, so each loaded tag carries a TagType as well as
            // idTagType.
            tag.setIdTagType(Integer.parseInt(cursor.getString(cursor
                    .getColumnIndex(TAG_TYPE_COLUMN))));
            tags.add(tag);
        }

        cursor.close();

        return tags;
    }

    /**
     * The restaurant id is bound as the single ? argument. A restaurant with no link rows gives an
     * empty list.
     */
    public static ArrayList<Tag> findAll(int idRestaurant) {
        Tag tag;
        ArrayList<Tag> tags = new ArrayList<>();

        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(idRestaurant);

        Cursor cursor = App.getInstance().writableDb.rawQuery(
                getFindByRestaurantQuery(), selectionArgs);

        while (cursor.moveToNext()) {
            tag = new Tag();
            tag.setIdTag(Integer
                    .parseInt(cursor.getString(cursor.getColumnIndex(ID_TAG_COLUMN))));
            tag.setName(cursor.getString(cursor.getColumnIndex(NAME_COLUMN)));
            tag.setIdTagType(Integer.parseInt(cursor.getString(cursor
                    .getColumnIndex(TAG_TYPE_COLUMN))));
            tags.add(tag);
        }
        cursor.close();

        return tags;
    }

    /**
     * Builds the text once and keeps it in a static field. If two threads race, both build
     * identical text.
     */
    private static String getFindAllCuisineTagsQuery() {
        if (findAllCuisineTagsQuery == null) {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ");
            query.append(TAG_TABLE);
            query.append(" WHERE ");
            query.append(TAG_TYPE_COLUMN);
            // Tag type 2 marks cuisine tags
            query.append("=2");
            findAllCuisineTagsQuery = query.toString();
        }
        return findAllCuisineTagsQuery;
    }

    /**
     * USING(idTag) merges the shared column, so SELECT * returns idTag once and the row parser can
     * read it by name. The restaurant id stays a ? placeholder, which findAll fills.
     */
    private static String getFindByRestaurantQuery() {
        if (findByRestaurantQuery == null) {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ");
            query.append("Restaurant_has_Tag");
            query.append(" JOIN ");
            query.append(TAG_TABLE);
            query.append(" USING(");
            query.append(ID_TAG_COLUMN);
            query.append(") WHERE ");
            query.append("idRestaurant");
            query.append("=?");
            findByRestaurantQuery = query.toString();
        }
        return findByRestaurantQuery;
    }

}
