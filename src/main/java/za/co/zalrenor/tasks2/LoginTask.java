package za.co.zalrenor.tasks2;

import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import za.co.zalrenor.util.StringUtil;

public class LoginTask extends ServerTask {

    public String email = null;
    public String password = null;

    @Override
    protected void doInBackground() {
        String permissions = buildPermissions();
        String btState = AppContext.isBluetoothOn() ? "1" : "0";
        String deviceToken = AppContext.store.getDevice().getDeviceToken();
        String base64Password = StringUtil.base64Encode(password);

        List<a.a.a.a.y> parameters = new ArrayList<>();
        parameters.add(new a.a.a.a.k.m("PROCESS_ID", "2020"));
        parameters.add(new a.a.a.a.k.m("WHERE_email", email));
        parameters.add(new a.a.a.a.k.m("PERMISSIONS", permissions));
        parameters.add(new a.a.a.a.k.m("BT_STATE", btState));
        parameters.add(new a.a.a.a.k.m("DEVICE_TYPE", "Android"));
        parameters.add(new a.a.a.a.k.m("DEVICE_TOKEN", deviceToken));
        // The Base64 password is preferred. The plain PASSWORD is sent only when encoding returns
        // null.
        if (base64Password != null) {
            parameters.add(new a.a.a.a.k.m("BASE_64", base64Password));
        }
        else {
            parameters.add(new a.a.a.a.k.m("PASSWORD", password));
        }

        // IMEI is sent only in restricted mode. EXT is sent only when extensions are enabled and
        // one is set.
        if (AppContext.isRestrictedMode()) {
            String imei = AppContext.getImei();
            parameters.add(new a.a.a.a.k.m("IMEI", imei));
        }

        if (AppContext.isExtensionEnabled()) {
            String extension = AppContext.session.getExtension();
            if (extension != null) {
                parameters.add(new a.a.a.a.k.m("EXT", extension));
            }
        }

        sendRequest(parameters);
    }

    @Override
    protected void onPostExecute() {
        // The flag is cleared before super.onPostExecute() runs.
        AppContext.store.loginInProgress = false;
        super.onPostExecute();

        if (AppContext.mainScreen != null && AppContext.mainScreen.headerBar !=null ) {
            AppContext.mainScreen.headerBar.updateHeader();
        }
    }

    @Override
    protected boolean canRetry() {
        // A retry is allowed only while no menu fetch is in progress.
        return AppContext.store.fetchMenuInProgressList.size() == 0;
    }

    private String buildPermissions() {
        StringBuilder result = new StringBuilder();

        // Gives "1,2,3" when location is enabled, otherwise "2,3".
        if (isLocationEnabled()) {
            result.append("1,");
        }
        result.append("2,3");

        return result.toString();
    }

    private boolean isLocationEnabled() {
        LocationManager lm = AppContext.getLocationManager();
        // Either the network or the GPS provider is enough to count as enabled.
        boolean result = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        result |= lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return result;
    }
}
