/*
 * Maps rows of the InputResponse SQLite table to objects and back. insertOrUpdate2 builds
 * ContentValues and replaces any row with the same primary key. findByIdOrder2 reads all rows for
 * one order through a cached parameterised SELECT and turns each cursor row into an instance. The
 * request id lives in two places, a raw Integer read from the database and an attached
 * InputRequest object; getIdInputRequest and getContentValues each decide which one to use. The
 * CREATE statement uses the same column names as the read and write paths.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import za.co.zalrenor.main.App;

public class InputResponse
  {

    private static final String INPUT_RESPONSE_TABLE = "InputResponse";

    private static final String ID_INPUT_RESPONSE_COLUMN = "idInputResponse";

    private static final String RESPONSE_COLUMN = "response";

    private static final String ID_INPUT_REQUEST_COLUMN = "idInputRequest";

    private static final String LABEL_COLUMN = "label";

    /**
     * Built on the first call to getFindByIdOrderQuery and reused afterwards; being static, it is
     * shared by every instance.
     */
    private static transient String findByIdOrderQuery = null;

    private int idInputResponse = 0;

    /**
     * Nullable, so a row read from the database can carry its request id without an attached
     * InputRequest; getContentValues decides which source wins.
     */
    private Integer idInputRequest = null;

    private Integer idOrder = null;

    private String label = null;

    private String response = null;

    private InputRequest inputRequest = null;

    /**
     * Taken from the App singleton when each instance is constructed; insertOrUpdate2 writes
     * through its database handle.
     */
    private transient App app = App.getInstance();

    public int getIdInputResponse()
      {
        return idInputResponse;
      }

    public void setIdInputResponse(int idInputResponse)
      {
        this.idInputResponse = idInputResponse;
      }

    public String getResponse()
      {
        return response;
      }

    public void setResponse(String response)
      {
        this.response = response;
      }

    public void setIdInputRequest(Integer idInputRequest)
      {
        this.idInputRequest = idInputRequest;
      }

    public void setLabel(String label)
      {
        this.label = label;
      }

    public void setIdOrder(Integer idOrder)
      {
        this.idOrder = idOrder;
      }

    public InputRequest getInputRequest()
      {
        return inputRequest;
      }

    public void setInputRequest(InputRequest inputRequest)
      {
        this.inputRequest = inputRequest;
      }

    /**
     * Reads the id from the attached InputRequest. When no request is attached, one is created
     * and kept, carrying the idInputRequest field (as read from the database), or 0.
     */
    public int getIdInputRequest()
      {
        if ( inputRequest == null )
          {
            inputRequest = new InputRequest();
            inputRequest.setIdInputRequest(idInputRequest == null ? 0 : idInputRequest);
          }

        return inputRequest.getIdInputRequest();
      }

    public void insertOrUpdate2()
      {
        // CONFLICT_REPLACE removes any existing row with the same idInputResponse before
        // inserting, so saving an object a second time overwrites its row instead of failing.
        app.readableDb.insertWithOnConflict(INPUT_RESPONSE_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
      }

    public static ArrayList<InputResponse> findByIdOrder2(int idOrder)
      {
        ArrayList<InputResponse> list = new ArrayList<InputResponse>();

        String[] selectionArgs = new String[] {
            String.valueOf(idOrder)
        };

        // The order id is bound as a string argument to the single ? placeholder.
        Cursor cursor = App.getInstance().readableDb.rawQuery(getFindByIdOrderQuery(), selectionArgs);

        // Yields an empty list when no row has this idOrder.
        while ( cursor.moveToNext() )
          {
            list.add(createInputResponseWithCursor(cursor));
          }

        cursor.close();

        return list;
      }

    private static InputResponse createInputResponseWithCursor(Cursor cursor)
      {
        InputResponse inputResponse = new InputResponse();

        // Each column is read as a string and then parsed; a NULL in idInputResponse,
        // idInputRequest or idOrder reaches Integer.parseInt as null and throws
        // NumberFormatException.
        inputResponse.setIdInputResponse(Integer.parseInt(cursor.getString(cursor.getColumnIndex(ID_INPUT_RESPONSE_COLUMN))));
        inputResponse.setResponse(cursor.getString(cursor.getColumnIndex(RESPONSE_COLUMN)));
        inputResponse.setIdInputRequest(Integer.parseInt(cursor.getString(cursor.getColumnIndex(ID_INPUT_REQUEST_COLUMN))));
        inputResponse.setLabel(cursor.getString(cursor.getColumnIndex(LABEL_COLUMN)));
        inputResponse.setIdOrder(Integer.parseInt(cursor.getString(cursor.getColumnIndex("idOrder"))));

        return inputResponse;
      }

    private ContentValues getContentValues()
      {
        ContentValues cv = new ContentValues();

        cv.put(ID_INPUT_RESPONSE_COLUMN, idInputResponse);
        cv.put(RESPONSE_COLUMN, response);
        // The raw idInputRequest is preferred. The attached request's id is used only when the raw
        // value is null and a request exists. For example, a null raw id with an attached request
        // id of 7 stores 7. When both are null, the column is written as NULL.
        cv.put(ID_INPUT_REQUEST_COLUMN, idInputRequest != null || inputRequest == null ? idInputRequest : Integer.valueOf(inputRequest.getIdInputRequest()));
        cv.put(LABEL_COLUMN, label);
        // idOrder has no constant and is spelled literally here, in the row reader, in the query
        // and in the CREATE statement, so renaming it means changing all four.
        cv.put("idOrder", idOrder);

        return cv;
      }

    private static String getFindByIdOrderQuery()
      {
        if ( findByIdOrderQuery == null )
          {
            StringBuilder sb = new StringBuilder();
            // Produces "SELECT * FROM InputResponse WHERE idOrder = ?".
            sb.append("SELECT * FROM ").append(INPUT_RESPONSE_TABLE).append(" WHERE ").append("idOrder").append(" = ?");
            findByIdOrderQuery = sb.toString();
          }

        return findByIdOrderQuery;
      }

    public static String getCreateInputResponseTableStatement()
      {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(INPUT_RESPONSE_TABLE).append(" (");
        sb.append(ID_INPUT_RESPONSE_COLUMN).append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
        sb.append(RESPONSE_COLUMN).append(" TEXT, ");
        sb.append(ID_INPUT_REQUEST_COLUMN).append(" INTEGER, ");
        sb.append(LABEL_COLUMN).append(" TEXT, ");
        sb.append("idOrder").append(" INTEGER)");

        return sb.toString();
      }

  }
