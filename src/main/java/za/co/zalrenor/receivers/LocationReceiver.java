/*
 * On each broadcast, reads whether the GPS provider is enabled and records activity code "25"
 * through the app backend. It does nothing while no App instance exists.
 */
package za.co.zalrenor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import za.co.zalrenor.main.App;

public class LocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Looked up per broadcast: the manifest receiver can be created before App is.
        App app = App.getInstance();
        if ( app == null ) return;
        boolean enabled = app.getLocationManager().isProviderEnabled( LocationManager.GPS_PROVIDER );
        if ( enabled )
            app.backend.logActivity( "25" );
        else
            app.backend.logActivity( "25" );
    }


}
