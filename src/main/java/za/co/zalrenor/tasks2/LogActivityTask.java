/*
 * Reports a user activity event with location, user agent, session and, when a restaurant is
 * selected, its id. Nothing is sent without a current user id. Retry is off and the task is
 * silent.
 */
package za.co.zalrenor.tasks2;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import za.co.zalrenor.model.User;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LogActivityTask extends ServerTask {

    /**
     * Sent as ACTIVITY_TYPE_ID; the constructor sets it.
     */
    public String activityTypeId = null;

    public LogActivityTask(String activityTypeId) {
        super();
        allowRetry = false;
        silent = true;
        this.activityTypeId = activityTypeId;
    }

    @Override
    protected void doInBackground() {
        User currentUser = app.model.getCurrentUser();
        String userId = app.model.getCurrentUserId();

        if (userId != null) {
            // The location is dereferenced directly, so getLastLocation must return a non-null
            // value here.
            Location location = app.getLastLocation();

            List<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("PROCESS_ID", "6191c82e-3527-4335-b31d-55c6587c6f74"));
            parameters.add(new BasicNameValuePair("USER_AGENT", TaskManager.userAgent));
            parameters.add(new BasicNameValuePair("LATITUDE", String.valueOf(location.getLatitude())));
            parameters.add(new BasicNameValuePair("LONGITUDE", String.valueOf(location.getLongitude())));
            parameters.add(new BasicNameValuePair("ACTIVITY_TYPE_ID", activityTypeId));
            // SESSION_ID is added only when a User object exists, while USER_ID is sent whenever
            // the id is non-null.
            if (currentUser != null){
                parameters.add(new BasicNameValuePair("SESSION_ID", currentUser.getSessionId()));
            }
            parameters.add(new BasicNameValuePair("USER_ID", userId));

            // RESTAURANT_ID is left out entirely when no restaurant is selected.
            if (app.model.selectedRestaurant != null) {
                parameters.add(new BasicNameValuePair("RESTAURANT_ID", String.valueOf(app.model.selectedRestaurant.getIdRestaurant())));
            }
            sendRequest(parameters);
        }
    }
}
