/*
 * Sends a User record as hand-built JSON, with a fixed action, object type and notification
 * procedure, plus the current session id and user id. doInBackground builds the JSON from the
 * three public fields and passes it to buildParams, which wraps it with the fixed parameters
 * before the post. Subclasses may override doInBackground to send other parameters entirely.
 */
package za.co.zalrenor.tasks2;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a user insert or update to the server.
 */
public class UserUpdateTask extends ServerTask {

    public String firstName = null;
    public String surname = null;
    public String mobile = null;

    /**
     * Defaults to insert; it is protected so a subclass can send another ACTION value.
     */
    protected String action = "insert";

    @Override
    protected void doInBackground() {
        final String json = this.buildJson();
        final List<NameValuePair> nameValuePairs = this.buildParams(json);
        this.sendRequest(nameValuePairs);
    }

    /**
     * firstName Ann, surname O"Neil and mobile 082 give
     * {"firstname":"Ann","surname":"O\"Neil","mobile":"082"}.
     */
    protected String buildJson() {
        final StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("\"firstname\"");
        json.append(":\"");
        json.append(escapeJson(this.firstName));
        json.append("\",");

        json.append("\"surname\"");
        json.append(":\"");
        json.append(escapeJson(this.surname));
        json.append("\",");

        json.append("\"mobile\"");
        json.append(":\"");
        json.append(escapeJson(this.mobile));
        json.append("\"");
        json.append("}");
        return json.toString();
    }

    // escapes backslashes and quotes so a value cannot break out of its JSON string
    private static String escapeJson(final String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first; escaping quotes first would double the backslashes added
        // for them.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private List<NameValuePair> buildParams(final String json) {
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("PROCESS_ID", "3c491ff2-7755-4a0a-ac29-e8bcbd945cd1"));
        nameValuePairs.add(new BasicNameValuePair("ACTION", this.action));
        nameValuePairs.add(new BasicNameValuePair("OBJ_TYPE", "User"));
        nameValuePairs.add(new BasicNameValuePair("NOTIFICATION_STORED_PROC", "getCallCenterUserNotifications"));
        nameValuePairs.add(new BasicNameValuePair("NOTIFICATION_DATA", "updateUsers"));
        nameValuePairs.add(new BasicNameValuePair("JSON", json));
        nameValuePairs.add(new BasicNameValuePair("SESSION_ID", app.model.getCurrentUser().getSessionId()));
        nameValuePairs.add(new BasicNameValuePair("USER_ID", app.model.getCurrentUserId()));
        return nameValuePairs;
    }

}
