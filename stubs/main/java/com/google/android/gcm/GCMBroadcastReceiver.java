// Stand-in for com.google.android.gcm.GCMBroadcastReceiver (the old gcm.jar client library, not
// served any more; GCM itself is shut down). As the real one does, it hands every received
// intent to the app's GCMBaseIntentService, named by getGCMIntentServiceClassName, which passes
// messages on to onMessage. Only the members this app uses.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(serviceIntent);
	}

	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
