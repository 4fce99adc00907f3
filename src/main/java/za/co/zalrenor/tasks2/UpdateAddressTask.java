/*
 * Sends an edited address to the server as Gson JSON, naming the getCallCenterUserNotifications
 * procedure and updateUsers data in the same request. TaskManager.updateAddress fills address and
 * queues the task, and the constructor turns retries off.
 */
package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import za.co.zalrenor.main.Logger;
import za.co.zalrenor.model.Address;

public class UpdateAddressTask extends ServerTask {
    public Address address = null;

    public UpdateAddressTask() {
        this.allowRetry = false;
    }

    @Override
    protected void doInBackground() {
        String jsonString = this.buildAddressJson();

        List<NameValuePair> parms = new ArrayList<NameValuePair>();
        parms.add(new BasicNameValuePair("PROCESS_ID", "3c491ff2-7755-4a0a-ac29-e8bcbd945cd1"));
        parms.add(new BasicNameValuePair("ACTION", "update"));
        parms.add(new BasicNameValuePair("OBJ_TYPE", "Address"));
        parms.add(new BasicNameValuePair("NOTIFICATION_STORED_PROC", "getCallCenterUserNotifications"));
        parms.add(new BasicNameValuePair("NOTIFICATION_DATA", "updateUsers"));
        parms.add(new BasicNameValuePair("JSON", jsonString));
        parms.add(new BasicNameValuePair("SESSION_ID", this.app.model.getCurrentUser().getSessionId()));
        parms.add(new BasicNameValuePair("USER_ID", this.app.model.getCurrentUserId()));

        this.sendRequest(parms);
    }

    /**
     * Serializes the address twice, once for the info log and once for the request body.
     */
    private String buildAddressJson() {
        Logger.logInfo("Address: " + this.app.gson.toJson(address));
        return this.app.gson.toJson(this.address);
    }
}
