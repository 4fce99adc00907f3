package za.co.zalrenor;

import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import za.co.zalrenor.backend.Store;
import za.co.zalrenor.fragment.CheckoutFragment;
import za.co.zalrenor.fragment.MenuItemFragment;
import za.co.zalrenor.fragment.OrderSummaryFragment;
import za.co.zalrenor.fragment.RestaurantsFragment;

/** Call-centre mode: pre-order number, hotels, an order for the selected customer, header colours. */
@Config(qualifiers = "w1024dp-h2048dp")
public class CallCentreTest extends AppHarness {
    /** Mzansi Grill open all day, so the order does not depend on the time the test runs. */
    private void logInAsAgent() {
        openAllDay(2622);
        logIn("callcentre@example.com", "agent123");
    }

    /**
     * Reads the header bar of the screen shown now; the cast expects a plain ColorDrawable
     * background and throws ClassCastException otherwise, which fails the test.
     */
    private int headerColor() {
        return ((ColorDrawable) app.currentFragment.headerBar.getBackground()).getColor();
    }

    @Test
    public void callCentreOrderWithPreOrderNumber() {
        logInAsAgent();
        assertTrue(app.isCallCentreMode());
        assertEquals(app.getResources().getColor(R.color.red_one), headerColor());
        waitFor("the pre-order number from the stand-in", () -> app.model.getPreOrderNumber() == 5001);
        waitFor("the hotels", () -> app.model.hotels != null && app.model.hotels.size() == 2);

        // The harness copies user 5 from the store into the app as the selected customer; the
        // stored order group below must carry idUser 5.
        selectCustomer(5); // the caller, Pieter
        waitFor("the grill listed", () -> row(R.id.listView, R.id.restaurantName, "Mzansi Grill") != null);
        // In this mode a tap on a restaurant row leads straight to checkout, as the wait below
        // shows.
        assertTrue(row(R.id.listView, R.id.restaurantName, "Mzansi Grill").performClick());
        waitForScreen(CheckoutFragment.class);
        choose(R.id.deliveryOrCollectionChoice, "Collection");

        // No control leads from checkout to the order summary in this commit, so it is opened directly.
        app.showFragment(OrderSummaryFragment.class);
        waitForScreen(OrderSummaryFragment.class);
        assertEquals("5001", ((TextView) view(R.id.orderNumberTextView)).getText().toString());
        // The summary embeds a menu: the first category and its first item are opened, and adding
        // the item returns to the summary with one cart line.
        waitFor("the categories", () -> ((ViewGroup) view(R.id.menuListView)).getChildCount() > 0);
        assertTrue(((ViewGroup) view(R.id.menuListView)).getChildAt(0).performClick());
        settle();
        assertTrue(((ViewGroup) view(R.id.menuItemsListView)).getChildAt(0).performClick());
        waitForScreen(MenuItemFragment.class);
        click(R.id.addToOrUpdateCartButton);
        waitForScreen(OrderSummaryFragment.class);
        assertEquals(1, app.model.cart.size());

        click(R.id.placeOrderButton);
        waitFor("the thank-you", () -> alertMessage() != null);
        assertTrue(alertMessage().contains("9100"));
        synchronized (backend.getStore()) {
            JsonObject group = Store.find(backend.getStore().list("orderGroups"), "idOrderGroup", 9100);
            assertEquals(5, Store.num(group, "idUser"));
            // The group links back to the pre-order number used, and its first order holds two
            // input responses whose values are checked in stored order.
            assertEquals(5001, Store.num(Store.obj(group, "preReference"), "idPreReference"));
            JsonArray inputs = group.getAsJsonArray("orders").get(0).getAsJsonObject().getAsJsonArray("inputResponses");
            assertEquals("2", Store.str(inputs.get(0).getAsJsonObject(), "response"));
            assertEquals("Sipho", Store.str(inputs.get(1).getAsJsonObject(), "response"));
        }
        // Dismissing the thank-you makes the app fetch a fresh pre-order number, so reopening the
        // summary shows 5002 where 5001 was.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        waitFor("the next pre-order number", () -> app.model.getPreOrderNumber() == 5002);
        app.showFragment(OrderSummaryFragment.class);
        waitForScreen(OrderSummaryFragment.class);
        assertEquals("5002", ((TextView) view(R.id.orderNumberTextView)).getText().toString());
    }

    /**
     * The preference is written with commit(), which saves synchronously, before the app starts,
     * so the header is orange from the first screen instead of red.
     */
    @Test
    public void doNotDisturbTurnsTheHeaderOrange() {
        // The companion call app keeps do-not-disturb in its shared preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("za.co.zalrenor.CALL_PREFERENCES", 0).edit()
                .putBoolean("doNotDisturb", true).commit();
        logInAsAgent();
        assertEquals(app.getResources().getColor(R.color.orange), headerColor());
    }

    /** A call-centre agent on a kiosk navigates with the d-pad: its left key goes back. */
    @Test
    public void dPadLeftGoesBack() {
        // User 2 gets two more roles and a one-restaurant list under the store lock before login;
        // the assertion below expects login to put the app in kiosk mode.
        synchronized (backend.getStore()) {
            JsonObject agent = backend.getStore().user(2);
            agent.getAsJsonArray("roles").add(JsonParser.parseString("{\"idRole\": 35}"));
            agent.getAsJsonArray("roles").add(JsonParser.parseString("{\"idRole\": 27}"));
            agent.add("_restaurants", JsonParser.parseString("[2622]"));
        }
        logInAsAgent();
        assertTrue(app.isKioskMode());
        selectCustomer(5);
        waitFor("the grill listed", () -> row(R.id.listView, R.id.restaurantName, "Mzansi Grill") != null);
        assertTrue(row(R.id.listView, R.id.restaurantName, "Mzansi Grill").performClick());
        waitForScreen(CheckoutFragment.class);
        // onKeyDown is called directly rather than dispatching the event through the window;
        // DPAD_LEFT must lead from checkout back to the restaurant list.
        app.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        waitForScreen(RestaurantsFragment.class);
    }
}
