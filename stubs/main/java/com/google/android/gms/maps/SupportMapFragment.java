// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Play services maps). The
// real one (maps 17, AndroidX) forwards to the Google Play services app, which this host lacks.
// This one is a support-library fragment whose view is a plain grey view standing for the map;
// the GoogleMap it hands out keeps the camera position. Only the members this app calls.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;
	private OnMapReadyCallback pendingCallback;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
		map = new GoogleMap(view);
		if (pendingCallback != null) {
			pendingCallback.onMapReady(map);
			pendingCallback = null;
		}
		return view;
	}

	/**
	 * The map is a local view, so it is ready as soon as the view exists: the callback runs at once
	 * then, or when the view is created.
	 */
	public void getMapAsync(OnMapReadyCallback callback) {
		if (map != null) {
			callback.onMapReady(map);
		} else {
			pendingCallback = callback;
		}
	}
}
