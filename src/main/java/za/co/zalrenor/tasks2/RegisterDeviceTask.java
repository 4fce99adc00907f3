/*
 * Registers the device with the server and checks the installed app version against the server's
 * minimum. A device without a token first gets one from Google Cloud Messaging and persists it.
 * The device JSON and any saved referrer are then sent, and the reply's MIN_VERSION sets
 * updateRequired. onPostExecute then shows an update alert whose button opens the app's store
 * page.
 */
package za.co.zalrenor.tasks2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.appetite.conclude.co.za.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import za.co.zalrenor.config.DeviceInfo;
import za.co.zalrenor.model.Device;
import za.co.zalrenor.util.StringUtil;
import org.apache.maven.artifact.versioning.ComparableVersion;
import com.google.gson.annotations.SerializedName;

public class RegisterDeviceTask extends ServerTask {
    /**
     * Set by checkMinimumVersion in the background phase and read by onPostExecute; it stays false
     * when the reply is missing or cannot be parsed.
     */
    private boolean updateRequired = false;
    /**
     * Tries the market: scheme first and falls back to the web store page when no activity handles
     * it; both URIs are built from the app's package name.
     */
    private za.co.zalrenor.main.AlertDialogPresenter.ClickListener marketListener = new za.co.zalrenor.main.AlertDialogPresenter.ClickListener() {
        @Override
        public void onButtonClicked(int button) {
            String packageName = app.getPackageName();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                app.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                app.startActivity(intent);
            }
        }
    };

    @Override
    protected void doInBackground() {
        Device device = this.app.model.getDevice();
        // Registration runs only when the token is missing; if register throws IOException,
        // nothing is sent this run and the token stays null, so a later run tries again.
        if (device.getDeviceToken() == null) {
            try {
                String registrationId = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(this.app).register("YOUR_GCM_SENDER_ID");
                device.setDeviceToken(registrationId);
                this.app.model.getDevice().setDeviceToken(registrationId);
                device.persist();
                this.sendDeviceDetails(device);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else
            this.sendDeviceDetails(device);
    }

    /**
     * Reply shape: the error fields of ServerResponse plus the minimum supported version string.
     */
    class MinVersionResponse extends ServerResponse {
        @SerializedName("MIN_VERSION")
        public String minVersion;
    }

    private void sendDeviceDetails(Device deviceToSend) {
        String jsonString = this.app.gson.toJson(deviceToSend);

        String referralCode = this.app.getSavedReferrer();

        List<NameValuePair> parms = new ArrayList<NameValuePair>();
        parms.add(new BasicNameValuePair("PROCESS_ID", "719348c4-c845-4eb1-a4a1-bf370bb34746"));
        parms.add(new BasicNameValuePair("OBJ_TYPE", "RegisteredDevice"));
        parms.add(new BasicNameValuePair("JSON", jsonString));
        if (referralCode != null) {
            parms.add(new BasicNameValuePair("REFERRER", referralCode));
        }

        sendRequest(parms);
        // A null result skips parsing and the version check, leaving updateRequired false.
        if(result != null) {
            MinVersionResponse minVersionResponse = null;
            try {
                minVersionResponse = this.app.gson.fromJson(result, MinVersionResponse.class);
            } catch (Exception ex) {
                String message = ex.getMessage() + "\\n";
                String message2 = "\\n*jsonString:* " + StringUtil.base64Encode(jsonString);
                String message3 = "\\n*resultString:* " + StringUtil.base64Encode(result);
                message = message + message2 + message3;
                this.app.backend.logError("RegisterCloudMessagingTask", "sendDeviceDetailsToBackend", "WARNING", message);
            }

            if(minVersionResponse != null) {
                checkMinimumVersion(minVersionResponse.minVersion);
            }
        }
    }

    // Flags an update when the installed version is older than the minimum the server supports
    private void checkMinimumVersion(String minimumVersions) {
        String installedVersionName = DeviceInfo.appVersion;
        this.updateRequired = false;
        // If either the installed version or the minimum is missing, updateRequired stays false.
        if (installedVersionName != null && minimumVersions != null) {
            ComparableVersion installedVersion = new ComparableVersion(installedVersionName);
            ComparableVersion minimumVersion = new ComparableVersion(minimumVersions);
            // ComparableVersion compares numeric parts as numbers, so installed "1.9" against
            // minimum "1.10" counts as older and sets the flag; equal versions do not.
            this.updateRequired = installedVersion.compareTo(minimumVersion) < 0;

        }

    }

    @Override
    protected void onPostExecute() {
        if (this.updateRequired) {
            this.app.alertPresenter.disableDismiss();
            // Shows one button, handled by marketListener, which opens the store page.
            this.app.alertPresenter.showAlertWithButtons(
                    this.app.getString(R.string.update),
                    this.app.getString(R.string.version_no_longer_supported),
                    1, this.marketListener
            );
        }
    }
}
