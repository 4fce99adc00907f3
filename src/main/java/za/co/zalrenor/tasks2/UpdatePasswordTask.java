/*
 * Sends a new password for the current user, keyed by the user's id in PRIM_KEY.
 */
package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import za.co.zalrenor.util.StringUtil;

public class UpdatePasswordTask extends ServerTask {
    public String password = null;

    @Override
    protected void doInBackground() {
        String userId = String.valueOf(this.app.model.getCurrentUser().getIdUser());
        String base64 = StringUtil.base64Encode(this.password);

        List<NameValuePair> parms = new ArrayList<NameValuePair>();
        parms.add(new BasicNameValuePair("PROCESS_ID", "2023"));
        parms.add(new BasicNameValuePair("PRIM_KEY", userId));
        parms.add(new BasicNameValuePair("SESSION_ID", this.app.model.getCurrentUser().getSessionId()));
        parms.add(new BasicNameValuePair("USER_ID", userId));

        // The Base64 form goes as BASE_64 whenever base64Encode returns a value; only a null
        // result sends the text as UPDATE_password.
        if(base64 != null) {
            parms.add(new BasicNameValuePair("BASE_64", base64));
        } else {
            parms.add(new BasicNameValuePair("UPDATE_password", this.password));
        }

        this.sendRequest(parms);
    }
}
