/*
 * Represents a hotel with its name and a list of restaurants, mapped to the Hotel table and to the
 * Hotel_has_Restaurant link table in SQLite. persist replaces the whole Hotel table with this
 * single row inside a transaction. insertOrUpdate2 instead upserts this hotel's row and, when a
 * restaurant list is set, rewrites the hotel's link rows. find reads one hotel back by id without
 * its restaurants, and the static builders return the DDL for both tables. The app field used by
 * instance methods comes from BaseModel.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import za.co.zalrenor.main.App;

public class Hotel extends BaseModel {
    protected static final String ID_HOTEL_COLUMN = "idHotel";
    protected static final String HOTEL_HAS_RESTAURANT_TABLE = "Hotel_has_Restaurant";
    private static final String NAME_COLUMN = "name";
    private static final String HOTEL_TABLE = "Hotel";
    private int idHotel=0;
    private String name=null;
    /**
     * Null means not loaded. In that case hasRestaurant answers false and insertOrUpdate2 leaves
     * existing link rows alone, while an empty list clears them.
     */
    private ArrayList<Restaurant> restaurants=null;
    public int getIdHotel() {
        return idHotel;
    }

    public void setIdHotel(int idHotel) {
        this.idHotel = idHotel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Restaurant> getRestaurants() {
        return restaurants;
    }

    public void setRestaurants(ArrayList<Restaurant> restaurants) {
        this.restaurants = restaurants;
    }

    /**
     * Linear search by id over the loaded restaurants.
     */
    public boolean hasRestaurant(int idRestaurant){
        if (restaurants!=null){
            for(Restaurant restaurant:restaurants){
                if (restaurant.getIdRestaurant()==idRestaurant){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes every Hotel row before inserting, so afterwards the table holds only this hotel. The
     * transaction makes the delete and the insert land together; if an exception skips
     * setTransactionSuccessful, endTransaction in the finally block rolls both back. Link rows are
     * not touched.
     */
    @Override
    public void persist() {
        SQLiteDatabase db = app.writableDb;

        try {
            db.beginTransaction();
            db.delete(HOTEL_TABLE, null, null);

            ContentValues cv = new ContentValues();
            cv.put(NAME_COLUMN, name);
            cv.put(ID_HOTEL_COLUMN, idHotel);
            db.insert(HOTEL_TABLE, null, cv);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * CONFLICT_REPLACE swaps out any row with the same idHotel. The link rows are then rebuilt
     * from the current list.
     */
    public void insertOrUpdate2(){
        app.readableDb.insertWithOnConflict(HOTEL_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
        insertOrUpdateRestaurants2();
    }

    private void insertOrUpdateRestaurants2(){
        if (restaurants!=null){
            // Existing links for this hotel are removed first, so restaurants dropped from the
            // list do not linger. Each listed restaurant then gets one new row, and one listed
            // twice gets two rows.
            app.readableDb.delete(HOTEL_HAS_RESTAURANT_TABLE, getWhereClause(), null);
            for(Restaurant restaurant:restaurants){
                app.readableDb.insert(HOTEL_HAS_RESTAURANT_TABLE, null, getRestaurantLinkContentValues(restaurant));
            }
        }
    }

    private ContentValues getRestaurantLinkContentValues(Restaurant restaurant){
        ContentValues values = new ContentValues();
        values.put(ID_HOTEL_COLUMN, idHotel);
        values.put("idRestaurant", restaurant.getIdRestaurant());
        return values;
    }

    /**
     * Example: idHotel 7 gives "idHotel=7", which limits the delete to this hotel's links.
     */
    private String getWhereClause(){
        return ID_HOTEL_COLUMN+"="+idHotel;
    }

    private ContentValues getContentValues(){
        ContentValues values = new ContentValues();
        values.put(ID_HOTEL_COLUMN, idHotel);
        values.put(NAME_COLUMN, name);
        return values;
    }

    /**
     * Returns a Hotel even when no row matches, with id 0 and name null, so callers must check the
     * id. The restaurants list is not loaded. The cursor is closed before returning.
     */
    public static Hotel find(int idHotel) {
        Hotel hotel=new Hotel();
        SQLiteDatabase db = App.getInstance().writableDb;
        Cursor c = db.rawQuery("SELECT * FROM " + HOTEL_TABLE + " WHERE " + ID_HOTEL_COLUMN+"="+ idHotel, null);
        if (c.moveToFirst()) {
            hotel.setIdHotel(Integer.parseInt(c.getString(c.getColumnIndex(ID_HOTEL_COLUMN))));
            hotel.setName(c.getString(c.getColumnIndex(NAME_COLUMN)));
        }
        c.close();
        return hotel;
    }
    public static String getCreateHotelTableStatement() {
        StringBuilder sb=new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(HOTEL_TABLE);
        sb.append(" (");
        sb.append(ID_HOTEL_COLUMN);
        sb.append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
        sb.append(NAME_COLUMN);
        sb.append(" TEXT)");
        return sb.toString();
    }

    /**
     * Example output: CREATE TABLE Hotel_has_Restaurant (idHotel INTEGER, idRestaurant INTEGER,
     * FOREIGN KEY(idHotel) REFERENCES Hotel(idHotel), FOREIGN KEY(idRestaurant) REFERENCES
     * Restaurant(idRestaurant)).
     */
    public static String getCreateHotelHasRestaurantTableStatement() {
        StringBuilder sb=new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(HOTEL_HAS_RESTAURANT_TABLE);
        sb.append(" (");
        sb.append(ID_HOTEL_COLUMN);
        sb.append(" INTEGER, ");
        sb.append("idRestaurant");
        sb.append(" INTEGER, FOREIGN KEY(");
        sb.append(ID_HOTEL_COLUMN);
        sb.append(") REFERENCES ");
        sb.append(HOTEL_TABLE);
        sb.append("(");
        sb.append(ID_HOTEL_COLUMN);
        sb.append("), FOREIGN KEY(");
        sb.append("idRestaurant");
        sb.append(") REFERENCES ");
        sb.append("Restaurant");
        sb.append("(");
        sb.append("idRestaurant");
        sb.append("))");
        return sb.toString();
    }
}
