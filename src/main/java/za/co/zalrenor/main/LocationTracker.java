/*
 * Tracks the device position through the Google Play services fused location client. The
 * constructor builds the client, connect starts it, and onConnected seeds the last known fix and
 * calls startTracking, which checks the runtime permission and requests high-accuracy updates only
 * when the location is stale. A fix more than 100 m from the stored one replaces it and is passed
 * to listeners, and updates stop once a fix is judged good enough. Until a fix arrives,
 * getLastLocation returns a built-in default location.
 */
package za.co.zalrenor.main;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.appetite.conclude.co.za.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

public class LocationTracker implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	private GoogleApiClient apiClient = null;
	private com.google.android.gms.location.LocationRequest locationRequest = null;
	private Location lastLocation = null;
	private long lastFixTime = 0L;
	private boolean isRequesting = false;
	private ArrayList<OnLocationChangedListener> listeners = new ArrayList<>();
	private long creationTime;
	private int updateCount = 0;
	private long requestStartTime;
	private Location defaultLocation = null;

	private App app;
	private AlertDialogPresenter.ClickListener permissionCallback =
			new AlertDialogPresenter.ClickListener() {
				@Override
				public void onButtonClicked(int type) {
					// Only button type 4 of the rationale alert leads to the permission request;
					// other buttons do nothing.
					if (type == 4) {
						ActivityCompat.requestPermissions(app, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
					}
				}
			};

	public interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}

	public LocationTracker() {
		app = App.getInstance();
		creationTime = System.currentTimeMillis();
		buildApiClient();
	}

	@Override
	public synchronized void onConnected(Bundle connectionHint) {
		// Seeds lastLocation with the client's cached fix, if any; lastFixTime stays 0, so
		// startTracking still finds the location stale and requests updates.
		lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
		startTracking();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Clearing isRequesting lets a later startLocationUpdates request again.
		isRequesting = false;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		isRequesting = false;
	}

	@Override
	public synchronized void onLocationChanged(Location newLocation) {
		updateCount++;
		lastFixTime = System.currentTimeMillis();
		Logger.logDebugWithTag("Locator", "onLocationChanged", "Time: " +
				(System.currentTimeMillis() - creationTime) + ", Result: " +
				newLocation.getLatitude() + " " + newLocation.getLongitude() + ", Counter: " + updateCount);

		// Smaller moves only refresh lastFixTime and the count. lastLocation may already be the
		// default set by getLastLocation, so a first fix within 100 m of the default is not stored
		// and the default stays in use.
		if (lastLocation == null || newLocation.distanceTo(lastLocation) > 100f) {
			Logger.logDebugWithTag("Locator", "onLocationChanged",
					"Time: " + (System.currentTimeMillis() - creationTime) + ", Result: " +
					newLocation.getLatitude() + " " + newLocation.getLongitude() + ", Provider: " + newLocation.getProvider());

			lastLocation = newLocation;
			notifyLocationListeners();
		}

		if (isAccurateEnough(newLocation)) {
			stopLocationUpdates();
		}
	}

	/**
	 * Updates stop after a GPS fix, the fourth update of a request, or any update arriving more
	 * than 60 s after the request started; the time test only runs when an update arrives.
	 * Example: three network fixes keep updates running, and the fourth stops them.
	 */
	private boolean isAccurateEnough(Location location) {
		return location.getProvider().equals(LocationManager.GPS_PROVIDER)
				|| updateCount > 3
				|| System.currentTimeMillis() - requestStartTime > 60000;
	}

	public void connect() {
		apiClient.connect();
	}

	public void disconnect() {
		if (apiClient.isConnected()) {
			apiClient.disconnect();
			isRequesting = false;
		}
	}

	public boolean isConnected() {
		return (apiClient != null) ? apiClient.isConnected() : false;
	}

	protected synchronized void buildApiClient() {
		apiClient = new GoogleApiClient.Builder(app)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	protected com.google.android.gms.location.LocationRequest getLocationRequest() {
		if (locationRequest == null) {
			locationRequest = new com.google.android.gms.location.LocationRequest();
			locationRequest.setInterval(10000L); // 10 seconds
			locationRequest.setFastestInterval(2500L); // 2.5 seconds
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		}
		return locationRequest;
	}

	private void startLocationUpdates() {
		// Resets the counter and timer that isAccurateEnough uses, once per request; does nothing
		// when not connected or already requesting.
		if (apiClient.isConnected() && !isRequesting) {
			updateCount = 0;
			requestStartTime = System.currentTimeMillis();
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, getLocationRequest(), this);
			isRequesting = true;
		}
	}

	private void stopLocationUpdates() {
		if (apiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
			isRequesting = false;
		}
	}

	/**
	 * Returns true only when permission is held and the location is stale, in which case updates
	 * are requested if connected and not already running. On API 23 and later without permission
	 * it shows the rationale alert or asks directly, then returns false.
	 */
	public boolean startTracking() {
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= 23 && ContextCompat
				.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(app, Manifest.permission.ACCESS_FINE_LOCATION)) {
				app.alertPresenter.showAlertWithButtons(
						app.getResources().getString(R.string.permission),
						app.getResources().getString(R.string.request_location_permission),
						12,
						permissionCallback
				);
			}
			else {
				ActivityCompat.requestPermissions(app, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						0);
			}
			hasPermission = false;
		}

		if (hasPermission) {
			if (isLocationStale()) {
				startLocationUpdates();
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	private boolean isLocationStale() {
		// Stale means still on the default, or no fix within 20 minutes (1,200,000 ms);
		// lastFixTime starts at 0, so before any fix it is always stale.
		return isUsingDefaultLocation() || System.currentTimeMillis() - lastFixTime > (20 * 60 * 1000);
	}

	/**
	 * Built once and reused, so isUsingDefaultLocation can compare by identity.
	 */
	private Location getDefaultLocation() {
		if (defaultLocation == null) {
			defaultLocation = new Location("");
			defaultLocation.setLatitude(-25.97559d);
			defaultLocation.setLongitude(28.118121d);
		}
		return defaultLocation;
	}

	// Synchronized with the fixes: tasks read the location on their own threads while fixes arrive
	// on the main thread, and a default written here must not replace a fix.
	public synchronized Location getLastLocation() {
		// Never returns null: before any fix the default location is stored and returned.
		if (lastLocation == null) {
			lastLocation = getDefaultLocation();
		}
		return lastLocation;
	}

	public boolean isUsingDefaultLocation() {
		// Calling this installs the default when there is no fix yet.
		return getLastLocation() == getDefaultLocation();
	}

	private void notifyLocationListeners() {
		// Listeners receive the same Location instance that has just become lastLocation.
		for (OnLocationChangedListener listener : listeners) {
			listener.onLocationChanged(lastLocation);
		}
	}

	public void addListener(OnLocationChangedListener listener) {
		listeners.add(listener);
	}

	public boolean isLocationProviderEnabled() {
		LocationManager locationManager = app.getLocationManager();
		boolean isNetEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean isGpsEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// Non-short-circuit OR, so both providers are queried; either one enabled is enough.
		return isNetEnabled | isGpsEnabled;
	}
}
