package za.co.zalrenor.tasks2;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the managed user's id and the address id as stored procedure arguments.
 */
public class LinkedUserTask extends ServerTask {

    public String addressId;

    @Override
    protected void doInBackground() {
        final String currentUserId = String.valueOf(app.model.getCurrentUser().getIdUser());
        // The first argument is the user held by userManager. The current user is sent separately
        // as USER_ID. Ids 5 and "9" give "5,9", and a null addressId gives "5,null".
        final String params = this.joinArgs(String.valueOf(app.dataLoader.getUser().getIdUser()), this.addressId);
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("PROCESS_ID", "2038"));
        nameValuePairs.add(new BasicNameValuePair("PROC_ARGS", params));
        nameValuePairs.add(new BasicNameValuePair("SESSION_ID", app.model.getCurrentUser().getSessionId()));
        nameValuePairs.add(new BasicNameValuePair("USER_ID", currentUserId));
        this.sendRequest(nameValuePairs);
    }

    // IDs as comma separated stored procedure arguments
    private String joinArgs(final String firstId, final String secondId) {
        final StringBuilder params = new StringBuilder();
        params.append(firstId);
        params.append(",");
        params.append(secondId);
        return params.toString();
    }

}
