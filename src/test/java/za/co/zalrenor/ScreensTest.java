/*
 * Reaches each screen from the control the app uses to open it, then returns with Back, and checks
 * after every step which fragment is current. open clicks a view and waits for the target screen;
 * back presses Back and waits for the expected one. openAndBack records the current screen's class
 * before leaving, so it can wait for exactly that screen on return. Each test walks its screens in
 * one session, so every step depends on the screen the step before left open.
 */
package za.co.zalrenor;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import za.co.zalrenor.fragment.AddressBookFragment;
import za.co.zalrenor.fragment.AddressFragment;
import za.co.zalrenor.fragment.AddressMapFragment;
import za.co.zalrenor.fragment.CardFragment;
import za.co.zalrenor.fragment.CartFragment;
import za.co.zalrenor.fragment.CartItemFragment;
import za.co.zalrenor.fragment.CheckoutFragment;
import za.co.zalrenor.fragment.ExpiryDateFragment;
import za.co.zalrenor.fragment.FeedbackFragment;
import za.co.zalrenor.fragment.ForgotPasswordFragment;
import za.co.zalrenor.fragment.HistoryDetailFragment;
import za.co.zalrenor.fragment.HistoryListFragment;
import za.co.zalrenor.fragment.LoginFragment;
import za.co.zalrenor.fragment.MenuCategoriesFragment;
import za.co.zalrenor.fragment.MenuItemFragment;
import za.co.zalrenor.fragment.MenuItemsContainerFragment;
import za.co.zalrenor.fragment.NotificationSettingsFragment;
import za.co.zalrenor.fragment.PaymentOptionsFragment;
import za.co.zalrenor.fragment.PersonalDetailsFragment;
import za.co.zalrenor.fragment.ProfileAddressFragment;
import za.co.zalrenor.fragment.ProfileFragment;
import za.co.zalrenor.fragment.RestaurantFragment;
import za.co.zalrenor.fragment.RestaurantsFragment;
import za.co.zalrenor.fragment.ShareFragment;
import za.co.zalrenor.fragment.UpdatePasswordFragment;
import za.co.zalrenor.main.BaseFragment;

/** The screens no job test opens or leaves, opened from where the app opens them and left with Back. */
public class ScreensTest extends AppHarness {

    private void back(Class<? extends BaseFragment> to) {
        pressBack();
        waitForScreen(to);
    }

    private void open(View v, Class<? extends BaseFragment> screen) {
        v.performClick();
        waitForScreen(screen);
    }

    /** Opens the screen behind a button and comes back with Back. */
    private void openAndBack(int button, Class<? extends BaseFragment> screen) {
        // Read before the click, since currentFragment changes once the new screen opens.
        Class<? extends BaseFragment> from = app.currentFragment.getClass();
        open(view(button), screen);
        back(from);
    }

    private ListView list(int id) {
        ListView list = view(id);
        // Rows appear only after their data loads. The id's resource entry name labels the wait.
        waitFor("rows in " + app.getResources().getResourceEntryName(id), () -> list.getChildCount() > 0);
        return list;
    }

    private void logIn() {
        launch();
        open(view(R.id.loginButton), LoginFragment.class);
        // The forgot-password screen is opened and left before the credentials are typed, so the
        // login form is used after a return.
        openAndBack(R.id.forgotPassword, ForgotPasswordFragment.class);
        type(R.id.emailEditText, "thandi@example.com");
        type(R.id.passwordEditText, "secret1");
        open(view(R.id.loginButton), RestaurantsFragment.class);
        // Waits for both the user and the end of the screen transition, because the next clicks
        // need a settled screen.
        waitFor("logged in", () -> app.model.getCurrentUser() != null && !app.isTransitionInProgress());
    }

    @Test
    public void profileScreensOpenAndGoBack() {
        logIn();
        openProfile();
        openAndBack(R.id.personalDetailsTextView, PersonalDetailsFragment.class);
        openAndBack(R.id.updatePasswordTextView, UpdatePasswordFragment.class);
        openAndBack(R.id.manageNotificationsTextView, NotificationSettingsFragment.class);
        openAndBack(R.id.feedbackTextView, FeedbackFragment.class);

        PackageInfo maps = new PackageInfo(); // adding an address needs a maps app
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(app.getPackageManager()).installPackage(maps);
        open(view(R.id.manageAddressBookTextView), AddressBookFragment.class);
        open(view(R.id.addAddressButton), AddressFragment.class);
        type(R.id.saveAsEditText, "Gym");
        type(R.id.streetEditText, "3 Rivonia Road");
        type(R.id.suburbEditText, "Sandton");
        type(R.id.cityEditText, "Johannesburg");
        type(R.id.postalEditText, "2196");
        openAndBack(R.id.nextButton, AddressMapFragment.class);
        pressBack(); // asks whether to save the new address; No leaves it
        ShadowDialog.getLatestDialog().findViewById(R.id.noButton).performClick();
        waitForScreen(AddressBookFragment.class);
        back(ProfileFragment.class);

        open(view(R.id.managePaymentOptionsTextView), PaymentOptionsFragment.class);
        open(view(R.id.addCardButton), CardFragment.class);
        openAndBack(R.id.expiryDateEditText, ExpiryDateFragment.class);
        back(PaymentOptionsFragment.class);
        back(ProfileFragment.class);

        open(view(R.id.orderHistoryTextView), HistoryListFragment.class);
        // The first order in the history opens its detail, and the first row of that detail opens
        // an address screen.
        open(list(R.id.listView).getChildAt(0), HistoryDetailFragment.class);
        open(list(R.id.listView).getChildAt(0), ProfileAddressFragment.class);
        back(HistoryDetailFragment.class);
        back(HistoryListFragment.class);
        back(ProfileFragment.class);
        back(RestaurantsFragment.class);
    }

    @Test
    public void orderingScreensOpenAndGoBack() {
        openAllDay(2622); // the grill
        logIn();
        ListView restaurants = list(R.id.listView);
        // Five rows are the header spacer plus four restaurants, so the list is fully synced
        // before a row is picked.
        waitFor("the synced list", () -> restaurants.getCount() == 5);
        open(row(restaurants, "Mzansi Grill"), RestaurantFragment.class);
        open(view(R.id.menuButton), MenuCategoriesFragment.class);
        open(list(R.id.menuListView).getChildAt(0), MenuItemsContainerFragment.class);
        open(list(R.id.menuItemsListView).getChildAt(0), MenuItemFragment.class);
        back(MenuItemsContainerFragment.class);
        open(list(R.id.menuItemsListView).getChildAt(0), MenuItemFragment.class);
        open(view(R.id.addToOrUpdateCartButton), MenuItemsContainerFragment.class);

        // The order view is driven with a raw ACTION_DOWN at (1, 1), not a click; that touch alone
        // opens the cart.
        view(R.id.orderView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitForScreen(CartFragment.class);
        open(list(R.id.cartListView).getChildAt(0), CartItemFragment.class);
        back(CartFragment.class);
        openAndBack(R.id.checkoutButton, CheckoutFragment.class);
        back(MenuItemsContainerFragment.class);

        // The share view opens its screen on a touch-down in the same way.
        view(R.id.shareView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitForScreen(ShareFragment.class);
        back(MenuItemsContainerFragment.class);
    }

    private static View row(ListView list, String name) {
        // Only rows laid out as children are searched, so the row must be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.restaurantName);
            if (label != null && name.equals(label.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
