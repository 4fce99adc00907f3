/*
 * Performs an incremental restaurant sync. It sends the user id, last known location and last sync
 * time, receives lists of new, updated and deleted restaurants, and applies them to the in-memory
 * lists and the database. The response is parsed in two stages, first into JsonNodeHolder and then
 * its jsonNode into RestaurantSyncResult; a failure at either stage is reported to the backend
 * with the payload Base64-encoded and ends the task. All database writes run in one transaction
 * while the allRestaurants lock is held, after which distances are recomputed and both lists
 * re-sorted. onPostExecute reloads the restaurant list and, for a signed-in user, runs an update
 * check.
 */
package za.co.zalrenor.tasks2;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import za.co.zalrenor.fragment.CheckoutFragment;
import za.co.zalrenor.fragment.RestaurantFragment;
import za.co.zalrenor.main.Logger;
import za.co.zalrenor.model.Restaurant;
import android.util.Log;
import com.google.gson.annotations.SerializedName;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FetchRestaurantsTask extends ServerTask {

    public String pendingSyncToken = null;
    /**
     * Set by createProcArgs to the exact sync time sent with this request.
     */
    private String lastSyncTime = null;
    private CheckoutFragment locationHelper = null;
    private RestaurantFragment cachedPreferences = null;
    private boolean restaurantsLoaded = false;

    public FetchRestaurantsTask() {
        showResult = false;
        timeout = 120 * 1000;
    }

    @Override
    protected void doInBackground() {
        String procArgs = createProcArgs();

        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("PROCESS_ID", "4a172ddc-d7fd-4bcb-94af-36b18396b2e8"));
        parameters.add(new BasicNameValuePair("PROC_ARGS", procArgs));
        sendRequest(parameters);

        if (result != null) {
            Logger.logDebugWithTag("FetchRestaurantsTask", "execute", "Receiving result: " + result);

            JsonNodeHolder resultHolder = null;
            try {
                // First stage: the raw response must parse as a JsonNodeHolder; if it does not,
                // resultHolder stays null and the task ends at the syncResult check below.
                resultHolder = app.gson.fromJson(result, JsonNodeHolder.class);
            } catch (Exception e) {
                try {
                    // The payload is reported as Base64 of its UTF-8 bytes; a failure while
                    // reporting is only printed, so it cannot replace the original parse error.
                    String encodedResultString = Base64.encodeToString(result.getBytes("UTF-8"), Base64.DEFAULT);
                    app.backend.logErrorWithStackTrace("FetchRestaurantsTask", "execute", "ERROR", "Error parsing resultString: " + encodedResultString, Log.getStackTraceString(e));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                Logger.logDebug(result);
                e.printStackTrace();
            }

            RestaurantSyncResult syncResult = null;
            if (resultHolder != null) {
                try {
                    // Second stage: the jsonNode part is mapped onto the three restaurant lists.
                    syncResult = app.gson.fromJson(resultHolder.jsonNode, RestaurantSyncResult.class);
                } catch (Exception e) {
                    try {
                        String encodedNodeString = Base64.encodeToString(resultHolder.jsonNode.toString().getBytes("UTF-8"), Base64.DEFAULT);
                        app.backend.logErrorWithStackTrace("FetchRestaurantsTask", "execute", "ERROR", "Error parsing result.json: " + encodedNodeString, Log.getStackTraceString(e));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    Logger.logDebug(result);
                    e.printStackTrace();
                }
            }

            // Either parse failure ends the task here, before any database or list change.
            if (syncResult == null) return;

            // Collects one line per new, updated or deleted restaurant plus a final "Done"; it is
            // only sent if a later step throws, as part of the FATAL report.
            StringBuilder resultBuilder = new StringBuilder();

            try {
                // Holding the allRestaurants lock for the whole transaction means other code
                // synchronized on the same list never sees a half-applied sync.
                synchronized (app.model.allRestaurants) {
                    app.writableDb.beginTransaction();

                    try {
                        // If a key is missing from the response its list is null, the size call
                        // throws, and the catch below rethrows it so the transaction rolls back.
                        Logger.logDebugWithTag("FetchRestaurantsTask", "execute", "Number of new restaurants: " + syncResult.newRestaurants.size());
                        // New and updated lists both go through processRestaurant, which decides
                        // by id whether to update or insert, so an entry in the wrong list is
                        // still handled.
                        for (Restaurant restaurant : syncResult.newRestaurants) {
                            processRestaurant(restaurant, resultBuilder);
                        }

                        Logger.logDebugWithTag("FetchRestaurantsTask", "execute", "Number of updated restaurants: " + syncResult.updatedRestaurants.size());
                        for (Restaurant restaurant : syncResult.updatedRestaurants) {
                            processRestaurant(restaurant, resultBuilder);
                        }

                        Logger.logDebugWithTag("FetchRestaurantsTask", "execute", "Number of deleted restaurants: " + syncResult.deletedRestaurants.size());
                        for (Restaurant restaurant : syncResult.deletedRestaurants) {
                            Logger.logDebugWithTag("FetchRestaurantsTask", "execute", "Deleted: " + restaurant.getIdRestaurant());
                            resultBuilder.append("Deleted: ");
                            resultBuilder.append(restaurant.getIdRestaurant());
                            resultBuilder.append("\\n");

                            // In kiosk mode only restaurants passing isRestaurantLimited were
                            // added to allRestaurants, so only those are removed; the database row
                            // is deleted either way. The same test guards the add in
                            // addNewRestaurant.
                            if (!app.isKioskMode() || app.isRestaurantLimited(restaurant.getIdRestaurant())) {
                                app.model.allRestaurants.remove(restaurant);
                            }
                            restaurant.delete();
                        }

                        // The device's sync time is advanced only when a user id is present.
                        if (app.model.getCurrentUserId() != null) {
                            app.model.getDevice().updateLastSyncTime();
                        }

                        // The catch below rethrows the exception, so the distance and sort steps
                        // after this block run only when the transaction was marked successful.
                        app.writableDb.setTransactionSuccessful();


                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    } finally {
                        // endTransaction runs on both paths; if setTransactionSuccessful was not
                        // reached, every write since beginTransaction is rolled back.
                        app.writableDb.endTransaction();
                    }
                }

                Logger.logDebugWithTag("FetchRestaurantsTask", "execute", "Done");
                resultBuilder.append("Done");

                synchronized (app.model.allRestaurants) {
                    // A missing search location falls back to the last known device location
                    // before distances are computed.
                    if (app.model.currentSearchLocation == null) {
                        app.model.currentSearchLocation = app.getLastLocation();
                    }

                    // Distances are refreshed for every listed restaurant, not only changed ones,
                    // because the search location may just have been set.
                    for (Restaurant restaurant : app.model.allRestaurants) {
                        restaurant.updateDistance(app.model.currentSearchLocation);
                    }
                }
                app.model.sortAllRestaurants();
                app.model.sortCurrentRestaurants();

            } catch (Exception e) {
                try {
                    String encodedResultString = Base64.encodeToString(result.getBytes("UTF-8"), Base64.DEFAULT);
                    resultBuilder.append("\\n\\n*resultString:* ").append(encodedResultString);
                    app.backend.logErrorWithStackTrace("FetchRestaurantsTask", "execute", "FATAL", e.toString() + "\\n\\n" + resultBuilder.toString(), Log.getStackTraceString(e));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces each null collection on the incoming restaurant with an empty list. It then copies
     * the restaurant onto the entry with the same id and updates its row, or inserts it as new
     * when none matches. Last, it queues a progress image download when the incoming object has a
     * URL but no local path.
     */
    private void processRestaurant(Restaurant restaurant, StringBuilder resultBuilder) {
        if (restaurant.operatingHoursIsNull()) {
            restaurant.setOperatingHours(new ArrayList<>());
        }
        if (restaurant.isInputRequestsNull()) {
            restaurant.setInputRequests(new ArrayList<>());
        }
        if (restaurant.isTagsNull()) {
            restaurant.setTags(new ArrayList<>());
        }
        if (restaurant.isSpecialsNull()) {
            restaurant.setSpecials(new ArrayList<>());
        }
        if (restaurant.isDeliveryAddressesNull()) {
            restaurant.setDeliveryAddresses(new ArrayList<>());
        }
        if (restaurant.isDeliveryLimitationsNull()) {
            restaurant.setDeliveryLimitations(new ArrayList<>());
        }
        if (restaurant.isDeliveryOperatingHoursNull()) {
            restaurant.setDeliveryOperatingHours(new ArrayList<>());
        }

        //If this is a new restaurant or an update to an existing restaurant
        boolean isUpdated = false;
        // Matching is by id against allRestaurantsIncludingHidden rather than allRestaurants, and
        // stops at the first match.
        for (Restaurant r : app.model.allRestaurantsIncludingHidden) {
            if (r.getIdRestaurant() == restaurant.getIdRestaurant()) {
                // This runs before copy so that it compares r's current URL with the incoming one.
                clearChangedProgressImage(r, restaurant);
                r.copy(restaurant);
                updateRestaurant(r, resultBuilder);
                r.setDeliveryOperatingHours(null);
                r.resetOpeningHours();
                isUpdated = true;

                break;
            }
        }

        if (app.model.selectedRestaurant != null) {
            if (app.model.selectedRestaurant.getIdRestaurant() == restaurant.getIdRestaurant()) {
            }
        }

        //If this is a new restaurant
        if (!isUpdated) {
            addNewRestaurant(restaurant, resultBuilder);
        }

        //Download progress image
        if (restaurant.getProgressImageUrl() != null && restaurant.getProgressImageUrl().length() > 0 && restaurant.getProgressImagePath() == null) {
            Logger.logDebugWithTag("FetchRestaurantsTask", "processNewOrUpdatedRestaurant", "Initiating download of progressImage: " + restaurant.getProgressImageUrl());
            app.taskScheduler.downloadProgressImage(restaurant);
        }
    }

    /**
     * Logs and records a "New:" line, indexes and inserts the row, and adds it to allRestaurants
     * unless kiosk mode filters it out through isRestaurantLimited.
     */
    private void addNewRestaurant(Restaurant restaurant, StringBuilder resultBuilder) {
        Logger.logDebugWithTag("FetchRestaurantsTask", "addNewRestaurant", "New: " + restaurant.getName() + " (" + restaurant.getIdRestaurant() + ")");
        resultBuilder.append("New: ");
        resultBuilder.append(restaurant.getName());
        resultBuilder.append("(");
        resultBuilder.append(restaurant.getIdRestaurant());
        resultBuilder.append(")\\n");

        restaurant.index();
        restaurant.insert();

        if (!app.isKioskMode() || app.isRestaurantLimited(restaurant.getIdRestaurant())) {
            app.model.allRestaurants.add(restaurant);
        }
    }

    /**
     * Logs an "Updated:" line, indexes and updates the existing row, and leaves list membership as
     * it is.
     */
    private void updateRestaurant(Restaurant restaurant, StringBuilder resultBuilder) {
        Logger.logDebugWithTag("FetchRestaurantsTask", "updateRestaurant", "Updated: " + restaurant.getName() + " (" + restaurant.getIdRestaurant() + ")");
        resultBuilder.append("Updated: ");
        resultBuilder.append(restaurant.getName());
        resultBuilder.append("(");
        resultBuilder.append(restaurant.getIdRestaurant());
        resultBuilder.append(")\\n");

        restaurant.index();
        restaurant.update();
    }

    @Override
    protected void onPostExecute() {
        // Kiosk restrictions are applied before the reload is scheduled.
        if (app.isKioskMode()) {
            app.removeRestrictedRestaurants();
        }
        // The synced rows reach the list (and the cuisine tags) by reloading them, then the
        // user's favourites are applied to them.
        app.taskScheduler.runLoadRestaurantsTask();
        if (app.model.getCurrentUser() != null) {
            app.taskScheduler.runUpdateIfNeeded();
        }
    }

    /**
     * Builds five comma-separated values: user id, latitude, longitude, the literal text "null"
     * and the formatted sync time. A null user id also becomes "null" through concatenation.
     * Example: user "42" at latitude 1.5 and longitude 2.5 gives "42,1.5,2.5,null," followed by
     * the sync time.
     */
    private String createProcArgs() {
        lastSyncTime = formatLastSyncTime();
        String userId = app.model.getCurrentUserId();

        String procArgs = userId + "," + app.getLastLocation().getLatitude() + "," + app.getLastLocation().getLongitude() + "," + null + "," + lastSyncTime;
        Logger.logDebugWithTag("FetchRestaurantsTask", "createProcArgs", "lastSyncTime: " + lastSyncTime + ", userId: " + userId);

        return procArgs;
    }

    /**
     * Formats the device's stored sync time with app.formatUtc. When none is stored, a fixed
     * constant timestamp is sent instead, so a first sync asks for every change since that moment.
     */
    private String formatLastSyncTime() {
        Date date = app.model.getDevice().getLastSyncTime();
        if (date != null) {
            return app.formatUtc(date);
        }
        else {
            return "2013-03-15 20:00:00";
        }
    }

    /**
     * Keeps the local image path only when the incoming URL is non-null and equal to the current
     * one, and clears it otherwise. Example: "a.png" to "b.png" clears it; "a.png" to "a.png"
     * keeps it; a null URL always clears it.
     */
    private void clearChangedProgressImage(Restaurant currentRestaurant, Restaurant newRestaurant) {
        if (newRestaurant.getProgressImageUrl() == null) {
            currentRestaurant.setProgressImagePath(null);
        }
        else {
            if (!newRestaurant.getProgressImageUrl().equals(currentRestaurant.getProgressImageUrl())) {
                currentRestaurant.setProgressImagePath(null);
            }
        }
    }

    /**
     * Gson target whose three lists map from the JSON keys new, updated and deleted; a missing key
     * leaves its list null.
     */
    class RestaurantSyncResult {

        @SerializedName("new")
        public ArrayList<Restaurant> newRestaurants;

        @SerializedName("updated")
        public ArrayList<Restaurant> updatedRestaurants;

        @SerializedName("deleted")
        public ArrayList<Restaurant> deletedRestaurants;

    }
}
