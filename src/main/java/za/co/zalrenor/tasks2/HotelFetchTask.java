/*
 * Downloads hotel records from a fixed timestamp onwards, parses them in two Gson steps and writes
 * them to the local database in one transaction before replacing the in-memory hotel list in
 * app.model. doInBackground does all the work: the response is first parsed into a JsonNodeHolder,
 * then its jsonNode is parsed as a list of Hotel. A failure in either parse logs the
 * Base64-encoded payload to the backend and stops without touching the database or the model.
 * showResult is false, so ServerTask.onPostExecute does nothing with the result.
 */
package za.co.zalrenor.tasks2;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;

import android.util.Base64;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import za.co.zalrenor.main.Logger;
import za.co.zalrenor.model.Hotel;
import android.util.Log;

/**
 * Fetches a list of hotels from the server and stores them in the local database.
 */
public class HotelFetchTask extends ServerTask {

    private static int batchSize = 1000;

    /**
     * Filled by the second parse; null means parsing failed or has not run yet.
     */
    private ArrayList<Hotel> hotels = null;

    private String lastSync = null;

    public HotelFetchTask() {
        // No loading dialog handling, listener call or connection alert follows execution; callers
        // see the effect only through the database and app.model.hotels.
        this.showResult = false;
        // 120000 ms is two minutes, applied to both the connect and read timeouts, twice the
        // ServerTask default.
        this.timeout = 120000;
    }

    @Override
    protected void doInBackground() {
        final String syncTime = this.getLastSync();
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("PROCESS_ID", "2085"));
        nameValuePairs.add(new BasicNameValuePair("STORED_PROC", "getJsonHotelsByTimestamp"));
        nameValuePairs.add(new BasicNameValuePair("PERSISTENCE_UNIT", "AppetiteReplicaPU"));
        // The ID parameter carries the timestamp string from getLastSync, not a numeric id.
        nameValuePairs.add(new BasicNameValuePair("ID", syncTime));
        // sendRequest already stores the response in result, so this assigns the same value: null
        // after an I/O failure or a detected server error page.
        result = this.sendRequest(nameValuePairs);
        if (result != null) {
            Logger.logDebugWithTag("FetchHotelsTask", "execute", "Receiving result: " + result);

            JsonNodeHolder jsonNodeHolder;
            try {
                jsonNodeHolder = app.gson.fromJson(result, JsonNodeHolder.class);
            } catch (final Exception e) {
                try {
                    // The raw body is Base64-encoded so quotes and line breaks survive inside the
                    // log message; a failure while logging is only printed, so it does not hide
                    // the parse error.
                    final String encodedString = Base64.encodeToString(result.getBytes("UTF-8"), 0);
                    app.backend.logErrorWithStackTrace("FetchHotelsTask", "execute", "ERROR",
                            "Error parsing resultString: " + encodedString, Log.getStackTraceString(e));
                } catch (final Exception el) {
                    el.printStackTrace();
                }
                Logger.logDebug(result);
                e.printStackTrace();
                jsonNodeHolder = null;
            }
            if (jsonNodeHolder != null) {
                try {
                    final TypeToken<ArrayList<Hotel>> collectionType = new TypeToken<ArrayList<Hotel>>() {
                    };
                    final Type listType = collectionType.getType();
                    // The TypeToken keeps the generic ArrayList<Hotel> type that erasure would
                    // lose, so Gson builds Hotel objects rather than maps.
                    this.hotels = app.gson.fromJson(jsonNodeHolder.jsonNode, listType);
                } catch (final Exception e) {
                    try {
                        final String encodedString = Base64.encodeToString(jsonNodeHolder.jsonNode.toString()
                                .getBytes("UTF-8"), 0);
                        app.backend.logErrorWithStackTrace("FetchHotelsTask", "execute", "ERROR",
                                "Error parsing result.json: " + encodedString, Log.getStackTraceString(e));
                    } catch (final Exception el) {
                        el.printStackTrace();
                    }
                    Logger.logDebug(result);
                    e.printStackTrace();
                    this.hotels = null;
                }
                if (this.hotels != null) {
                    final StringBuilder notes = new StringBuilder();
                    try {
                        // All inserts share one transaction. It is marked successful only when
                        // there is at least one hotel and no exception, so in those other cases
                        // endTransaction rolls the writes back. The in-memory list is replaced
                        // only after every insert has run without an exception.
                        app.writableDb.beginTransaction();
                        try {
                            Logger.logDebugWithTag("FetchHotelsTask", "execute", "Number of hotels: "
                                    + this.hotels.size());
                            final int size = this.hotels.size();
                            if (size > 0) {
                                for (int i = 0; i < size; i++) {
                                    final Hotel hotel = this.hotels.get(i);
                                    // Each hotel writes itself; an exception here ends the loop
                                    // before setTransactionSuccessful, so the finally block rolls
                                    // back every earlier insert.
                                    hotel.insertOrUpdate2();
                                }
                                app.writableDb.setTransactionSuccessful();
                            }
                        } catch (final Exception e) {
                            e.printStackTrace();
                            // Rethrown so the outer catch sends a FATAL report that includes the
                            // response body.
                            throw new RuntimeException(e);
                        } finally {
                            app.writableDb.endTransaction();
                        }
                        // With zero hotels nothing was committed, yet this still clears
                        // app.model.hotels and adds nothing back.
                        app.model.hotels.clear();
                        app.model.hotels.addAll(this.hotels);
                        Logger.logDebugWithTag("FetchHotelsTask", "execute", "Done");
                        // "Done" is appended only when no insert threw.
                        notes.append("Done");
                    } catch (final Exception e) {
                        try {
                            notes.append("\\n\\n*resultString:* ").append(
                                    Base64.encodeToString(result.getBytes("UTF-8"), 0));
                            app.backend.logErrorWithStackTrace("FetchHotelsTask", "execute", "FATAL", e.toString()
                                    + "\\n\\n" + notes.toString(), Log.getStackTraceString(e));
                        } catch (final Exception el) {
                            el.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public String getLastSync() {
        // fixed timestamp from which hotels are fetched
        return "2013-01-01 20:00:00";
    }

}
