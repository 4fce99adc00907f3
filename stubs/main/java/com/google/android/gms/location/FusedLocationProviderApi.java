// Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Google Play services
// location). The real one is served by the Google Play services app, which this host lacks. This
// one answers from the platform LocationManager of the client's context: the newest last-known
// fix of the enabled providers, and updates from every enabled provider at the request interval.
// Only the members this app calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

	private final Map<LocationListener, android.location.LocationListener> platformListeners = new HashMap<>();

	private static LocationManager getLocationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLastLocation(GoogleApiClient client) {
		LocationManager locationManager = getLocationManager(client);
		Location newest = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(client, listener);
		android.location.LocationListener platformListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		LocationManager locationManager = getLocationManager(client);
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, platformListener, Looper.getMainLooper());
		}
		platformListeners.put(listener, platformListener);
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener platformListener = platformListeners.remove(listener);
		if (platformListener != null) {
			getLocationManager(client).removeUpdates(platformListener);
		}
	}
}
