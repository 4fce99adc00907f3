/*
 * Robolectric UI tests of menu and cart: adding items with options, quantities and notes; editing
 * and removing cart rows; a required option section and the three option pricing models; clearing
 * the cart when switching restaurant; a voucher special's percentage discount; and favourite stars
 * kept in step with the backend. The helpers find views by id and rows by their text, and wait for
 * each fragment before the next step. Backend state is read or seeded inside blocks synchronized
 * on the store.
 */
package za.co.zalrenor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.google.gson.JsonPrimitive;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.backend.Store;
import za.co.zalrenor.fragment.CartFragment;
import za.co.zalrenor.fragment.CartItemFragment;
import za.co.zalrenor.fragment.MenuCategoriesFragment;
import za.co.zalrenor.fragment.MenuItemsContainerFragment;
import za.co.zalrenor.fragment.RestaurantFragment;
import za.co.zalrenor.fragment.RestaurantsFragment;

public class MenuCartTest extends AppHarness {

    /** Logs Thandi in (every seeded restaurant open all day) and waits for the synced list. */
    private ListView loginAndWaitForList() {
        // Every seeded restaurant is opened all day before the login, so the synced list can be
        // ordered from at any time.
        openAllDay(2622, 7, 12, 15);
        logIn("thandi@example.com", "secret1");
        ListView list = view(R.id.listView);
        // Five rows is the full seeded restaurant list.
        waitFor("the synced list", () -> list.getCount() == 5);
        return list;
    }

    /** The option row (in the item screen's option sections) whose name is the given text. */
    private ViewGroup optionRow(String name) {
        // Only the direct children of mainLinearLayout are searched; a row matches when it is a
        // ViewGroup whose first child is a TextView showing exactly that text, and the first match
        // wins. No match fails the test with the option's name.
        ViewGroup main = view(R.id.mainLinearLayout);
        for (int i = 0; i < main.getChildCount(); i++) {
            View c = main.getChildAt(i);
            if (c instanceof ViewGroup && ((ViewGroup) c).getChildAt(0) instanceof TextView
                    && ((TextView) ((ViewGroup) c).getChildAt(0)).getText().toString().equals(name)) {
                return (ViewGroup) c;
            }
        }
        throw new AssertionError("no option " + name);
    }

    /** Taps the option row whose name is the given text. */
    private void option(String name) {
        optionRow(name).performClick();
        settle();
    }

    /** Touches the quantity button of HowManySection. */
    private void quantity(int n) {
        // The n-th child of the section, counted from 1, so quantity(2) takes child 1. The down
        // and up events go to the section, not to the button, at the centre of the button's
        // on-screen rectangle; a button at x 100 and 60 wide is touched at x 130.
        ViewGroup section = view(R.id.howManySection);
        View button = section.getChildAt(n - 1);
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        section.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        section.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private void openCart() {
        // A single ACTION_DOWN at (1, 1) on the order bar opens the cart.
        view(R.id.orderView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitForScreen(CartFragment.class);
    }

    /** Each cart row as "quantity name price options". */
    private List<String> cartRows() {
        ListView cart = view(R.id.cartListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < cart.getAdapter().getCount(); i++) {
            View v = cart.getAdapter().getView(i, null, cart);
            rows.add(text(v, R.id.quantityTextView) + " " + text(v, R.id.nameTextView) + " " + text(v, R.id.priceTextView)
                    + " " + text(v, R.id.optionsTextView));
        }
        return rows;
    }

    /**
     * Throws when the id is missing or is not a TextView, which fails the test.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void addItemsWithOptionsThenEditTheCart() {
        ListView items = openCategory(loginAndWaitForList(), "Mzansi Grill", "Burgers");
        openItem(items, "Classic Beef Burger");
        // each price is laid out at its own width, right-aligned in its own row
        for (String name : new String[] {"Side salad", "Onion rings", "Fried egg", "Bacon"}) {
            ViewGroup row = optionRow(name);
            View price = row.getChildAt(1);
            assertEquals(name, price.getMeasuredWidth(), price.getWidth());
            assertEquals(name, row.getWidth() - row.getPaddingRight(), price.getRight());
        }
        option("Onion rings");
        option("Bacon");
        quantity(2);
        type(R.id.noteEditText, "No pickles");
        click(R.id.addToOrUpdateCartButton);
        waitForScreen(MenuItemsContainerFragment.class);
        openItem(items, "Chicken Burger");
        click(R.id.addToOrUpdateCartButton);
        waitForScreen(MenuItemsContainerFragment.class);
        // The note typed for the first item is kept on the first cart entry.
        assertEquals("No pickles", app.model.cart.get(0).getNote());

        openCart();
        // Two burgers with onion rings and bacon at R 96.00 each make R 192.00; the chicken burger
        // keeps its default Chips at R 62.50; 192.00 + 62.50 = R 254.50.
        assertEquals(Arrays.asList("2 Classic Beef Burger R 192.00 Onion rings, Bacon", "1 Chicken Burger R 62.50 Chips"), cartRows());
        assertEquals("R 254.50", text(app.currentFragment.fragmentView, R.id.totalTextView));

        row(view(R.id.cartListView), R.id.nameTextView, "Classic Beef Burger").performClick();
        waitForScreen(CartItemFragment.class);
        quantity(1);
        click(R.id.addToOrUpdateCartButton);
        waitForScreen(CartFragment.class);
        // Saving quantity 1 halves the row to R 96.00, and the total becomes 96.00 + 62.50 = R
        // 158.50.
        assertEquals(Arrays.asList("1 Classic Beef Burger R 96.00 Onion rings, Bacon", "1 Chicken Burger R 62.50 Chips"), cartRows());
        assertEquals("R 158.50", text(app.currentFragment.fragmentView, R.id.totalTextView));

        row(view(R.id.cartListView), R.id.nameTextView, "Chicken Burger").performClick();
        waitForScreen(CartItemFragment.class);
        click(R.id.removeButton);
        waitForScreen(CartFragment.class);
        assertEquals(Arrays.asList("1 Classic Beef Burger R 96.00 Onion rings, Bacon"), cartRows());
        assertEquals("R 96.00", text(app.currentFragment.fragmentView, R.id.totalTextView));

        // a changed quantity, not saved: the row and the total keep the quantity in the cart
        row(view(R.id.cartListView), R.id.nameTextView, "Classic Beef Burger").performClick();
        waitForScreen(CartItemFragment.class);
        // The quantity is changed to 3, then Back is pressed and the save prompt is answered No,
        // which discards the change.
        quantity(3);
        pressBack();
        answer(R.id.noButton);
        waitForScreen(CartFragment.class);
        assertEquals(Arrays.asList("1 Classic Beef Burger R 96.00 Onion rings, Bacon"), cartRows());
        assertEquals("R 96.00", text(app.currentFragment.fragmentView, R.id.totalTextView));
    }

    @Test
    public void requiredOptionAndPricingModels() {
        ListView items = openCategory(loginAndWaitForList(), "Mzansi Grill", "Grills");
        openItem(items, "Rump Steak 300g");
        option("Chips"); // the preselected side: tapping it again leaves the section empty
        click(R.id.addToOrUpdateCartButton);
        // With the required section left empty, adding is refused and the cart stays empty.
        assertEquals("Please select Side", alertMessage());
        answer(R.id.okButton);
        assertTrue(app.model.cart.isEmpty());
        option("Side salad"); // extra pricing: + R 5.00
        option("Well done");  // free pricing
        click(R.id.addToOrUpdateCartButton);
        waitForScreen(MenuItemsContainerFragment.class);
        openCart();
        // Well done is free and the salad adds R 5.00, so the steak alone is 164.00 − 5.00 = R
        // 159.00.
        assertEquals(Arrays.asList("1 Rump Steak 300g R 164.00 Side salad, Well done"), cartRows());
    }

    @Test
    public void switchingRestaurantAsksFirst() {
        ListView restaurants = loginAndWaitForList();
        ListView items = openCategory(restaurants, "Mzansi Grill", "Burgers");
        openItem(items, "Chicken Burger");
        click(R.id.addToOrUpdateCartButton);
        waitForScreen(MenuItemsContainerFragment.class);
        backToRestaurants();

        row(restaurants, R.id.restaurantName, "Bo-Kaap Curry House").performClick();
        settle();
        // Opening another restaurant while the cart holds items asks first; No keeps the cart and
        // stays on the list.
        assertTrue(alertMessage(), alertMessage().startsWith("Would you like to clear your cart and open Bo-Kaap Curry House?"));
        answer(R.id.noButton);
        assertEquals(1, app.model.cart.size());
        assertEquals("RestaurantsFragment", screenName());

        // Confirming with Yes clears the cart before the new restaurant opens.
        items = openCategoryAfterConfirm(restaurants);
        assertTrue(app.model.cart.isEmpty());
        openItem(items, "Lamb Curry");
        option("Roti"); // full pricing: the option's price replaces the item's
        click(R.id.addToOrUpdateCartButton);
        waitForScreen(MenuItemsContainerFragment.class);
        openCart();
        // Under full pricing the row shows R 120.00, the option's price, in place of the item's.
        assertEquals(Arrays.asList("1 Lamb Curry R 120.00 Roti"), cartRows());
        assertEquals("Bo-Kaap Curry House", text(app.currentFragment.fragmentView, R.id.restaurantTextView));
    }

    /**
     * Taps the curry house, answers Yes to the clear-cart prompt, and opens its Curries category.
     */
    private ListView openCategoryAfterConfirm(ListView restaurants) {
        row(restaurants, R.id.restaurantName, "Bo-Kaap Curry House").performClick();
        settle();
        answer(R.id.yesButton);
        return openMenuCategory("Curries");
    }

    /** From a category's items back to the restaurant list. */
    private void backToRestaurants() {
        pressBack();
        waitForScreen(MenuCategoriesFragment.class);
        pressBack();
        waitForScreen(RestaurantFragment.class);
        pressBack();
        waitForScreen(RestaurantsFragment.class);
    }

    @Test
    public void specialDiscountWithVoucher() {
        View cart = cartUnderVoucherSpecial("15.00");
        assertEquals(View.VISIBLE, cart.findViewById(R.id.voucherLinearLayout).getVisibility());
        assertEquals("R 62.50", text(cart, R.id.totalTextView));

        enterVoucher("X1");
        assertEquals(app.getString(R.string.please_enter_valid_voucher), alertMessage());
        answer(R.id.okButton);
        assertEquals("R 62.50", text(cart, R.id.totalTextView));

        // At 15 %, R 62.50 gives a discount of 9.375, shown as R 9.38, and 62.50 − 9.38 = R 53.12;
        // the invalid code before this changed nothing.
        enterVoucher("WELCOME10");
        assertEquals("R 62.50", text(cart, R.id.subTotalTextView));
        assertEquals("- R 9.38", text(cart, R.id.discountTextView));
        assertEquals("R 53.12", text(cart, R.id.totalTextView));
    }

    /** A fractional percentage takes exactly that share: 12.5 % of R 62.50, rounded up to the cent. */
    @Test
    public void fractionalPercentageSpecial() {
        // 12.5 % of 62.50 is 7.8125, which becomes R 7.82, and 62.50 − 7.82 = R 54.68.
        View cart = cartUnderVoucherSpecial("12.50");
        enterVoucher("WELCOME10");
        assertEquals("- R 7.82", text(cart, R.id.discountTextView));
        assertEquals("R 54.68", text(cart, R.id.totalTextView));
    }

    /** Types a voucher code and leaves the field, as the cart checks it on focus loss. */
    private void enterVoucher(String code) {
        type(R.id.voucherEditText, code);
        // Focus is taken and then cleared, so the field sees the focus loss that triggers the
        // voucher check.
        view(R.id.voucherEditText).requestFocus();
        view(R.id.voucherEditText).clearFocus();
        settle();
    }

    /** A Chicken Burger in the cart at Mzansi Grill, whose special takes the given percentage with a voucher. */
    private View cartUnderVoucherSpecial(String percentage) {
        // The special is added to restaurant 2622 in the backend store before the login, so the
        // sync brings it to the app. The percentage is spliced in as a JSON string, its date range
        // encloses the present, and allWeek() supplies its operating hours.
        Store store = backend.getStore();
        synchronized (store) {
            store.restaurant(2622).add("specials", com.google.gson.JsonParser.parseString("[{\"idSpecial\": 1, \"active\": true,"
                    + " \"hasVoucher\": true, \"textToDisplay\": \"15% off with a voucher\", \"specialType\": {\"idSpecialType\": 1},"
                    + " \"startDate\": \"2020-01-01 00:00:00\", \"endDate\": \"2099-01-01 00:00:00\","
                    + " \"discounts\": [{\"idDiscount\": 1, \"value\": \"" + percentage + "\", \"discountType\": {\"idDiscountType\": 1}}],"
                    + " \"operatingHours\": [" + allWeek() + "]}]"));
        }
        ListView items = openCategory(loginAndWaitForList(), "Mzansi Grill", "Burgers");
        openItem(items, "Chicken Burger");
        click(R.id.addToOrUpdateCartButton);
        waitForScreen(MenuItemsContainerFragment.class);
        openCart();
        return app.currentFragment.fragmentView;
    }

    /**
     * A star counts as set when its drawable was created from asset_star_red.
     */
    private boolean starred(ListView items, String name) {
        ImageView star = row(items, R.id.nameTextView, name).findViewById(R.id.favouriteImageView);
        return shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.asset_star_red;
    }

    /**
     * True when user 1's "_favouriteItems" on the backend holds the item id; JsonPrimitive
     * equality compares numeric values, so a number stored as 301 matches 301.
     */
    private boolean favouriteOnTheBackend(int idMenuItem) {
        synchronized (backend.getStore()) {
            return Store.list(backend.getStore().user(1), "_favouriteItems").contains(new JsonPrimitive(idMenuItem));
        }
    }

    @Test
    public void favouriteItemsReachTheBackendAndShowTheirStars() {
        // Sea Point Sushi: Thandi has no favourite there yet
        ListView restaurants = loginAndWaitForList();
        ListView items = openCategory(restaurants, "Sea Point Sushi", "Rolls");
        assertFalse(starred(items, "Salmon California Roll (8)"));
        // Tapping the star sends item 301 to the backend; the test then dismisses the dialog that
        // follows.
        row(items, R.id.nameTextView, "Salmon California Roll (8)").findViewById(R.id.favouriteImageView).performClick();
        waitFor("301 a favourite on the backend", () -> favouriteOnTheBackend(301));
        answer(R.id.okButton);
        backToRestaurants();

        // Mzansi Grill: the Chicken Burger is a favourite on the backend
        items = openCategory(restaurants, "Mzansi Grill", "Burgers");
        assertTrue(starred(items, "Chicken Burger"));
        assertFalse(starred(items, "Classic Beef Burger"));
        row(items, R.id.nameTextView, "Chicken Burger").findViewById(R.id.favouriteImageView).performClick();
        // Tapping the star of an existing favourite removes 102 on the backend and clears its
        // star.
        waitFor("102 no longer a favourite", () -> !favouriteOnTheBackend(102));
        assertFalse(starred(items, "Chicken Burger"));
    }
}
