// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps). The real class
// forwards to the Google Play services app, which this host lacks. Here the map is the plain view
// of SupportMapFragment: it keeps its camera position, reports "loaded" on the next looper turn
// and snapshots by drawing that view into a bitmap. Only the members this app calls.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	private final View view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2.0f);

	GoogleMap(View view) {
		this.view = view;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.position;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		if (callback != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onMapLoaded();
				}
			});
		}
	}

	public void snapshot(final SnapshotReadyCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
						Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(bitmap));
				callback.onSnapshotReady(bitmap);
			}
		});
	}
}
