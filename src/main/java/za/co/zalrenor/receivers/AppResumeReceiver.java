/*
 * On each broadcast it receives, reacquires the app's wake lock, but only when an App instance
 * exists, kiosk mode is on and polling is enabled.
 */
package za.co.zalrenor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import za.co.zalrenor.main.App;

public class AppResumeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    	App app = App.getInstance();
    	
    	if ( app != null ) {
	        if ( app.isKioskMode() ) {
	            if ( app.isPollingEnabled() )
	            	app.acquireWakeLock();
	        }
    	}
    	
    }
}
