/*
 * Calls a server stored procedure with three caller-supplied ids plus the current user id, packed
 * into one comma-separated PROC_ARGS string by buildArgs. It overrides the doInBackground it
 * inherits from UserUpdateTask, so none of the user-record JSON is sent. The constructor sets
 * silent, so a failure raises no connection alert and canRetry is false.
 */
package za.co.zalrenor.tasks2;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls the driverCheckInOut stored procedure on the server with the given ids. Runs silently.
 */
public class CheckInOutTask extends UserUpdateTask {

    /**
     * Set all three before execution; an unset id is sent as 0, the default for int fields.
     */
    public int firstId;
    public int secondId;
    public int thirdId;

    public CheckInOutTask() {
        super();
        this.silent = true;
    }

    @Override
    protected void doInBackground() {
        final String currentUserId = String.valueOf(app.model.getCurrentUser().getIdUser());
        final String params = this.buildArgs(currentUserId);
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("PROCESS_ID", "2030"));
        nameValuePairs.add(new BasicNameValuePair("STORED_PROC", "driverCheckInOut"));
        nameValuePairs.add(new BasicNameValuePair("PROC_ARGS", params));
        nameValuePairs.add(new BasicNameValuePair("SESSION_ID", app.model.getCurrentUser().getSessionId()));
        nameValuePairs.add(new BasicNameValuePair("USER_ID", currentUserId));
        this.sendRequest(nameValuePairs);
    }

    // IDs and user id as comma separated stored procedure arguments
    private String buildArgs(final String currentUserId) {
        // Ids 4, 7 and 0 with user 12 give "4,7,0,12"; the current user id is always the last
        // argument.
        final StringBuilder params = new StringBuilder();
        params.append(this.firstId);
        params.append(",");
        params.append(this.secondId);
        params.append(",");
        params.append(this.thirdId);
        params.append(",");
        params.append(currentUserId);
        return params.toString();
    }

}
