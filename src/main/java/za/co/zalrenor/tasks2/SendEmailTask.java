/*
 * Sends a single email address to the server with no session or user id, so it needs no logged-in
 * user; TaskManager.sendEmailRequest fills it.
 */
package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;

public class SendEmailTask extends ServerTask {
    public String email = null;

    @Override
    protected void doInBackground() {
        List<NameValuePair> parms = new ArrayList<NameValuePair>();
        parms.add(new BasicNameValuePair("PROCESS_ID", "2015"));
        parms.add(new BasicNameValuePair("EMAIL", this.email));

        this.sendRequest(parms);
    }
}
