/*
 * Tests the address book and saved cards under Robolectric by logging in, driving the address,
 * map, card and expiry screens, and checking what the backend stored. The address tests cover
 * geocoding from the form, moving the map pin and editing. They also cover deleting, the
 * save-changes prompt and the search list at checkout. The card test covers field validation and
 * adding and removing a card. The helpers read list rows as joined text and copy stored JSON out
 * under the store's lock.
 */
package za.co.zalrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.fragment.AddressBookFragment;
import za.co.zalrenor.fragment.AddressFragment;
import za.co.zalrenor.fragment.AddressMapFragment;
import za.co.zalrenor.backend.Store;
import za.co.zalrenor.fragment.CardFragment;
import za.co.zalrenor.fragment.CheckoutFragment;
import za.co.zalrenor.fragment.ExpiryDateFragment;
import za.co.zalrenor.fragment.PaymentOptionsFragment;
import za.co.zalrenor.widget.SmartEditText;

/** The address book and saved cards. */
public class AddressCardTest extends AppHarness {

    @Test
    public void addByMapPinEditAndDeleteAddress() {
        logInToProfile("thandi@example.com", "secret1");
        click(R.id.manageAddressBookTextView);
        waitForScreen(AddressBookFragment.class);
        // Passing rows() as the message makes a failure print what the list showed.
        assertTrue(rows(), rows().contains("Home") && rows().contains("Work"));

        // add: Thandi has Home and Work, so the form asks for a name; Next geocodes, the map shows the pin
        click(R.id.addAddressButton);
        waitForScreen(AddressFragment.class);
        type(R.id.saveAsEditText, "Gym");
        type(R.id.streetEditText, "1 Nowhere Lane");
        type(R.id.suburbEditText, "Sandton");
        type(R.id.cityEditText, "Johannesburg");
        type(R.id.postalEditText, "2196");
        click(R.id.nextButton);
        waitFor("the not-found alert", () -> alert() != null); // an address the geocoder cannot find is refused
        assertEquals(app.getString(R.string.unable_to_find_address), alertMessage());
        // After OK the form stays open and nothing is stored, so the user can correct the street.
        answer(R.id.okButton);
        assertEquals(AddressFragment.class, app.currentFragment.getClass());
        assertNull(stored("Gym"));
        // Only the street changes; name, suburb, city and postal code keep what was typed before.
        type(R.id.streetEditText, "3 Rivonia Road");
        click(R.id.nextButton);
        waitForScreen(AddressMapFragment.class);
        AddressMapFragment map = (AddressMapFragment) app.currentFragment;
        // The callback runs once the map is ready. Done later saves the camera target, not the
        // geocoded point, as the latitude check below shows.
        map.mapFragment.getMapAsync(m -> {
            assertEquals(-26.1076, m.getCameraPosition().target.latitude, 1e-6); // geocoded position
            m.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-26.1080, 28.0570), 15f)); // the user drags the map
        });
        click(R.id.doneButton);
        waitForScreen(AddressBookFragment.class);
        // The new address appears in the backend store under the name typed in the form.
        JsonObject gym = stored("Gym");
        assertNotNull(gym);
        assertEquals("3 Rivonia Road", gym.get("street").getAsString());
        assertEquals(-26.1080, gym.get("lat").getAsDouble(), 1e-6);
        assertTrue(rows(), rows().contains("Gym"));

        // edit the work address: new street, geocoded again, saved from the map
        row("Work").performClick();
        // Clicking the row opened the form filled from that address.
        waitForScreen(AddressFragment.class);
        assertEquals("100 Main Road", ((TextView) view(R.id.streetEditText)).getText().toString());
        type(R.id.streetEditText, "71 Wale Street");
        type(R.id.suburbEditText, "Bo-Kaap");
        type(R.id.postalEditText, "8001");
        click(R.id.nextButton);
        waitForScreen(AddressMapFragment.class);
        click(R.id.doneButton);
        waitForScreen(AddressBookFragment.class);
        // The backend keeps the type of a home or work address as a one-letter name, H or W, while
        // the list shows the full word.
        JsonObject work = stored("W");
        // The unchanged id 12 shows that the edit updated the address in place instead of adding
        // one.
        assertEquals(12, work.get("idAddress").getAsInt());
        assertEquals("71 Wale Street", work.get("street").getAsString());
        // The new latitude shows the changed street was geocoded again, though the pin was left
        // where the map put it.
        assertEquals(-33.9205, work.get("lat").getAsDouble(), 1e-6);
        assertTrue(rows(), rows().contains("Bo-Kaap"));

        // delete the home address after confirming
        row("Home").findViewById(R.id.removeButton).performClick();
        // The remove button sits inside the row; settle lets the confirm dialog appear before it
        // is answered.
        settle();
        answer(R.id.yesButton);
        // Store and list are awaited separately, since each updates on its own.
        waitFor("home address deleted", () -> stored("H") == null);
        waitFor("list without it", () -> !rows().contains("Home"));
        // Two remain: Work and the new Gym.
        assertEquals(2, app.model.getCurrentUser().getAddresses().size());
    }

    /** Leaving a new address with "Yes" but no type chosen asks again next time; a street with "&" is still found. */
    @Test
    public void unsavedAddressAsksAgainAndAmpersandStreetFound() {
        logInToProfile("pieter@example.com", "customer1");
        click(R.id.manageAddressBookTextView);
        waitForScreen(AddressBookFragment.class);
        click(R.id.addAddressButton);
        waitForScreen(AddressFragment.class);
        type(R.id.streetEditText, "Shop 2 & 3, 3 Rivonia Road");
        type(R.id.suburbEditText, "Sandton");
        type(R.id.cityEditText, "Johannesburg");
        type(R.id.postalEditText, "2196");
        // Leaving the unsaved form asks whether to keep the changes.
        pressBack();
        assertEquals(app.getString(R.string.save_changes), alertMessage());
        answer(R.id.yesButton);
        answer(R.id.okButton); // no address type chosen
        // The refused save kept nothing, so backing out again brings the same question.
        pressBack();
        assertEquals(app.getString(R.string.save_changes), alertMessage());
        answer(R.id.yesButton);
        answer(R.id.okButton);

        // With a type chosen, Next reaches the map, so the street with an ampersand was found.
        option(view(R.id.saveAsChoice), "Work").performClick();
        click(R.id.nextButton);
        waitForScreen(AddressMapFragment.class);
    }

    @Test
    public void addAndRemoveCard() {
        logInToProfile("thandi@example.com", "secret1");
        click(R.id.managePaymentOptionsTextView);
        waitForScreen(PaymentOptionsFragment.class);
        // Thandi starts with a card saved as My Visa.
        assertTrue(rows(), rows().contains("My Visa"));

        click(R.id.addCardButton);
        waitForScreen(CardFragment.class);
        type(R.id.saveAsEditText, "Shopping");
        ((ViewGroup) view(R.id.creditCardChoice)).getChildAt(1).performClick();
        // The click above picks the second brand; the stored card's idCardBrand of 1, checked
        // below, comes from that pick.
        type(R.id.nameOnCardEditText, "T Nkosi");
        typeFocused(R.id.creditCardEditText, "5555555555554445"); // fails the Luhn check
        // Tapping the expiry field opens a separate picker screen; Done returns to the card form
        // with the field's text set.
        click(R.id.expiryDateEditText);
        waitForScreen(ExpiryDateFragment.class);
        ((ViewGroup) view(R.id.monthLinearLayout)).getChildAt(5).performClick(); // 06 June
        ((ViewGroup) view(R.id.yearLinearLayout)).getChildAt(1).performClick(); // next year
        tapRightEnd(view(R.id.simpleHeaderBar)); // Done
        waitForScreen(CardFragment.class);
        // The expected text is the two-digit month, a slash, then the year after the current one
        // taken modulo 100 and zero-padded to two digits.
        String expiry = String.format("06/%02d", (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1) % 100);
        assertEquals(expiry, ((TextView) view(R.id.expiryDateEditText)).getText().toString());
        // Two digits fail the three-digit CVV check.
        typeFocused(R.id.cvvEditText, "12");
        click(R.id.submitButton);
        assertEquals(app.getString(R.string.please_enter_valid_values), alertMessage());
        answer(R.id.okButton);
        // The card number shows its error after the refused submit; the CVV is checked through
        // isValid instead.
        assertTrue(((SmartEditText) view(R.id.creditCardEditText)).isErrorShown());
        assertFalse(((SmartEditText) view(R.id.cvvEditText)).isValid());
        // Nothing was stored under the new name.
        assertNull(storedCard("Shopping"));
        // With both fields corrected, the same form now submits and returns to the card list.
        typeFocused(R.id.creditCardEditText, "5555555555554444");
        typeFocused(R.id.cvvEditText, "123");
        click(R.id.submitButton);
        waitForScreen(PaymentOptionsFragment.class);
        JsonObject card = storedCard("Shopping");
        assertNotNull(card);
        // Only the last four digits are stored, next to the expiry picked above.
        assertEquals("4444", card.get("last").getAsString());
        assertEquals(expiry, card.get("expiry").getAsString());
        assertEquals(1, card.getAsJsonObject("cardBrand").get("idCardBrand").getAsInt());
        waitFor("the new card listed", () -> rows().contains("Shopping"));
        // The list shows the number masked except for those four digits.
        assertTrue(rows(), rows().contains("**** **** **** 4444"));

        // Removing a card needs the same confirm step as deleting an address.
        row("My Visa").findViewById(R.id.removeButton).performClick();
        settle();
        answer(R.id.yesButton);
        waitFor("card removed", () -> storedCard("My Visa") == null);
        waitFor("list without it", () -> !rows().contains("My Visa"));
        assertTrue(rows(), rows().contains("Shopping"));
    }

    @Test
    public void addAddressBySearchAtCheckout() {
        openAllDay(2622); // and delivering all day, so the test does not depend on the time it runs
        synchronized (backend.getStore()) {
            // The delivery window is stored as two time strings covering the whole day.
            backend.getStore().restaurant(2622).add("_deliveryHours", JsonParser.parseString("[\"00:00:00\", \"23:59:59\"]"));
        }
        // The call-centre login orders for a chosen customer, and the new address ends up stored
        // on that customer, user 5.
        logIn("callcentre@example.com", "agent123");
        selectCustomer(5); // the caller, Pieter
        waitFor("the grill listed", () -> row("Mzansi Grill") != null);
        row("Mzansi Grill").performClick();
        waitForScreen(CheckoutFragment.class);
        // Choosing delivery brings up the address choice with its add-new entry.
        option(view(R.id.deliveryOrCollectionChoice), "Delivery").performClick();
        settle();
        option(view(R.id.addressChoice), app.getString(R.string.add_new_address)).performClick();
        waitForScreen(AddressFragment.class);

        // typing searches; a search with no match empties the list, and without a picked position Done is refused
        type(R.id.streetEditText, "3 Rivonia Road");
        type(R.id.suburbEditText, "Sandton");
        // getCount reads the adapter, so it sees results before any row is laid out.
        waitFor("a search result", () -> ((ListView) view(R.id.resultsListView)).getCount() > 0);
        type(R.id.streetEditText, "1 Nowhere Lane");
        waitFor("no search result", () -> ((ListView) view(R.id.resultsListView)).getCount() == 0);
        // Postal code and type are set, so the missing position is what the refusal below is
        // about.
        type(R.id.postalEditText, "4001");
        option(view(R.id.saveAsChoice), "Work").performClick();
        click(R.id.nextButton);
        assertEquals(app.getString(R.string.please_enter_valid_values), alertMessage());
        answer(R.id.okButton);

        // picking a result fills street, city, postal code and position; Done saves it for the checkout
        type(R.id.streetEditText, "3 Rivonia Road");
        // getChildCount is used here because the row itself is clicked next, and only laid-out
        // rows exist as children.
        waitFor("a search result", () -> ((ListView) view(R.id.resultsListView)).getChildCount() > 0);
        ListView results = view(R.id.resultsListView);
        assertTrue(texts(results.getChildAt(0)), texts(results.getChildAt(0)).contains("3 Rivonia Road, Sandton, Johannesburg"));
        // filling the fields searches once more; that search is let finish before leaving
        boolean[] searched = {false};
        // Registered before the click so the search the pick sets off is not missed.
        results.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                searched[0] = true;
            }
        });
        results.getChildAt(0).performClick();
        waitFor("the search after the pick", () -> searched[0]);
        assertEquals("3 Rivonia Road", ((TextView) view(R.id.streetEditText)).getText().toString());
        assertEquals("Johannesburg", ((TextView) view(R.id.cityEditText)).getText().toString());
        // The pick overwrote the postal code typed earlier with the result's own.
        assertEquals("2196", ((TextView) view(R.id.postalEditText)).getText().toString());
        // Next saves the address and goes straight back to checkout rather than to the map.
        click(R.id.nextButton);
        waitForScreen(CheckoutFragment.class);
        synchronized (backend.getStore()) {
            // The new work address is stored on Pieter, user 5, with id 100.
            JsonObject work = Store.find(backend.getStore().user(5).getAsJsonArray("addresses"), "idAddress", 100);
            assertEquals("W", work.get("name").getAsString());
            assertEquals("3 Rivonia Road", work.get("street").getAsString());
            assertEquals(-26.1076, work.get("lat").getAsDouble(), 1e-6);
        }
        // Checkout selects the new address and lists it by its type.
        assertEquals(100, app.model.selectedDeliveryAddress.getIdAddress());
        assertTrue(texts(view(R.id.addressChoice)), texts(view(R.id.addressChoice)).contains("Work"));
    }

    // ---- helpers ----

    /** Logs in with a maps app installed (adding an address needs one) and opens the profile. */
    private void logInToProfile(String email, String password) {
        logIn(email, password);
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(app.getPackageManager()).installPackage(maps);
        openProfile();
    }

    /** Types as a user does: the field has the focus while typing (validators check on focus loss). */
    private void typeFocused(int id, String text) {
        // Asserting requestFocus makes sure the field really took focus, since otherwise its
        // focus-loss check would not run.
        assertTrue(view(id).requestFocus());
        type(id, text);
    }

    /** The texts of the list on screen, row by row. */
    private String rows() {
        // Only rows the ListView has laid out are children, so rows scrolled off screen are left
        // out.
        ListView list = view(R.id.listView);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            b.append(texts(list.getChildAt(i))).append('\n');
        }
        return b.toString();
    }

    /**
     * Returns the first laid-out row whose text contains the string, or null. The match is by
     * substring, so a short text can hit a longer row.
     */
    private View row(String text) {
        ListView list = view(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Walks the view tree depth-first; each TextView adds its text and a space, and other leaves
     * add nothing.
     */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /**
     * Returns the first card of the logged-in user with exactly this name, or null.
     */
    private JsonObject storedCard(String name) {
        synchronized (backend.getStore()) {
            JsonObject user = backend.getStore().user(app.model.getCurrentUser().getIdUser());
            for (JsonElement e : user.getAsJsonArray("cards")) {
                if (name.equals(e.getAsJsonObject().get("name").getAsString())) {
                    // A deep copy is returned so the caller can read it after the lock is released
                    // without the backend changing it underneath.
                    return e.getAsJsonObject().deepCopy();
                }
            }
            return null;
        }
    }

    /** The address of the logged-in user stored by the backend under the given name. */
    private JsonObject stored(String name) {
        synchronized (backend.getStore()) {
            JsonObject user = backend.getStore().user(app.model.getCurrentUser().getIdUser());
            // Names are matched exactly, so the one-letter names of home and work addresses must
            // be passed as stored.
            for (JsonElement e : user.getAsJsonArray("addresses")) {
                if (name.equals(e.getAsJsonObject().get("name").getAsString())) {
                    return e.getAsJsonObject().deepCopy();
                }
            }
            return null;
        }
    }
}
