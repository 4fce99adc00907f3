/*
 * Exercises the app's push-message handling from broadcast to visible effect under Robolectric.
 * push sends a message the way the platform delivers it, then runs by hand the service the
 * receiver starts. notifications, storedRestaurants and stored then read back the three places a
 * message can leave a trace: the notification manager, the app's SQLite table, and the backend's
 * stored lists. Each test logs in first so that a current user and synced data exist. Every read
 * or change of the backend store here happens inside a synchronized block on the store, because
 * the app keeps running while the waits poll it.
 */
package za.co.zalrenor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import za.co.zalrenor.backend.Store;
import za.co.zalrenor.fragment.MenuItemsContainerFragment;
import za.co.zalrenor.fragment.RestaurantFragment;
import za.co.zalrenor.fragment.RestaurantsFragment;
import za.co.zalrenor.model.Restaurant;
import za.co.zalrenor.services.NotificationService;

public class PushTest extends AppHarness {
    /**
     * The Robolectric application: messages are broadcast through it, and its shadow records the
     * services started and the broadcasts sent.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    /** A GCM message reaches NotificationReceiver; the test then runs the service it starts, as the system would. */
    private void push(String... keyValues) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Arguments are key, value pairs; push("A", "R_15") puts one extra A=R_15, and an odd
        // count throws at keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) message.putExtra(keyValues[i], keyValues[i + 1]);
        application.sendBroadcast(message);
        settle();
        // Robolectric records the service start instead of running it, so the test takes the
        // recorded intent and checks that it targets NotificationService before running it itself.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        // Building, creating and handling the intent service with the same intent does what the
        // system would do when it runs the service.
        Robolectric.buildIntentService(NotificationService.class, started).create().handleIntent();
        // Lets the work the service posted back to the main looper run before the caller asserts.
        settle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Set<String> storedRestaurants() {
        Set<String> names = new TreeSet<>();
        // Reads the table directly, so the test proves the sync wrote rows and did not only change
        // the list on screen; the cursor is closed by try-with-resources.
        try (Cursor c = app.writableDb.rawQuery("SELECT name FROM " + Restaurant.RESTAURANT_TABLE, null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    /**
     * True when any object in the named backend list has a string under key that contains value.
     * For example, an errors entry whose args hold "Unable to find restaurant: 999" matches value
     * "Unable to find restaurant: 999"; entries where Store.str gives null are skipped.
     */
    private boolean stored(String list, String key, String value) {
        synchronized (backend.getStore()) {
            for (JsonElement e : backend.getStore().list(list)) {
                String v = Store.str(e.getAsJsonObject(), key);
                if (v != null && v.contains(value)) return true;
            }
        }
        return false;
    }

    @Test
    public void pushSyncsRestaurantsAndNotificationOpensRestaurant() {
        logIn("thandi@example.com", "secret1");
        Set<String> before = new TreeSet<>(Arrays.asList("Bo-Kaap Curry House", "Mzansi Grill", "Sandton Pizza Co", "Sea Point Sushi"));
        waitFor("the restaurant list", () -> before.equals(shownRestaurants()));

        // One stamp serves as the rename time of 7, the deletion mark of 12 and the creation time
        // of 40, so the next sync carries all three changes.
        String later = "2099-01-01 00:00:00";
        synchronized (backend.getStore()) {
            Store store = backend.getStore();
            store.restaurant(7).addProperty("name", "Bo-Kaap Curry Palace");
            store.restaurant(7).addProperty("timestamp", later);
            store.restaurant(12).addProperty("_deleted", later);
            // The new restaurant 40 is a deep copy of 15 with its own id, name and creation stamp,
            // so it carries every field 15 has without sharing 15's JSON object.
            JsonObject fresh = store.restaurant(15).deepCopy();
            fresh.addProperty("idRestaurant", 40);
            fresh.addProperty("name", "Durban Bunny Chow");
            fresh.addProperty("created", later);
            store.list("restaurants").add(fresh);
        }
        // An updateRestaurants message makes the app sync. The expected set shows 7 renamed, the
        // deleted restaurant gone and 40 added.
        push("updateRestaurants", "1");
        Set<String> after = new TreeSet<>(Arrays.asList("Bo-Kaap Curry Palace", "Durban Bunny Chow", "Mzansi Grill", "Sandton Pizza Co"));
        waitFor("the synced list", () -> after.equals(shownRestaurants()));
        // The database must hold the same four names as the screen.
        assertEquals(after, storedRestaurants());

        // A display message: collapse_key becomes the notification title, MG its text, and A=R_15
        // makes tapping it open restaurant 15.
        push("collapse_key", "Pizza night", "MG", "Half price at Sandton Pizza Co", "A", "R_15");
        Notification n = notifications().get(0);
        assertEquals("Pizza night", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price at Sandton Pizza Co", n.extras.getString(Notification.EXTRA_TEXT));
        // Handing the notification's saved intent to the running activity acts as the user's tap.
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        waitForScreen(RestaurantFragment.class);
        assertEquals(15, app.model.selectedRestaurant.getIdRestaurant());
    }

    @Test
    public void restaurantLinkRefusedWithItemsInTheCart() {
        openAllDay(2622);
        logIn("thandi@example.com", "secret1");
        ListView list = view(R.id.listView);
        waitFor("the restaurant list", () -> shownRestaurants().contains("Mzansi Grill"));
        openItem(openCategory(list, "Mzansi Grill", "Drinks"), "Rooibos Iced Tea");
        click(R.id.addToOrUpdateCartButton);
        waitForScreen(MenuItemsContainerFragment.class);

        // The same link to restaurant 15 arrives while the cart holds an item from 2622. Opening
        // it must leave the menu screen, the selected restaurant 2622 and the single cart item as
        // they were.
        push("collapse_key", "Pizza night", "MG", "Half price at Sandton Pizza Co", "A", "R_15");
        controller.newIntent(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
        settle();
        assertEquals("MenuItemsContainerFragment", screenName());
        assertEquals(2622, app.model.selectedRestaurant.getIdRestaurant());
        assertEquals(1, app.model.cart.size());
    }

    @Test
    public void receiversShowAlertsTakeWakeLockAndReportLocation() {
        logIn("kiosk@example.com", "kiosk123");
        // With a D key the message is also shown as an in-app dialog, and the notification is
        // still posted.
        push("collapse_key", "Order update", "MG", "Your order is on its way", "D", "1");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Order update", ((TextView) alert.findViewById(R.id.title)).getText().toString());
        assertEquals("Your order is on its way", ((TextView) alert.findViewById(R.id.message)).getText().toString());
        assertEquals("Order update", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // For this user a screen-off broadcast makes the app hold a wake lock.
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue("kiosk keeps the screen awake", wakeLock != null && wakeLock.isHeld());

        // A change of location providers makes the app log an activity of type 25 to the backend.
        application.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        waitFor("activity 25 logged", () -> stored("activity", "type", "25"));
    }

    @Test
    public void otherMessageKeys() {
        logIn("thandi@example.com", "secret1");
        // updateMenu looks the id up among loaded restaurants, so 15 must be loaded before the
        // message arrives.
        waitFor("the restaurants loaded", () -> app.dataLoader.getRestaurant(15) != null);
        push("updateMenu", "15");
        waitFor("menu of restaurant 15", () -> app.model.restaurantsWithMenus.stream()
                .anyMatch(r -> r.getIdRestaurant() == 15 && r.getMenu() != null));
        // An id the app does not have is not an error for the test; the app reports it to the
        // backend's errors list.
        push("updateMenu", "999");
        waitFor("unknown restaurant logged", () -> stored("errors", "args", "Unable to find restaurant: 999"));
        push("updateHotels", "1");
        waitFor("hotels", () -> !app.model.hotels.isEmpty());
        push("updateDeliveryInfo", "1");
        waitFor("delivery info", () -> app.model.deliveryInfo.containsKey(2622));
        // An F key makes the app send its MARCO broadcast.
        push("F", "1");
        assertTrue(shadowOf(application).getBroadcastIntents().stream().anyMatch(i -> "za.co.zalrenor.MARCO".equals(i.getAction())));
        // None of the data messages above posted a notification.
        assertTrue("data messages show no notification", notifications().isEmpty());

        // With a url key, tapping the notification opens a view intent for that address, and a url
        // without a scheme gains an http scheme.
        push("collapse_key", "News", "MG", "See our site", "url", "appetite.example/news");
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://appetite.example/news", open.getDataString());
    }

    @Test
    public void crashIsReported() throws Exception {
        logIn("thandi@example.com", "secret1");
        // The exception escapes a background thread, so it reaches the app's uncaught-exception
        // handling rather than the test.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom in the background");
        });
        crashing.start();
        crashing.join();
        // The exit follows the report on the main looper; the test does not run it (it would end the JVM).
        long end = System.currentTimeMillis() + 30000;
        // Polls every 20 ms for up to 30 seconds; the loop ends either way, and the assert below
        // decides.
        while (!stored("errors", "message", "boom in the background") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The report's args name the handler and mark it FATAL.
        assertTrue(stored("errors", "args", "App,uncaughtException,FATAL"));
        controller = null;
    }
}
