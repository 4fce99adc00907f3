// Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location).
// The stand-in FusedLocationProviderApi asks the platform providers for updates at the interval;
// the fastest interval and the priority are accepted and not used. Only the members this app calls.
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long interval = 3600000L;

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}

	public long getInterval() {
		return interval;
	}
}
