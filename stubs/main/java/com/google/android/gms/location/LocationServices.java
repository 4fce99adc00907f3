// Stand-in for com.google.android.gms.location.LocationServices (Google Play services location).
// The real fused provider runs in the Google Play services app, which this host lacks; here
// FusedLocationApi answers from the platform LocationManager. Only the members this app calls.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
	public static final Api API = new Api();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
