/*
 * Tests the restaurant list and its search, cuisine and filter controls, favourites, the detail
 * screen, and the open-hours and distance rules of Restaurant. Most tests start with
 * loginAndWaitForList, which sets opening hours on the backend's four restaurants and then waits
 * until the synced list is complete, so the open badges and the expected lists are fixed. shown,
 * waitForShown and card read cards by building every adapter row afresh, so rows scrolled out of
 * view still count. freshFilter resets the Filter singleton before and after each test, so a
 * toggle set in one test cannot narrow the list in the next.
 */
package za.co.zalrenor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.backend.Store;
import za.co.zalrenor.fragment.RestaurantFragment;
import za.co.zalrenor.model.Filter;
import za.co.zalrenor.model.OperatingHour;
import za.co.zalrenor.model.Restaurant;
import za.co.zalrenor.widget.CuisineCardView;
import za.co.zalrenor.widget.RestaurantCardView;

public class RestaurantsTest extends AppHarness {

    /** The filter is a process-wide singleton: each test starts, like a fresh app, with none set, and leaves none. */
    @Before
    @After
    public void freshFilter() throws Exception {
        // The constructor and the static instance field are reached by reflection and made
        // accessible. Setting the field on null replaces the singleton with a newly built filter.
        Constructor<Filter> create = Filter.class.getDeclaredConstructor();
        create.setAccessible(true);
        Field instance = Filter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, create.newInstance());
    }

    /** Sea Point Sushi is closed all day, the others open all day; logs Thandi in and waits for the synced list. */
    private ListView loginAndWaitForList() {
        Store store = backend.getStore();
        synchronized (store) {
            for (int id : new int[] {2622, 7, 12, 15}) {
                JsonArray hours = new JsonArray();
                hours.add("00:00:00");
                // Restaurant 12 opens at 00:00:00 and closes at 00:00:01, so it is closed for all
                // but the first second of the day; the other three run until 23:59:59.
                hours.add(id == 12 ? "00:00:01" : "23:59:59");
                store.restaurant(id).add("_hours", hours);
            }
        }
        logIn("thandi@example.com", "secret1");
        ListView list = view(R.id.listView);
        // Five rows are the header spacer plus four cards. Restaurant 7 being a favourite shows
        // that the user's favourites have synced as well.
        waitFor("the synced list", () -> list.getCount() == 5 && app.model.findRestaurant(7).isFavourite());
        return list;
    }

    /** The names of the cards the list shows, in order (the list's first row is the header spacer). */
    private List<String> shown(ListView list) {
        settle();
        List<String> names = new ArrayList<>();
        // Starts at 1 to skip the header spacer at row 0.
        for (int i = 1; i < list.getCount(); i++) {
            // A null convertView makes the adapter build a new card for each row, whether or not
            // it is on screen.
            View card = list.getAdapter().getView(i, null, list);
            names.add(((TextView) card.findViewById(R.id.restaurantName)).getText().toString());
        }
        return names;
    }

    private void waitForShown(ListView list, String... names) {
        waitFor(Arrays.toString(names), () -> shown(list).equals(Arrays.asList(names)));
    }

    private RestaurantCardView card(ListView list, String name) {
        for (int i = 1; i < list.getCount(); i++) {
            View card = list.getAdapter().getView(i, null, list);
            if (((TextView) card.findViewById(R.id.restaurantName)).getText().toString().equals(name)) {
                return (RestaurantCardView) card;
            }
        }
        // Failing here names the missing card, instead of a null cast further on.
        throw new AssertionError("no card " + name);
    }

    @Test
    public void listSearchAndCuisine() {
        ListView list = loginAndWaitForList();
        waitForShown(list, "Sandton Pizza Co", "Mzansi Grill", "Bo-Kaap Curry House", "Sea Point Sushi");
        RestaurantCardView sandton = card(list, "Sandton Pizza Co");
        assertEquals("15.9 km", ((TextView) sandton.findViewById(R.id.restaurantDistance)).getText().toString());
        assertEquals(View.VISIBLE, sandton.findViewById(R.id.openImageView).getVisibility());
        // Restaurant 12, closed by loginAndWaitForList, shows no open badge.
        assertEquals(View.GONE, card(list, "Sea Point Sushi").findViewById(R.id.openImageView).getVisibility());

        click(R.id.searchIcon);
        // Typing "Pi" keeps only the one name that contains it; clearing the text brings all four
        // back.
        type(R.id.searchEditText, "Pi");
        waitForShown(list, "Sandton Pizza Co");
        type(R.id.searchEditText, "");
        waitForShown(list, "Sandton Pizza Co", "Mzansi Grill", "Bo-Kaap Curry House", "Sea Point Sushi");

        // Tapping the header opens the cuisine list.
        tap(view(R.id.quickReturnBarHeader), 1, 1);
        ListView cuisines = view(R.id.cuisineListView);
        assertEquals(View.VISIBLE, cuisines.getVisibility());
        View curry = null;
        // Only cuisine rows laid out as children are searched; if several matched, the last one
        // would be kept.
        for (int i = 0; i < cuisines.getChildCount(); i++) {
            View c = cuisines.getChildAt(i);
            if (c instanceof CuisineCardView && ((CuisineCardView) c).getCuisineTag().getName().equals("Curry")) curry = c;
        }
        assertNotNull("Curry in the cuisine list", curry);
        curry.performClick();
        waitForShown(list, "Bo-Kaap Curry House");
    }

    @Test
    public void specialBadgeShownOnceLoaded() {
        synchronized (backend.getStore()) {
            // Gives restaurant 15 one active voucher special valid all week. Its card must show
            // the special badge, and a restaurant without specials must not.
            backend.getStore().restaurant(15).add("specials", JsonParser.parseString("[{\"idSpecial\": 2, \"active\": true,"
                    + " \"hasVoucher\": true, \"textToDisplay\": \"R 20 off with a voucher\", \"specialType\": {\"idSpecialType\": 1},"
                    + " \"startDate\": \"2020-01-01 00:00:00\", \"endDate\": \"2099-01-01 00:00:00\","
                    + " \"discounts\": [{\"idDiscount\": 2, \"value\": \"20.00\", \"discountType\": {\"idDiscountType\": 2}}],"
                    + " \"operatingHours\": [" + allWeek() + "]}]"));
        }
        ListView list = loginAndWaitForList();
        assertEquals(View.VISIBLE, card(list, "Sandton Pizza Co").findViewById(R.id.specialImageView).getVisibility());
        assertEquals(View.GONE, card(list, "Mzansi Grill").findViewById(R.id.specialImageView).getVisibility());
    }

    @Test
    public void filtersNarrowTheList() {
        ListView list = loginAndWaitForList();
        click(R.id.filterIcon);
        // Each toggle is tapped again to clear it before the next one is tried, so every
        // expectation reflects one filter alone.
        tap(view(R.id.halaalToggleButton), 1, 1);
        waitForShown(list, "Bo-Kaap Curry House");
        tap(view(R.id.halaalToggleButton), 1, 1);
        tap(view(R.id.kosherToggleButton), 1, 1);
        waitForShown(list, "Sandton Pizza Co");
        tap(view(R.id.kosherToggleButton), 1, 1);
        tap(view(R.id.deliveryToggleButton), 1, 1);
        waitForShown(list, "Sandton Pizza Co", "Mzansi Grill", "Bo-Kaap Curry House");
        // Delivery and payment together narrow the three delivery restaurants to two.
        tap(view(R.id.paymentToggleButton), 1, 1);
        waitForShown(list, "Sandton Pizza Co", "Mzansi Grill");
        tap(view(R.id.deliveryToggleButton), 1, 1);
        tap(view(R.id.paymentToggleButton), 1, 1);
        // With only the open filter set, closed restaurant 12 drops out.
        tap(view(R.id.openToggleButton), 1, 1);
        waitForShown(list, "Sandton Pizza Co", "Mzansi Grill", "Bo-Kaap Curry House");
    }

    @Test
    public void favouriteReachesTheBackend() {
        ListView list = loginAndWaitForList();
        ImageView star = card(list, "Mzansi Grill").findViewById(R.id.favouriteImageView);
        // getCreatedFromResId tells which drawable the star shows: empty before the click, filled
        // after it.
        assertEquals(R.drawable.asset_star_red_empty, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals(R.drawable.asset_star_red, shadowOf(star.getDrawable()).getCreatedFromResId());
        Store store = backend.getStore();
        // The backend keeps user 1's favourites as a comma-separated string, so the id is matched
        // as a whole item after splitting. A substring test would also match an id such as 26220.
        waitFor("the favourite on the backend", () -> {
            synchronized (store) {
                return Arrays.asList(Store.str(store.user(1), "favourites").split(",")).contains("2622");
            }
        });
        click(R.id.favouriteIcon);
        // The favourites filter leaves 2622 and 7, the favourite seen at login.
        waitForShown(list, "Mzansi Grill", "Bo-Kaap Curry House");
    }

    @Test
    public void detailsShowTheRestaurant() {
        ListView list = loginAndWaitForList();
        // The app saves a progress image named after the restaurant id in its files directory; the
        // test waits until it is non-empty before opening the details.
        waitFor("the progress image saved", () -> new java.io.File(app.getFilesDir(), "2622.png").length() > 0);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); // the user allows the storage request
        card(list, "Mzansi Grill").performClick();
        waitForScreen(RestaurantFragment.class);
        assertEquals("Mzansi Grill", app.currentFragment.headerBar.headerLabel);
        assertEquals("12 Cradock Avenue\nRosebank\nJohannesburg\n2196", ((TextView) view(R.id.addressTextView)).getText().toString());
        assertEquals("0114470001", ((TextView) view(R.id.telephoneTextView)).getText().toString());
        assertEquals("All day", ((TextView) view(R.id.mondayOpeningHoursTextView)).getText().toString());
        ImageView logo = view(R.id.logoImageView);
        waitFor("the logo from the backend", () -> logo.getDrawable() instanceof BitmapDrawable);
        // Child 2 is the third row of the delivery table; its three cells hold the zone, the fee
        // and the second amount, joined with spaces.
        TableRow zone = (TableRow) ((ViewGroup) view(R.id.deliveryTableLayout)).getChildAt(2);
        assertEquals("5km - 10km R 30.00 R 150.00", ((TextView) zone.getChildAt(0)).getText() + " "
                + ((TextView) zone.getChildAt(1)).getText() + " " + ((TextView) zone.getChildAt(2)).getText());

        click(R.id.telephoneTextView);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call URI is compared exactly, including the space after "tel:".
        assertEquals("tel: 0114470001", call.getData().toString());
        click(R.id.mapButton);
        // The map intent's URL gives the device position as the start and the restaurant's
        // coordinates as the destination.
        assertEquals("http://maps.google.com/maps?saddr=-25.97559,28.118121&daddr=-26.1458,28.0416",
                shadowOf(app).getNextStartedActivity().getData().toString());
    }

    @Test
    public void openHoursAndDistanceRules() {
        launch();
        // Calendar numbers Sunday as 1 through Saturday as 7, and the test uses that numbering as
        // the week-day id. today % 7 + 1 is tomorrow: Saturday 7 gives 1, Sunday.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        Restaurant restaurant = new Restaurant();
        restaurant.setOperatingHours(hours(today, "00:00:00", "23:59:59"));
        assertTrue("open all day today", restaurant.isOpen());
        restaurant.setOperatingHours(hours(today % 7 + 1, "00:00:00", "23:59:59"));
        assertFalse("open only tomorrow", restaurant.isOpen());
        restaurant.setOperatingHours(new ArrayList<>());
        // An empty list of hours counts as closed.
        assertFalse("no hours", restaurant.isOpen());

        Location here = new Location("");
        here.setLatitude(-26.1458);
        here.setLongitude(28.0416);
        // The restaurant is 0.008 degrees of longitude east of here at the same latitude, about
        // 0.008 × 111.3 km × cos 26.15° ≈ 800 m, so its distance shows as three digits in metres.
        restaurant.setLat(-26.1458);
        restaurant.setLng(28.0496);
        restaurant.updateDistance(here);
        Restaurant far = new Restaurant();
        // The far restaurant is 0.0382 degrees north (about 4.25 km) and 0.0151 degrees east
        // (about 1.51 km), about 4.51 km in all, which is shown with one decimal as "4.5 km".
        far.setLat(-26.1076);
        far.setLng(28.0567);
        far.updateDistance(here);
        assertTrue(restaurant.getFormattedDistance(), restaurant.getFormattedDistance().matches("[1-9]\\d\\d m"));
        assertEquals("4.5 km", far.getFormattedDistance());
        // compareTo orders by distance, nearest first, and is checked in both directions.
        assertTrue("nearest first", restaurant.compareTo(far) < 0 && far.compareTo(restaurant) > 0);
    }

    private static ArrayList<OperatingHour> hours(int weekDay, String open, String close) {
        OperatingHour hour = new OperatingHour();
        hour.setIdWeekDay(weekDay);
        hour.setOpen(open);
        hour.setClose(close);
        return new ArrayList<>(Arrays.asList(hour));
    }
}
