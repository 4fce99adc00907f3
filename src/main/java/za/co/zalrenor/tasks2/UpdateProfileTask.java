/*
 * Sends the profile's email, mobile, surname and first name as separate UPDATE_ fields for the
 * current user's id, together with session parameters.
 */
package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import za.co.zalrenor.model.User;

public class UpdateProfileTask extends ServerTask {
    public User userProfile = null;

    @Override
    protected void doInBackground() {
        String userId = String.valueOf(this.app.model.getCurrentUser().getIdUser());

        List<NameValuePair> parms = new ArrayList<NameValuePair>();
        parms.add(new BasicNameValuePair("PROCESS_ID", "2023"));
        parms.add(new BasicNameValuePair("PRIM_KEY", userId));
        parms.add(new BasicNameValuePair("UPDATE_email", this.userProfile.getEmail()));
        // Every '+' in the mobile number becomes the literal text %2b, so "+12345" is sent as
        // "%2b12345"; a null mobile throws before anything is sent.
        parms.add(new BasicNameValuePair("UPDATE_mobile", this.userProfile.getMobile().replaceAll("\\+", "%2b")));
        parms.add(new BasicNameValuePair("UPDATE_surname", this.userProfile.getSurname()));
        parms.add(new BasicNameValuePair("UPDATE_firstname", this.userProfile.getFirstname()));
        parms.add(new BasicNameValuePair("SESSION_ID", this.app.model.getCurrentUser().getSessionId()));
        parms.add(new BasicNameValuePair("USER_ID", userId));

        this.sendRequest(parms);
    }
}
