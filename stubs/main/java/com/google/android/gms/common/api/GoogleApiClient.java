// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services base). The
// real client binds to the Google Play services app, which this host lacks. This one has nothing
// to bind to: connect() reports onConnected on the main looper's next turn, and the location API
// behind it (LocationServices) answers from the platform LocationManager of getContext().
// Only the members this app calls.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final GoogleApiClient client;

		public Builder(Context context) {
			client = new GoogleApiClient(context);
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			client.callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return client;
		}
	}

	private final Context context;
	private final ArrayList<ConnectionCallbacks> callbacks = new ArrayList<>();
	private boolean connected = false;

	private GoogleApiClient(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!connected) {
					connected = true;
					for (ConnectionCallbacks callback : callbacks) {
						callback.onConnected(null);
					}
				}
			}
		});
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
