/*
 * Robolectric tests of the customer order history. Each test may first seed or remove order groups
 * in the backend store under its lock. It then logs a customer in, opens history from the profile
 * and checks the listed orders and one order's detail. The reorder tests also follow the path back
 * into the cart and check app.model.cart.
 */
package za.co.zalrenor;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.Test;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.backend.Store;
import za.co.zalrenor.fragment.CartFragment;
import za.co.zalrenor.fragment.HistoryDetailFragment;
import za.co.zalrenor.fragment.HistoryListFragment;
import za.co.zalrenor.fragment.ProfileAddressFragment;
import za.co.zalrenor.model.MenuItem;
import za.co.zalrenor.model.MenuItemOption;
import za.co.zalrenor.model.MenuItemOptionSection;

public class HistoryTest extends AppHarness {
    /**
     * The order matters: log in, open the profile, tap order history, then wait for the list
     * screen.
     */
    private void openHistory(String email, String password) {
        logIn(email, password);
        openProfile();
        click(R.id.orderHistoryTextView);
        waitForScreen(HistoryListFragment.class);
    }

    /**
     * Assumes the view exists and is a TextView; otherwise the cast or the lookup throws.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void historyShowsOrdersNewestFirstAndReordersIntoCart() {
        // an earlier order of Pieter's with options: a burger with a side salad and bacon; the grill open all day
        openAllDay(2622);
        // The group is added before login so the history fetch includes it. Its burger total is
        // 69.00 + 5.00 side salad + 15.00 bacon = 89.00, which matches the totals sent.
        synchronized (backend.getStore()) {
            backend.getStore().list("orderGroups").add(JsonParser.parseString("{\"idOrderGroup\": 9010, \"idUser\": 5, \"user\": {\"idUser\": 5},"
                + " \"forDelivery\": false, \"total\": \"89.00\", \"subTotal\": \"89.00\", \"discount\": \"0.00\", \"timestamp\": \"2025-02-01 12:00:00\","
                + " \"_cash\": true, \"orders\": [{\"idOrder\": 9010, \"idOrderGroup\": 9010, \"idRestaurant\": 2622,"
                + " \"restaurant\": {\"idRestaurant\": 2622, \"name\": \"Mzansi Grill\"}, \"total\": \"89.00\", \"subTotal\": \"89.00\", \"discount\": \"0.00\","
                + " \"deliveryFee\": \"0.00\", \"timestamp\": \"2025-02-01 12:00:00\", \"inputResponses\": [], \"orderItems\": [{\"idOrderItem\": 90010,"
                + " \"idOrder\": 9010, \"idMenuItem\": 101, \"menuItem\": {\"idMenuItem\": 101}, \"name\": \"Classic Beef Burger\", \"qty\": 1, \"price\": \"69.00\","
                + " \"orderItemOptions\": [{\"idOrderItemOption\": 90010, \"idMenuItemOption\": 1002, \"menuItemOption\": {\"idMenuItemOption\": 1002},"
                + " \"name\": \"Side salad\", \"price\": \"5.00\", \"menuItemOptionPricingModel\": {\"idMenuItemOptionPricingModel\": 2},"
                + " \"menuItemOptionType\": {\"idMenuItemOptionType\": 1, \"name\": \"Choice\"}, \"orderItemOptions\": []}, {\"idOrderItemOption\": 90011, \"idMenuItemOption\": 1004,"
                + " \"menuItemOption\": {\"idMenuItemOption\": 1004}, \"name\": \"Bacon\", \"price\": \"15.00\", \"menuItemOptionPricingModel\": {\"idMenuItemOptionPricingModel\": 2},"
                + " \"menuItemOptionType\": {\"idMenuItemOptionType\": 2, \"name\": \"Multiple\"}, \"orderItemOptions\": []}]}]}]}"));
        }
        openHistory("pieter@example.com", "customer1");
        ListView list = view(R.id.listView);
        // Three rows: the added 9010 plus Pieter's seeded 9003 and 9001, newest first with 9010 on
        // top.
        waitFor("the orders listed", () -> list.getChildCount() == 3);
        assertEquals("Order no: 9010", text(list.getChildAt(0), R.id.orderNumberTextView));
        assertEquals("Mzansi Grill", text(list.getChildAt(0), R.id.restaurantTextView));
        // The date column shows only the date part of the timestamp.
        assertEquals("2025-02-01", text(list.getChildAt(0), R.id.dateTextView));
        assertEquals("R 89.00", text(list.getChildAt(0), R.id.totalTextView));
        assertEquals("Order no: 9003", text(list.getChildAt(1), R.id.orderNumberTextView));
        assertEquals("R 71.00", text(list.getChildAt(1), R.id.totalTextView));
        assertEquals("Order no: 9001", text(list.getChildAt(2), R.id.orderNumberTextView));

        list.getChildAt(0).performClick();
        waitForScreen(HistoryDetailFragment.class);
        ListView items = view(R.id.listView);
        waitFor("the order's items", () -> items.getChildCount() == 1);
        assertEquals("Classic Beef Burger", text(items.getChildAt(0), R.id.nameTextView));
        // The chosen options are joined with ", " in the order they were sent.
        assertEquals("Side salad, Bacon", text(items.getChildAt(0), R.id.optionsTextView));
        // The line price includes the options: 69.00 + 5.00 + 15.00 = 89.00 for one burger.
        assertEquals("R 89.00", text(items.getChildAt(0), R.id.priceTextView));
        assertEquals("R 89.00", ((TextView) view(R.id.totalTextView)).getText().toString());

        assertEquals(View.VISIBLE, view(R.id.addToCartButton).getVisibility());
        click(R.id.addToCartButton);
        waitForScreen(CartFragment.class);
        assertEquals(1, app.model.cart.size());
        MenuItem burger = app.model.cart.get(0);
        assertEquals("Classic Beef Burger", burger.getName());
        StringBuilder selected = new StringBuilder();
        // Walks every section and collects the options marked selected. The reorder must restore
        // exactly the two options from the history, in section order.
        for (MenuItemOptionSection section : burger.getMenuItemOptionSections()) {
            for (MenuItemOption option : section.getMenuItemOptions()) {
                if (option.isSelected()) selected.append(option.getName()).append(';');
            }
        }
        assertEquals("Side salad;Bacon;", selected.toString());
        assertEquals("R 89.00", burger.getFormattedSubTotal());
    }

    @Test
    public void emptyHistoryShowsNoResults() {
        // With group 9002 gone, Thandi's history is expected to be empty.
        synchronized (backend.getStore()) {
            backend.getStore().list("orderGroups").remove(Store.find(backend.getStore().list("orderGroups"), "idOrderGroup", 9002));
        }
        openHistory("thandi@example.com", "secret1");
        View none = view(R.id.noResultsTextView);
        waitFor("the empty state", () -> none.getVisibility() == View.VISIBLE);
        // The empty state shows with no rows in the list.
        assertEquals(0, ((ListView) view(R.id.listView)).getChildCount());
    }

    @Test
    public void reorderOneItemFromTheHistory() {
        openAllDay(2622);
        openHistory("pieter@example.com", "customer1");
        ListView list = view(R.id.listView);
        // Without the added 9010, Pieter has two orders. Child 1 is the older one, 9001.
        waitFor("the orders listed", () -> list.getChildCount() == 2);
        list.getChildAt(1).performClick();
        waitForScreen(HistoryDetailFragment.class);
        ListView items = view(R.id.listView);
        waitFor("the order's items", () -> items.getChildCount() == 1);
        // Tapping a single item opens ProfileAddressFragment to add that item alone, not the whole
        // order.
        items.getChildAt(0).performClick();
        waitForScreen(ProfileAddressFragment.class);
        click(R.id.addToOrUpdateCartButton);
        waitForScreen(CartFragment.class);
        assertEquals(1, app.model.cart.size());
        assertEquals("Classic Beef Burger", app.model.cart.get(0).getName());
        // The cart line is expected to carry quantity 2.
        assertEquals(2, app.model.cart.get(0).getQuantity());
    }
}
