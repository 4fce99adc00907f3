/*
 * Registers a user: attaches the current device with a refreshed Bluetooth status, marks the user
 * active when isHalaalBuild is true, and posts the user JSON with any saved referrer. A password
 * that Base64-encodes is moved into its own parameter and blanked in the JSON, then restored on
 * the user object before the request is sent.
 */
package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import za.co.zalrenor.main.Logger;
import za.co.zalrenor.model.User;

public class UpdateUserTask extends ServerTask {
    public User user = null;

    @Override
    protected void doInBackground() {
        this.user.setDevice(this.app.model.getDevice());
        this.user.getDevice().updateBluetoothStatus();
        if(this.app.isHalaalBuild()) {
            this.user.setActive(true);
        }

        String referralCode = this.app.getSavedReferrer();

        String tempPass = this.user.getPassword();
        String base64 = za.co.zalrenor.util.StringUtil.base64Encode(tempPass);

        List<NameValuePair> parms = new ArrayList<NameValuePair>();
        if(base64 != null) {
            parms.add(new BasicNameValuePair("BASE_64", base64));

            // Blanked so the JSON carries an empty password; when base64Encode returns null, the
            // password stays in the JSON instead.
            this.user.setPassword("");
        }

        Logger.logDebug(this.app.gson.toJson(this.user));

        // The leading '+' of the mobile number is sent URL-encoded
        String userJson = this.app.gson.toJson(this.user).replaceAll("\"mobile\":\"\\+", "\"mobile\":\"%2b");

        Logger.logDebug(userJson);

        parms.add(new BasicNameValuePair("PROCESS_ID", "2019"));
        parms.add(new BasicNameValuePair("JSON", userJson));
        if (referralCode != null) {
            parms.add(new BasicNameValuePair("REFERRER", referralCode));
        }

        // Restores the caller's password after serialization on both branches, so the passed-in
        // user object ends up unchanged apart from device and active flag.
        this.user.setPassword(tempPass);

        this.sendRequest(parms);
    }
}
