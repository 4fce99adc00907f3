package za.co.zalrenor.tasks2;

import a.a.a.a.k.m;
import a.a.a.a.y;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a server notification with the given stored procedure and notification data.
 */
public class NotificationTask extends UserUpdateTask {

    public String jsonData = null;
    public String storedProc = null;
    public String notificationData = null;

    /**
     * Requires a current user. Replaces the parent's request: the caller-set fields go unchanged,
     * and null fields are passed as null values.
     */
    @Override
    protected void doInBackground() {
        final String currentUserId = String.valueOf(app.appData.getCurrentUser().getIdUser());
        final List<y> nameValuePairs = new ArrayList<y>();
        nameValuePairs.add(new m("PROCESS_ID", "2131"));
        nameValuePairs.add(new m("JSON", this.jsonData));
        nameValuePairs.add(new m("NOTIFICATION_STORED_PROC", this.storedProc));
        nameValuePairs.add(new m("NOTIFICATION_DATA", this.notificationData));
        nameValuePairs.add(new m("SESSION_ID", app.appData.getCurrentUser().getSessionId()));
        nameValuePairs.add(new m("USER_ID", currentUserId));
        this.sendRequest(nameValuePairs);
    }
}
