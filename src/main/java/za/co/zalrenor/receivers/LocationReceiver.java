package za.co.zalrenor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import za.co.zalrenor.main.App;

public class LocationReceiver extends BroadcastReceiver {

    private App app = App.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean enabled = app.getLocationManager().isProviderEnabled( LocationManager.GPS_PROVIDER );
        if ( enabled )
            app.backend.sendRawRequest( "25" );
        else
            app.backend.sendRawRequest( "25" );
    }


}
