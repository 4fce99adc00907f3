/*
 * Logs in with email and password, sending the device token, Bluetooth state and a permissions
 * list. Kiosk mode adds an IMEI, and call-centre mode adds a SIP extension when one is set.
 * onPostExecute clears the loginInProgress flag, calls the parent handler and refreshes the
 * header's profile visibility when a header bar exists. Retry is allowed only while no menu fetch
 * is in progress.
 */
package za.co.zalrenor.tasks2;

import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import za.co.zalrenor.util.StringUtil;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginTask extends ServerTask {

    public String email = null;
    public String password = null;

    @Override
    protected void doInBackground() {
        String permissions = buildPermissions();
        String btState = app.isBluetoothEnabled() ? "1" : "0";
        String deviceToken = app.model.getDevice().getDeviceToken();
        // When base64Encode returns null, the raw password is sent as PASSWORD instead of BASE_64.
        String base64Password = StringUtil.base64Encode(password);

        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("PROCESS_ID", "2020"));
        parameters.add(new BasicNameValuePair("WHERE_email", email));
        parameters.add(new BasicNameValuePair("PERMISSIONS", permissions));
        parameters.add(new BasicNameValuePair("BT_STATE", btState));
        parameters.add(new BasicNameValuePair("DEVICE_TYPE", "Android"));
        parameters.add(new BasicNameValuePair("DEVICE_TOKEN", deviceToken));
        if (base64Password != null) {
            parameters.add(new BasicNameValuePair("BASE_64", base64Password));
        }
        else {
            parameters.add(new BasicNameValuePair("PASSWORD", password));
        }

        if (app.isKioskMode()) {
            String imei = app.getImei();
            parameters.add(new BasicNameValuePair("IMEI", imei));
        }

        if (app.isCallCentreMode()) {
            String extension = app.dataLoader.getSipUsername();
            if (extension != null) {
                parameters.add(new BasicNameValuePair("EXT", extension));
            }
        }

        sendRequest(parameters);
    }

    @Override
    protected void onPostExecute() {
        // Cleared before the parent handler runs, so code reached from there already sees the flag
        // false.
        app.model.loginInProgress = false;
        super.onPostExecute();

        if (app.currentFragment != null && app.currentFragment.headerBar !=null ) {
            app.currentFragment.headerBar.updateProfileVisibility();
        }
    }

    @Override
    protected boolean canRetry() {
        // Retry is refused while fetchMenuInProgressList holds any entry.
        return app.model.fetchMenuInProgressList.size() == 0;
    }

    /**
     * Returns "1,2,3" when any location provider is enabled and "2,3" otherwise.
     */
    private String buildPermissions() {
        StringBuilder result = new StringBuilder();

        if (isLocationEnabled()) {
            result.append("1,");
        }
        result.append("2,3");

        return result.toString();
    }

    /**
     * True if either the network or the GPS provider is enabled.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = app.getLocationManager();
        boolean result = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        result |= lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return result;
    }
}
