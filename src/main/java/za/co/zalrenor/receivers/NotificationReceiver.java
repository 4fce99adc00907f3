/*
 * GCM broadcast receiver whose only job is to name the intent service that handles incoming GCM
 * messages.
 */
package za.co.zalrenor.receivers;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class NotificationReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        // GCM starts the service by this fully qualified name, so renaming or moving
        // NotificationService without updating this string stops delivery.
        return "za.co.zalrenor.services.NotificationService";
    }
}
