// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps): holds the
// camera position that GoogleMap.moveCamera applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
