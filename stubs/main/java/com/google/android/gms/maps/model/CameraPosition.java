// Stand-in for com.google.android.gms.maps.model.CameraPosition (Google Play services maps): the
// camera target and zoom, with only the members this app uses.
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
