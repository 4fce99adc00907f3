/*
 * Robolectric UI tests of dispatcher mode on a large w1024dp-h2048dp screen. Each test logs in as
 * the dispatcher and drives the screens by clicking views inside list rows, found by their text.
 * Outcomes are checked in two places: in the in-process backend's Store, read as deep copies under
 * a lock on that store, and on the screen after settle().
 */
package za.co.zalrenor;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import za.co.zalrenor.backend.Store;
import za.co.zalrenor.fragment.DispatchFragment;
import za.co.zalrenor.fragment.DispatchFragment2;
import za.co.zalrenor.fragment.DriversFragment;
import za.co.zalrenor.model.DeliveryInfo;

/** Dispatcher mode: drivers on duty, dispatching an order to a driver, marking it done, refreshing. */
@Config(qualifiers = "w1024dp-h2048dp")
public class DispatcherTest extends AppHarness {
    @Test
    public void dispatcherPutsDriverOnDutyAssignsAndCompletesAnOrder() {
        logInAsDispatcher();
        assertTrue(app.isDispatcherMode());

        // Johan goes on duty.
        click(row(R.id.offDutyListView, "Johan Botha"), R.id.checkInButton);
        // The check reads the backend store, not the screen, so it passes only once the request
        // has reached the backend. Driver 3 is Johan there.
        waitFor("Johan on duty in the store", () -> Store.bool(driver(3), "active"));
        assertNotNull(row(R.id.onDutyListView, "Johan Botha"));

        // The orders tab lists the pending orders; order 9001 is dispatched to Johan.
        touch(R.id.ordersView);
        waitForScreen(DispatchFragment.class);
        assertNotNull(row(R.id.pendingOrdersListView, "9003"));
        click(row(R.id.pendingOrdersListView, "9001"), R.id.dispatchToButton);
        waitForScreen(DispatchFragment2.class);
        click(row(R.id.availableDriversListView, "Johan Botha"), R.id.dispatchButton);
        // Both the runner status and the driver id must have changed in the store.
        waitFor("order 9001 assigned to Johan in the store",
                () -> Store.num(orderGroup(9001), "_idRunnerStatus") == 8 && Store.num(orderGroup(9001), "_idDriver") == 3);
        waitForScreen(DispatchFragment.class);
        assertNull(row(R.id.pendingOrdersListView, "9001"));

        // Johan's order 9001 is selected and marked done.
        View johan = row(R.id.detailedDriversListView, "Johan Botha");
        // The order is selected by clicking its summary in Johan's orderItems before doneButton is
        // pressed.
        click(row((ViewGroup) johan.findViewById(R.id.orderItems), "9001"), R.id.summaryTextView);
        click(johan, R.id.doneButton);
        waitFor("order 9001 done in the store", () -> Store.num(orderGroup(9001), "_idRunnerStatus") == 10);

        // A tap on the header fetches the delivery info again: 9001 is gone, 9003 still pending, Johan on duty.
        DeliveryInfo before = app.model.deliveryInfo.get(2622);
        assertTrue(headerLabel().performClick());
        // The check compares object identity, so any new DeliveryInfo for restaurant 2622 counts
        // as fresh, even with equal content.
        waitFor("fresh delivery info", () -> app.model.deliveryInfo.get(2622) != before);
        settle();
        assertNull(row(R.id.detailedDriversListView, "9001"));
        assertNotNull(row(R.id.pendingOrdersListView, "9003"));
        touch(R.id.driversView);
        waitForScreen(DriversFragment.class);
        assertNotNull(row(R.id.onDutyListView, "Johan Botha"));
        assertNull(row(R.id.offDutyListView, "Johan Botha"));
    }

    @Test
    public void failedUpdateAsksToRefresh() {
        logInAsDispatcher();
        touch(R.id.ordersView);
        waitForScreen(DispatchFragment.class);
        // Order 9002 (Bongani's) was removed on the server meanwhile, so marking it done fails.
        synchronized (backend.getStore()) {
            backend.getStore().list("orderGroups").remove(Store.find(backend.getStore().list("orderGroups"), "idOrderGroup", 9002));
        }
        View bongani = row(R.id.detailedDriversListView, "Bongani Zulu");
        click(row((ViewGroup) bongani.findViewById(R.id.orderItems), "9002"), R.id.summaryTextView);
        click(bongani, R.id.doneButton);
        // The refresh alert appears only after the done request fails for the removed order.
        waitFor("the refresh alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) alert.findViewById(R.id.message)).getText().toString().contains("refresh"));
        DeliveryInfo before = app.model.deliveryInfo.get(2622);
        // Pressing OK must trigger a new fetch, detected by the identity check below.
        assertTrue(alert.findViewById(R.id.okButton).performClick());
        waitFor("fresh delivery info", () -> app.model.deliveryInfo.get(2622) != before);
        settle();
        assertNull(row(R.id.detailedDriversListView, "9002"));
    }

    private void logInAsDispatcher() {
        launch();
        openLogin();
        type(R.id.emailEditText, "dispatch@example.com");
        type(R.id.passwordEditText, "dispatch1");
        click(R.id.loginButton);
        waitForScreen(DriversFragment.class);
        waitFor("the drivers", () -> row(R.id.offDutyListView, "Johan Botha") != null);
    }

    private JsonObject driver(int id) {
        synchronized (backend.getStore()) {
            // The copy is taken inside the lock, so the caller inspects a snapshot that later
            // backend changes cannot alter mid-check.
            return Store.find(backend.getStore().list("drivers"), "idDriver", id).deepCopy();
        }
    }

    private JsonObject orderGroup(int id) {
        synchronized (backend.getStore()) {
            return Store.find(backend.getStore().list("orderGroups"), "idOrderGroup", id).deepCopy();
        }
    }

    private void click(View row, int id) {
        assertNotNull(row);
        // performClick returns true only if a click listener ran, so a row without that button or
        // listener fails here.
        assertTrue(row.findViewById(id).performClick());
        settle();
    }

    /** The tabs react to a touch, not a click. */
    private void touch(int id) {
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN at (1,1) is sent, with no matching up event. settle() then lets the
        // UI react.
        view(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        settle();
    }

    /** The header bar's title, which refreshes in dispatcher mode. */
    private View headerLabel() {
        ViewGroup header = view(R.id.headerBar);
        for (int i = 0; i < header.getChildCount(); i++) {
            // Returns the first child of the header bar that has a click listener.
            if (header.getChildAt(i).hasOnClickListeners()) return header.getChildAt(i);
        }
        throw new AssertionError("no header label");
    }

    private View row(int listId, String text) {
        return row((ViewGroup) view(listId), text);
    }

    /** The row of a list whose summary (or driver name) contains the text, or null. */
    private View row(ViewGroup list, String text) {
        // Only attached child views are searched; for a ListView these are the rows currently laid
        // out. The match uses contains, so "9001" matches any summary that includes it.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            for (int id : new int[] {R.id.summaryTextView, R.id.driverTextView}) {
                TextView summary = row.findViewById(id);
                if (summary != null && summary.getText().toString().contains(text)) return row;
            }
        }
        return null;
    }
}
