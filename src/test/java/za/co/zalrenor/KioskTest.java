/*
 * Robolectric tests of kiosk logins. A remembered login with a kiosk account limits the restaurant
 * list, broadcasts an IMEI request and turns on kiosk mode; on the next start the app logs in
 * again on its own with the stored credentials and sends the IMEI. Each restart is closeApp()
 * followed by launch() or a freshly built activity, so preferences committed between the two are
 * what the next start reads. Reads of the backend store hold the store's monitor.
 */
package za.co.zalrenor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.appetite.conclude.co.za.R;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import za.co.zalrenor.backend.Store;
import za.co.zalrenor.fragment.CartFragment;
import za.co.zalrenor.fragment.CheckoutFragment;
import za.co.zalrenor.fragment.MenuCategoriesFragment;
import za.co.zalrenor.fragment.MenuItemFragment;
import za.co.zalrenor.fragment.MenuItemsContainerFragment;
import za.co.zalrenor.fragment.RestaurantFragment;
import za.co.zalrenor.fragment.RestaurantsFragment;
import za.co.zalrenor.main.App;
import za.co.zalrenor.web.AppJsInterface;
import za.co.zalrenor.widget.RestaurantCardView;

public class KioskTest extends AppHarness {

    /**
     * Scans every broadcast intent the shadow application has recorded and returns true at the
     * first whose action matches; calling equals on the argument keeps an intent with a null
     * action from throwing.
     */
    private boolean broadcastSent(String action) {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }

    /** Logs in, keeping the credentials on the device as a kiosk does. */
    private void logInRemembered(String email, String password) {
        launch();
        openLogin();
        type(R.id.emailEditText, email);
        type(R.id.passwordEditText, password);
        // One tap on remember-me keeps the credentials on the device, which the silent logins in
        // the tests below depend on.
        click(R.id.rememberMeTextView);
        click(R.id.loginButton);
        waitForScreen(RestaurantsFragment.class);
    }

    @Test
    public void kioskLoginLimitsRestaurantsAndSendsImei() {
        logInRemembered("kiosk@example.com", "kiosk123");
        // A TreeSet so that the comparison with shownRestaurants() is set equality, independent of
        // the order the rows are listed in.
        Set<String> kioskList = new TreeSet<>(Arrays.asList("Mzansi Grill", "Sandton Pizza Co"));
        // Exact equality, so any restaurant outside the kiosk account's two makes this wait fail
        // rather than pass.
        waitFor("the kiosk user's restaurants", () -> kioskList.equals(shownRestaurants()));
        assertTrue(app.isKioskMode());
        assertTrue("IMEI requested from the kiosk app", broadcastSent("za.co.zalrenor.kiosk.REQUEST_IMEI"));

        // The kiosk app answers with the IMEI (nothing in this app stores its reply; the test does).
        app.getPreferences(Context.MODE_PRIVATE).edit().putString("imei", "356938035643809").commit();
        // The IMEI is committed before the app closes, and commit() writes synchronously, so the
        // next launch finds it in the preferences.
        closeApp();
        launch();
        // The silent login at the next start carries the IMEI, and the backend keeps it under
        // "_imei" on user 4, the kiosk account (the checkout test below asserts that id).
        waitFor("the IMEI sent at the silent login", () -> {
            synchronized (backend.getStore()) {
                return "356938035643809".equals(Store.str(backend.getStore().user(4), "_imei"));
            }
        });
        waitFor("the kiosk user's restaurants again", () -> kioskList.equals(shownRestaurants()));
        // After the silent login the app is in lock task mode, keeps the screen on, hides the
        // navigation bar, and reports the volume key as handled.
        assertTrue(app.isInLockTaskMode());
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((app.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertTrue("volume key ignored", app.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void browserKioskShowsTheKioskPage() {
        logInRemembered("browserkiosk@example.com", "browser1");
        assertTrue(app.isInBrowserKioskMode());
        app.getPreferences(Context.MODE_PRIVATE).edit().putString("imei", "356938035643809").commit();
        closeApp();

        // A fresh App activity driven through setup(); the inherited controller and app fields are
        // pointed at it so that later helpers act on this instance.
        controller = Robolectric.buildActivity(App.class).setup();
        app = controller.get();
        // A one-element array, so the lambda, which can capture only effectively final locals, can
        // hand back the WebView it finds.
        WebView[] page = new WebView[1];
        waitFor("the kiosk page on the splash", () -> {
            // Null until the first fragment and its view exist; if the splash holds several
            // WebViews, the last one is kept.
            ViewGroup splash = app.currentFragment == null ? null : (ViewGroup) app.currentFragment.fragmentView;
            for (int i = 0; splash != null && i < splash.getChildCount(); i++) {
                if (splash.getChildAt(i) instanceof WebView) page[0] = (WebView) splash.getChildAt(i);
            }
            return page[0] != null;
        });
        // The kiosk page is the backend base URL plus /kiosk/index.html, with the stored IMEI as a
        // query parameter.
        assertEquals(backend.getUrl() + "/kiosk/index.html?imei=356938035643809", shadowOf(page[0]).getLastLoadedUrl());
        assertTrue(page[0].getSettings().getJavaScriptEnabled());
        // The page is given an AppJsInterface under the name "browserKioskInterface"; that code is
        // refused.
        AppJsInterface js = (AppJsInterface) shadowOf(page[0]).getJavascriptInterface("browserKioskInterface");
        assertEquals("1.0", js.getAppVersion());
        assertFalse(js.handleSecretCode("1234"));
    }

    /** A kiosk started offline has no one logged in; at checkout the cart logs in again with the stored kiosk credentials. */
    @Test
    public void kioskCheckoutLogsInSilently() {
        // Restaurant 2622 is opened all day so that its menu can be ordered from at any test time.
        openAllDay(2622);
        logInRemembered("kiosk@example.com", "kiosk123");
        waitFor("the kiosk user's restaurants", () -> shownRestaurants().contains("Mzansi Grill"));
        closeApp();
        // The active network is saved and then cleared, so the next launch starts offline and the
        // kiosk login cannot run.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        launch();
        waitForScreen(RestaurantsFragment.class);
        // Offline, nobody is logged in, yet the app still starts in kiosk mode.
        assertNull(app.model.getCurrentUser());
        assertTrue(app.isKioskMode());
        // The network comes back before the list is used, so the later requests and the login at
        // checkout can reach the backend.
        shadowOf(network).setActiveNetworkInfo(online);

        waitFor("the grill listed", () -> row(R.id.listView, R.id.restaurantName, "Mzansi Grill") != null);
        row(R.id.listView, R.id.restaurantName, "Mzansi Grill").performClick();
        waitForScreen(RestaurantFragment.class);
        click(R.id.menuButton);
        waitForScreen(MenuCategoriesFragment.class);
        ((ListView) view(R.id.menuListView)).getChildAt(0).performClick();
        waitForScreen(MenuItemsContainerFragment.class);
        ((ListView) view(R.id.menuItemsListView)).getChildAt(0).performClick();
        waitForScreen(MenuItemFragment.class);
        click(R.id.addToOrUpdateCartButton);
        waitForScreen(MenuItemsContainerFragment.class);
        // A single ACTION_DOWN at (1, 1) on the order bar is what opens the cart.
        view(R.id.orderView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitForScreen(CartFragment.class);
        click(R.id.checkoutButton);
        waitForScreen(CheckoutFragment.class);
        // Checkout logged in silently with the stored kiosk credentials, giving backend user 4.
        assertEquals(4, app.model.getCurrentUser().getIdUser());
        assertTrue(app.isKioskMode());
    }
}
