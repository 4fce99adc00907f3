/*
 * Stores a response type id and its name in the InputResponseType table. insertOrUpdate writes the
 * row through the app's writable database with replace-on-conflict. getName loads the name lazily
 * through findName when none was set and caches it in the instance. The lookup query is built once
 * and kept in a static field.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import za.co.zalrenor.main.App;

public class InputResponseType
  {

    private static final String INPUT_RESPONSE_TYPE_TABLE = "InputResponseType";

    private static final String ID_INPUT_RESPONSE_TYPE_COLUMN = "idInputResponseType";

    private static final String NAME_COLUMN = "name";

    /**
     * Cached SELECT text built on first use by getQuery.
     */
    private static transient String query = null;

    private int idInputResponseType = 0;

    private String name = null;

    protected transient App app = App.getInstance();

    public int getIdInputResponseType()
      {
        return idInputResponseType;
      }

    public void setIdInputResponseType(int idInputResponseType)
      {
        this.idInputResponseType = idInputResponseType;
      }

    public String getName()
      {
        // An empty string from a missed lookup is non-null and stays cached, so later calls do not
        // query again.
        if ( name == null )
          {
            name = findName(idInputResponseType);
          }

        return this.name;
      }

    public void setName(String name)
      {
        this.name = name;
      }

    public void insertOrUpdate()
      {
        app.writableDb.insertWithOnConflict(INPUT_RESPONSE_TYPE_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
      }

    private ContentValues getContentValues()
      {
        ContentValues cv = new ContentValues();

        cv.put(ID_INPUT_RESPONSE_TYPE_COLUMN, idInputResponseType);
        // A null name is left out of the insert; because REPLACE deletes the old row first, the
        // new row's name takes the column default rather than the previous value.
        if ( name != null )
          {
            cv.put(NAME_COLUMN, name);
          }

        return cv;
      }

    public static String findName(int idInputResponseType)
      {
        String[] selectionArgs = new String[] {
            String.valueOf(idInputResponseType)
        };

        Cursor cursor = App.getInstance().writableDb.rawQuery(getQuery(), selectionArgs);

        // Reads only the first matching row and returns "" when no row has this id.
        String result = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(NAME_COLUMN)) : "";

        cursor.close();
        return result;
      }

    private static String getQuery()
      {
        if ( query == null )
          {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ").append(INPUT_RESPONSE_TYPE_TABLE);
            sb.append(" WHERE ");
            // Produces "SELECT * FROM InputResponseType WHERE idInputResponseType=?".
            sb.append(ID_INPUT_RESPONSE_TYPE_COLUMN).append("=?");

            query = sb.toString();
          }

        return query;
      }

  }
