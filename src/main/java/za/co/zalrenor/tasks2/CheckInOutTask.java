package za.co.zalrenor.tasks2;

import a.a.a.a.k.m;
import a.a.a.a.y;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls the driverCheckInOut stored procedure on the server with the given ids. Runs silently.
 */
public class CheckInOutTask extends UserUpdateTask {

    public int firstId;
    public int secondId;
    public int thirdId;

    public CheckInOutTask() {
        super();
        // Silent tasks show no error alert, and canRetry() returns false for them.
        this.silent = true;
    }

    @Override
    protected void doInBackground() {
        final String currentUserId = String.valueOf(app.appData.getCurrentUser().getIdUser());
        final String params = this.buildArgs(currentUserId);
        final List<y> nameValuePairs = new ArrayList<y>();
        nameValuePairs.add(new m("PROCESS_ID", "2030"));
        nameValuePairs.add(new m("STORED_PROC", "driverCheckInOut"));
        nameValuePairs.add(new m("PROC_ARGS", params));
        nameValuePairs.add(new m("SESSION_ID", app.appData.getCurrentUser().getSessionId()));
        nameValuePairs.add(new m("USER_ID", currentUserId));
        this.sendRequest(nameValuePairs);
    }

    // IDs and user id as comma separated stored procedure arguments
    private String buildArgs(final String currentUserId) {
        // With ids 4, 7, 0 and user 12 this gives "4,7,0,12". Ids that are never set go as 0, the
        // int default.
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
