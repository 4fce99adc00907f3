// Stand-in for com.google.android.gcm.GCMBaseIntentService (the old gcm.jar client library, not
// served any more; GCM itself is shut down). As the real one does, it takes the intents that
// GCMBroadcastReceiver hands on: a c2dm RECEIVE goes to onMessage, a c2dm REGISTRATION to
// onRegistered, onUnregistered or onError by its extras. Only the members this app uses.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected String[] getSenderIds(Context context) {
		throw new IllegalStateException("sender id(s) not set");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			onMessage(context, intent);
		} else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String registrationId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			if (registrationId != null) {
				onRegistered(context, registrationId);
			} else if (unregistered != null) {
				onUnregistered(context, unregistered);
			} else {
				onError(context, intent.getStringExtra("error"));
			}
		}
	}
}
