/*
 * Opens the bundled appetite.db through SQLiteAssetHelper at version 251, with forced upgrade
 * enabled on the helper.
 */
package za.co.zalrenor.main;

import android.database.sqlite.SQLiteDatabase;

public class AppetiteDatabase extends com.readystatesoftware.sqliteasset.SQLiteAssetHelper
{

    public AppetiteDatabase()
    {
        super(App.getInstance(), "appetite.db", null, 251);


        setForcedUpgrade();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase()
    {
        return super.getWritableDatabase();

    }
}
