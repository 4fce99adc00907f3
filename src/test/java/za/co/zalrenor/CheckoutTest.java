package za.co.zalrenor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.fragment.CartFragment;
import za.co.zalrenor.fragment.CheckoutFragment;
import za.co.zalrenor.fragment.HistoryDetailFragment;
import za.co.zalrenor.fragment.HistoryListFragment;
import za.co.zalrenor.fragment.PaymentFragment;
import za.co.zalrenor.fragment.RestaurantsFragment;
import za.co.zalrenor.fragment.ShareFragment;
import za.co.zalrenor.model.InputRequest;
import za.co.zalrenor.model.User;

public class CheckoutTest extends AppHarness {
    /**
     * Order-item JSON spliced as it stands into a seeded order group; the burger's 69.00 plus its
     * options 5.00 and 15.00 gives the 89.00 total the tests seed, and the tea's two at 28.00 give
     * 56.00.
     */
    static final String BURGER = "{\"menuItem\": {\"idMenuItem\": 101}, \"name\": \"Classic Beef Burger\", \"qty\": 1, \"price\": \"69.00\","
            + " \"orderItemOptions\": [{\"menuItemOption\": {\"idMenuItemOption\": 1002}, \"name\": \"Side salad\", \"price\": \"5.00\","
            + " \"menuItemOptionPricingModel\": {\"idMenuItemOptionPricingModel\": 2}, \"menuItemOptionType\": {\"idMenuItemOptionType\": 1}, \"orderItemOptions\": []},"
            + " {\"menuItemOption\": {\"idMenuItemOption\": 1004}, \"name\": \"Bacon\", \"price\": \"15.00\","
            + " \"menuItemOptionPricingModel\": {\"idMenuItemOptionPricingModel\": 2}, \"menuItemOptionType\": {\"idMenuItemOptionType\": 2}, \"orderItemOptions\": []}]}";
    static final String TEA = "{\"menuItem\": {\"idMenuItem\": 106}, \"name\": \"Rooibos Iced Tea\", \"qty\": 2, \"price\": \"28.00\", \"orderItemOptions\": []}";
    static final String BREYANI = "{\"menuItem\": {\"idMenuItem\": 202}, \"name\": \"Chicken Breyani\", \"qty\": 1, \"price\": \"95.00\", \"orderItemOptions\": []}";

    /** Mzansi Grill open all day, and an earlier order of the user's with this item, the newest in the history. */
    private void seed(int idUser, String item, String total) {
        // Defaults to restaurant 2622; the name is only written into the seeded order.
        seed(2622, "Mzansi Grill", idUser, item, total);
    }

    private void seed(int idRestaurant, String name, int idUser, String item, String total) {
        synchronized (backend.getStore()) {
            JsonObject grill = backend.getStore().restaurant(idRestaurant);
            // Opening and delivery hours both span the whole day, so collection and delivery are
            // both available whatever time the test runs.
            grill.add("_hours", JsonParser.parseString("[\"00:00:00\", \"23:59:59\"]"));
            grill.add("_deliveryHours", JsonParser.parseString("[\"00:00:00\", \"23:59:59\"]"));
            // The group and its single order both take id 9010 and are appended at the end of
            // orderGroups; _cash marks the seeded order as paid in cash.
            backend.getStore().list("orderGroups").add(JsonParser.parseString("{\"idOrderGroup\": 9010, \"idUser\": " + idUser + ", \"user\": {\"idUser\": " + idUser + "},"
                + " \"forDelivery\": false, \"total\": \"" + total + "\", \"timestamp\": \"2025-02-01 12:00:00\", \"_cash\": true, \"orders\": [{\"idOrder\": 9010,"
                + " \"restaurant\": {\"idRestaurant\": " + idRestaurant + ", \"name\": \"" + name + "\"}, \"timestamp\": \"2025-02-01 12:00:00\", \"orderItems\": [" + item + "]}]}"));
        }
    }

    private JsonObject lastOrderGroup() {
        synchronized (backend.getStore()) {
            JsonArray groups = backend.getStore().list("orderGroups");
            return groups.get(groups.size() - 1).getAsJsonObject().deepCopy();
        }
    }

    /** From a screen with the person icon: the order history, once it lists orders. */
    private ListView openHistory() {
        openProfile();
        click(R.id.orderHistoryTextView);
        waitForScreen(HistoryListFragment.class);
        ListView list = view(R.id.listView);
        // Waits for laid-out child rows, not just an adapter, because callers read getChildAt(0)
        // straight away.
        waitFor("the orders listed", () -> list.getChildCount() > 0);
        return list;
    }

    /** Logs in, re-orders the newest order from the history and goes from the cart to checkout. */
    private void checkoutReorder(String email, String password) {
        logIn(email, password);
        // Row 0 is taken to be the seeded order; its detail screen offers adding all of its items
        // to the cart.
        openHistory().getChildAt(0).performClick();
        waitForScreen(HistoryDetailFragment.class);
        click(R.id.addToCartButton);
        waitForScreen(CartFragment.class);
        click(R.id.checkoutButton);
        waitForScreen(CheckoutFragment.class);
    }

    /** The text view under v showing this text or hint, or null. */
    private static TextView shown(View v, String text) {
        // Searches depth-first, so the first match in child order wins; matching the hint as well
        // lets an empty input field be found by its placeholder.
        if (v instanceof TextView && (text.equals(((TextView) v).getText().toString()) || text.equals(String.valueOf(((TextView) v).getHint())))) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = shown(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** The options and prices of the burger with a side salad and bacon, as the stand-in stored them. */
    private static void assertBurger(JsonObject order) {
        // Checks only the first order item and takes its options in stored order: side salad
        // (1002) first, then bacon (1004).
        JsonObject item = order.getAsJsonArray("orderItems").get(0).getAsJsonObject();
        assertEquals(101, item.getAsJsonObject("menuItem").get("idMenuItem").getAsInt());
        assertEquals(1, item.get("qty").getAsInt());
        assertEquals("69.00", item.get("price").getAsString());
        JsonArray options = item.getAsJsonArray("orderItemOptions");
        assertEquals(2, options.size());
        assertEquals(1002, options.get(0).getAsJsonObject().getAsJsonObject("menuItemOption").get("idMenuItemOption").getAsInt());
        assertEquals("5.00", options.get(0).getAsJsonObject().get("price").getAsString());
        assertEquals(1004, options.get(1).getAsJsonObject().getAsJsonObject("menuItemOption").get("idMenuItemOption").getAsInt());
        assertEquals("15.00", options.get(1).getAsJsonObject().get("price").getAsString());
    }

    @Test
    public void cashCollectionOrder() {
        // Seeded for user 5, the account that logs in below; no card is chosen, so the thank-you
        // asks for payment on collection.
        seed(5, BURGER, "89.00");
        checkoutReorder("pieter@example.com", "customer1");
        choose(R.id.deliveryOrCollectionChoice, "Collection");
        type(R.id.noteEditText, "No onions");
        // Collection adds no delivery fee and no card means no donation, so the total is the
        // seeded 89.00.
        assertEquals("R 89.00", ((TextView) view(R.id.totalTextView)).getText().toString());
        click(R.id.placeOrderButton);
        waitFor("the thank-you", () -> alertMessage() != null);

        JsonObject g = lastOrderGroup();
        int reference = g.get("idOrderGroup").getAsInt();
        assertEquals(5, g.get("idUser").getAsInt());
        assertTrue(g.get("_cash").getAsBoolean());
        assertFalse(g.get("forDelivery").getAsBoolean());
        assertEquals("89.00", g.get("total").getAsString());
        JsonObject order = g.getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals(2622, order.getAsJsonObject("restaurant").get("idRestaurant").getAsInt());
        assertEquals("No onions", order.get("note").getAsString());
        assertBurger(order);
        assertTrue(alertMessage(), alertMessage().contains("Your order reference number is: " + reference + ". Payment is to be made on collection"));

        // OK on the thank-you returns to the restaurant list with the cart emptied.
        alert().findViewById(R.id.okButton).performClick();
        waitForScreen(RestaurantsFragment.class);
        assertEquals(0, app.model.cart.size());
    }

    @Test
    public void cardDeliveryOrderPaidOnTheSecurePage() throws Exception {
        seed(1, BURGER, "89.00");
        checkoutReorder("thandi@example.com", "secret1");
        // This user's checkout starts on Delivery before anything is chosen.
        assertEquals("Delivery", ((CheckoutFragment) app.currentFragment).deliveryOrCollectionChoice.getSelectedLabel());
        choose(R.id.addressChoice, "Home");
        // Choosing the Home address (id 11 in the stored group) is what brings in the 15.00 fee.
        assertEquals("Delivery fee: R 15.00", ((TextView) view(R.id.deliveryAmountTextView)).getText().toString());
        click(R.id.payByCardTextView);
        choose(R.id.cardChoice, "My Visa (1111)");
        // 89.00, the JAM donation of 1.00 (ticked with the card) and the delivery fee
        assertEquals("R 105.00", ((TextView) view(R.id.totalTextView)).getText().toString());
        // Card orders are stored before payment: the group exists once the payment screen opens,
        // with total 105.00 = 89.00 + 1.00 + 15.00 and the fee kept on the order itself.
        click(R.id.placeOrderButton);
        waitForScreen(PaymentFragment.class);

        JsonObject g = lastOrderGroup();
        int reference = g.get("idOrderGroup").getAsInt();
        assertEquals(1, g.get("idUser").getAsInt());
        assertTrue(g.get("forDelivery").getAsBoolean());
        assertEquals(11, g.getAsJsonObject("address").get("idAddress").getAsInt());
        assertEquals(21, g.getAsJsonObject("card").get("idCard").getAsInt());
        assertEquals("1.00", g.get("_jam").getAsString());
        assertEquals("105.00", g.get("total").getAsString());
        JsonObject order = g.getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals("15.00", order.get("deliveryFee").getAsString());
        assertBurger(order);

        // The WebView does not load pages under Robolectric: the test fetches the page's Pay step itself
        // and hands the page it ends on to the app's WebViewClient.
        WebView web = view(R.id.webView);
        assertEquals(backend.getUrl() + "/pay?order=" + reference, shadowOf(web).getLastLoadedUrl());
        try (java.io.InputStream page = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            String html = new String(page.readAllBytes(), java.nio.charset.StandardCharsets.US_ASCII);
            assertTrue(html, html.contains("Amount: R 105.00"));
        }
        // HttpURLConnection follows redirects by default, so getURL() after the response is the
        // page Pay ends on; that URL goes to onPageFinished as a device WebView would report it.
        HttpURLConnection pay = (HttpURLConnection) new URL(backend.getUrl() + "/pay/confirm?order=" + reference).openConnection();
        assertEquals(200, pay.getResponseCode());
        shadowOf(web).getWebViewClient().onPageFinished(web, pay.getURL().toString());
        settle();
        // Confirming marks the group paid; Done then returns to the restaurants with an empty
        // cart, and the history's first row shows the card total.
        assertTrue(lastOrderGroup().get("_paid").getAsBoolean());
        tapRightEnd(view(R.id.simpleHeaderBar)); // Done
        waitForScreen(RestaurantsFragment.class);
        assertEquals(0, app.model.cart.size());
        assertEquals("R 105.00", ((TextView) openHistory().getChildAt(0).findViewById(R.id.totalTextView)).getText().toString());
    }

    @Test
    public void checkoutRefusals() {
        seed(1, TEA, "56.00");
        synchronized (backend.getStore()) {
            backend.getStore().user(1).getAsJsonArray("cards").get(0).getAsJsonObject().addProperty("expiry", "01/20");
        }
        checkoutReorder("thandi@example.com", "secret1");
        // Counted before any attempt: none of the three refusals below may add a group.
        int stored = backend.getStore().list("orderGroups").size();
        // delivery without an address
        click(R.id.placeOrderButton);
        assertEquals(app.getString(R.string.please_select_address_or_select_collection), alertMessage());
        answer(R.id.okButton);
        // R 56.00 is below the R 80.00 minimum for delivery within 5 km
        choose(R.id.addressChoice, "Home");
        // The delivery error shows as soon as the address is picked, and placing the order turns
        // the same text into the alert.
        TextView deliveryError = view(R.id.deliveryErrorTextView);
        assertEquals(View.VISIBLE, deliveryError.getVisibility());
        click(R.id.placeOrderButton);
        assertEquals(deliveryError.getText().toString(), alertMessage());
        answer(R.id.okButton);
        // an expired card: the stand-in answers "Invalid Expiry Date"
        choose(R.id.deliveryOrCollectionChoice, "Collection");
        click(R.id.payByCardTextView);
        choose(R.id.cardChoice, "My Visa (1111)");
        click(R.id.placeOrderButton);
        waitFor("the card error", () -> alertMessage() != null);
        assertEquals("Payment could not be processed. It appears that the your card is no longer valid.", alertMessage());
        // The count is unchanged and checkout stays on screen, so a refused card stores nothing.
        assertEquals(stored, backend.getStore().list("orderGroups").size());
        assertTrue(app.currentFragment instanceof CheckoutFragment);
    }

    /** An optional field whose pattern rejects empty text may be left empty: the order goes through. */
    @Test
    public void optionalPatternFieldLeftEmpty() {
        seed(7, "Bo-Kaap Curry House", 5, BREYANI, "95.00");
        synchronized (backend.getStore()) {
            // Walks three nested inputRequests levels down to the second entry, the Kerbside
            // option, and below makes its first nested field optional.
            JsonObject kerbside = backend.getStore().restaurant(7).getAsJsonArray("inputRequests").get(0).getAsJsonObject()
                    .getAsJsonArray("inputRequests").get(0).getAsJsonObject().getAsJsonArray("inputRequests").get(1).getAsJsonObject();
            kerbside.getAsJsonArray("inputRequests").get(0).getAsJsonObject().addProperty("mandatory", false);
        }
        checkoutReorder("pieter@example.com", "customer1");
        choose(R.id.deliveryOrCollectionChoice, "Collection");
        // Kerbside is found by its text and tapped, which shows its field; the field is left
        // empty.
        assertTrue(shown(app.currentFragment.fragmentView, "Kerbside").performClick());
        int stored = backend.getStore().list("orderGroups").size();
        click(R.id.placeOrderButton);
        waitFor("the thank-you", () -> alertMessage() != null);
        // Exactly one new group means the empty optional field did not block the order.
        assertEquals(stored + 1, backend.getStore().list("orderGroups").size());
    }

    @Test
    public void inputRequestsAnsweredThenShared() {
        seed(7, "Bo-Kaap Curry House", 5, BREYANI, "95.00");
        checkoutReorder("pieter@example.com", "customer1");
        choose(R.id.deliveryOrCollectionChoice, "Collection");
        View screen = app.currentFragment.fragmentView;
        // Collection details is visible once Collection is chosen, while the registration field
        // stays hidden until Kerbside is picked.
        assertTrue(shown(screen, "Collection details").isShown());
        TextView registration = shown(screen, "Car registration");
        assertFalse(registration.isShown());
        // the mandatory choice unanswered, then a registration the restaurant's pattern rejects
        click(R.id.placeOrderButton);
        // The alert lists the options of the unanswered mandatory choice, joined with commas.
        assertEquals("Please select one of the following options: At the counter, Kerbside", alertMessage());
        alert().findViewById(R.id.okButton).performClick();
        assertTrue(shown(screen, "Kerbside").performClick());
        assertTrue(registration.isShown());
        assertTrue(registration.requestFocus());
        // 12345 fails the restaurant's pattern; ND 123 GP with a trailing space passes, and the
        // answer stored for request 75 has the space trimmed.
        registration.setText("12345");
        click(R.id.placeOrderButton);
        assertEquals("Please enter a valid Car registration", alertMessage());
        alert().findViewById(R.id.okButton).performClick();
        registration.setText("ND 123 GP ");
        int stored = backend.getStore().list("orderGroups").size();
        click(R.id.placeOrderButton);
        waitFor("the thank-you", () -> alertMessage() != null);
        assertEquals(stored + 1, backend.getStore().list("orderGroups").size());

        JsonArray answers = lastOrderGroup().getAsJsonArray("orders").get(0).getAsJsonObject().getAsJsonArray("inputResponses");
        assertEquals(answers.toString(), 2, answers.size());
        for (JsonElement e : answers) {
            JsonObject answer = e.getAsJsonObject();
            int request = answer.getAsJsonObject("inputRequest").get("idInputRequest").getAsInt();
            // Request 72 must hold the chosen option and 75 the registration; any other id maps to
            // "?", so the assertion fails.
            assertEquals(request == 72 ? "Kerbside" : request == 75 ? "ND 123 GP" : "?", answer.get("response").getAsString());
        }
        // the stand-in's share message for the restaurant: the thank-you offers Share, which opens it for editing
        alert().findViewById(R.id.shareButton).performClick();
        waitForScreen(ShareFragment.class);
        assertEquals("I just ordered from Bo-Kaap Curry House on Appetite!", ((TextView) view(R.id.messageEditText)).getText().toString());
    }

    @Test
    public void paymentPageInsufficientOrFailureLeadsBackToCheckout() throws Exception {
        seed(1, TEA, "56.00");
        synchronized (backend.getStore()) {
            // A 20.00 balance on the first card is below the 57.00 charged, so confirming this
            // order ends on the Insufficient page.
            backend.getStore().user(1).getAsJsonArray("cards").get(0).getAsJsonObject().addProperty("_balance", "20.00");
        }
        checkoutReorder("thandi@example.com", "secret1");
        choose(R.id.deliveryOrCollectionChoice, "Collection");
        click(R.id.payByCardTextView);
        choose(R.id.cardChoice, "My Visa (1111)");
        // R 57.00 (with the JAM donation) is more than the card holds: Pay ends on Insufficient
        click(R.id.placeOrderButton);
        waitForScreen(PaymentFragment.class);
        // Read right after the payment screen opens, the last group is the one just stored for
        // this attempt.
        int reference = lastOrderGroup().get("idOrderGroup").getAsInt();
        WebView web = view(R.id.webView);
        HttpURLConnection pay = (HttpURLConnection) new URL(backend.getUrl() + "/pay/confirm?order=" + reference).openConnection();
        assertEquals(200, pay.getResponseCode());
        assertTrue(pay.getURL().toString(), pay.getURL().toString().contains("Insufficient"));
        shadowOf(web).getWebViewClient().onPageFinished(web, pay.getURL().toString());
        settle();
        tapRightEnd(view(R.id.simpleHeaderBar)); // Done
        // An unpaid result makes Done lead back to checkout and keeps the cart line, so the order
        // can be tried again.
        waitForScreen(CheckoutFragment.class);
        assertFalse(lastOrderGroup().get("_paid").getAsBoolean());
        assertEquals(1, app.model.cart.size());
        // tried again and cancelled on the page: Failure
        click(R.id.placeOrderButton);
        waitForScreen(PaymentFragment.class);
        int again = lastOrderGroup().get("idOrderGroup").getAsInt();
        // A second attempt stores a new group rather than reusing the unpaid one.
        assertNotEquals(reference, again);
        web = view(R.id.webView);
        assertEquals(backend.getUrl() + "/pay?order=" + again, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, backend.getUrl() + "/pay/Failure?order=" + again);
        settle();
        tapRightEnd(view(R.id.simpleHeaderBar)); // Done
        waitForScreen(CheckoutFragment.class);
        assertFalse(lastOrderGroup().get("_paid").getAsBoolean());
        assertEquals(1, app.model.cart.size());
    }

    /** A customer read with no response list (null) still keeps an answer given at checkout. */
    @Test
    public void answerKeptForAUserReadWithoutResponses() {
        launch();
        // The user JSON has inputResponses explicitly null; saveInputResponse must create the list
        // and put the answer at index 0.
        User user = app.gson.fromJson("{\"idUser\": 5, \"inputResponses\": null, \"addresses\": [], \"cards\": []}", User.class);
        app.model.setCurrentUser(user);
        InputRequest request = new InputRequest();
        request.setIdInputRequest(3);
        // Called on the data loader directly, with a request that holds only an id.
        app.dataLoader.saveInputResponse(request, "Gate 4");
        assertEquals("Gate 4", user.getInputResponses().get(0).getResponse());
    }
}
