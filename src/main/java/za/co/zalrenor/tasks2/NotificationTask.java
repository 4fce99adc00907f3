/*
 * Posts caller-supplied JSON together with a notification stored procedure name and a data value,
 * adding the session id and user id. It overrides UserUpdateTask.doInBackground, so the inherited
 * name fields, action and buildJson go unused. The three public fields stand in for the fixed
 * notification values that UserUpdateTask sends.
 */
package za.co.zalrenor.tasks2;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a server notification with the given stored procedure and notification data.
 */
public class NotificationTask extends UserUpdateTask {

    /**
     * All three default to null and are meant to be set before the task runs.
     */
    public String jsonData = null;
    public String storedProc = null;
    public String notificationData = null;

    @Override
    protected void doInBackground() {
        final String currentUserId = String.valueOf(app.model.getCurrentUser().getIdUser());
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("PROCESS_ID", "2131"));
        nameValuePairs.add(new BasicNameValuePair("JSON", this.jsonData));
        nameValuePairs.add(new BasicNameValuePair("NOTIFICATION_STORED_PROC", this.storedProc));
        nameValuePairs.add(new BasicNameValuePair("NOTIFICATION_DATA", this.notificationData));
        nameValuePairs.add(new BasicNameValuePair("SESSION_ID", app.model.getCurrentUser().getSessionId()));
        nameValuePairs.add(new BasicNameValuePair("USER_ID", currentUserId));
        this.sendRequest(nameValuePairs);
    }
}
