/*
 * Uploads any object as Gson JSON under a caller-chosen object type, together with the current
 * user's session and id; TaskManager.sendObject fills both fields, and sendUserObject passes type
 * "User".
 */
package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;

public class SaveObjectTask extends ServerTask {
    /**
     * Serialized with the app's Gson instance; a null object is sent as the JSON text null.
     */
    public Object object = null;
    public String objectType = null;

    @Override
    protected void doInBackground() {
        String userId = String.valueOf(this.app.model.getCurrentUser().getIdUser());

        List<NameValuePair> parms = new ArrayList<NameValuePair>();
        parms.add(new BasicNameValuePair("PROCESS_ID", "2072"));
        parms.add(new BasicNameValuePair("OBJ_TYPE", this.objectType));
        parms.add(new BasicNameValuePair("SESSION_ID", this.app.model.getCurrentUser().getSessionId()));
        parms.add(new BasicNameValuePair("USER_ID", userId));
        parms.add(new BasicNameValuePair("JSON", this.app.gson.toJson(this.object)));

        this.sendRequest(parms);
    }
}
