package za.co.zalrenor.tasks2;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import za.co.zalrenor.model.User;

public class LogActivityTask extends ServerTask {

    public String activityTypeId = null;

    /**
     * Fire-and-forget: no retry, and nothing is shown to the user.
     */
    public LogActivityTask(String activityTypeId) {
        super();
        allowRetry = false;
        silent = true;
        this.activityTypeId = activityTypeId;
    }

    @Override
    protected void doInBackground() {
        User currentUser = AppContext.store.getCurrentUser();
        String userId = AppContext.getUserId();

        // No request is sent without a user id.
        if (userId != null) {
            Location location = AppContext.getLastLocation();

            List<a.a.a.a.y> parameters = new ArrayList<>();
            parameters.add(new a.a.a.a.k.m("PROCESS_ID", "6191c82e-3527-4335-b31d-55c6587c6f74"));
            parameters.add(new a.a.a.a.k.m("USER_AGENT", TaskManager.logTag));
            parameters.add(new a.a.a.a.k.m("LATITUDE", String.valueOf(location.getLatitude())));
            parameters.add(new a.a.a.a.k.m("LONGITUDE", String.valueOf(location.getLongitude())));
            parameters.add(new a.a.a.a.k.m("ACTIVITY_TYPE_ID", activityTypeId));
            // SESSION_ID is added only when a current user exists, and RESTAURANT_ID only when a
            // restaurant is selected.
            if (currentUser != null){
                parameters.add(new a.a.a.a.k.m("SESSION_ID", currentUser.getSessionId()));
            }
            parameters.add(new a.a.a.a.k.m("USER_ID", userId));

            if (AppContext.store.selectedRestaurant != null) {
                parameters.add(new a.a.a.a.k.m("RESTAURANT_ID", String.valueOf(AppContext.store.selectedRestaurant.getIdRestaurant())));
            }
            sendRequest(parameters);
        }
    }
}
