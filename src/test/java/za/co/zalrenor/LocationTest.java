/*
 * A Robolectric test that fine-location fixes from the platform LocationManager reach
 * App.getLastLocation(). The permission and the enabled GPS provider are set before launch. One
 * fix is simulated before the app starts and another while it runs, and the test waits for each.
 */
package za.co.zalrenor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LocationTest extends AppHarness {
    /**
     * Builds a GPS-provider fix stamped with the current time, so it carries a real timestamp
     * rather than zero.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** A fix on the platform LocationManager reaches App.getLastLocation(), at start and while it runs. */
    @Test
    public void platformFixesReachTheApp() {
        // Granted before launch, so the app can ask for updates while it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix(-33.92, 18.42));
        launch();
        // Compares with a tolerance of 1e-6: a latitude of -33.92 gives a sum near zero.
        waitFor("the first fix", () -> Math.abs(app.getLastLocation().getLatitude() + 33.92) < 1e-6);

        shadowOf(manager).simulateLocation(fix(-26.15, 28.04));
        // The second fix is checked by its longitude, the value that differs from the first fix.
        waitFor("the next fix", () -> Math.abs(app.getLastLocation().getLongitude() - 28.04) < 1e-6);
    }
}
