/*
 * Downloads one restaurant's menu, links the shared option sections into items and nested options,
 * sorts categories, items, sections and options, and marks favourites. doInBackground fills menu
 * and hasError off the main thread. onPostExecute reads them to choose between an alert, an
 * immediate menu swap or a pending menu, then removes the restaurant id from
 * fetchMenuInProgressList. The menu's top-level option section list is the single source:
 * findSection looks ids up there, and copy fills each referencing section from its match.
 */
package za.co.zalrenor.tasks2;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;

import android.util.Base64;
import android.util.Log;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import za.co.zalrenor.fragment.MenuCategoriesFragment;
import za.co.zalrenor.fragment.MenuItemFragment;
import za.co.zalrenor.fragment.OrderSummaryFragment;
import za.co.zalrenor.fragment.ScreenCallback;
import za.co.zalrenor.main.Logger;
import za.co.zalrenor.model.Category;
import za.co.zalrenor.model.Menu;
import za.co.zalrenor.model.MenuItem;
import za.co.zalrenor.model.MenuItemOption;
import za.co.zalrenor.model.MenuItemOptionSection;
import za.co.zalrenor.model.Restaurant;
import za.co.zalrenor.util.StringUtil;

/**
 * Fetches a menu from the server. This task binds options and categories of the menu and reports
 * an error to the user if anything was wrong.
 */
public class MenuFetchTask extends ServerTask {

    public Restaurant restaurant = null;

    /**
     * Stays null when the response holds no menu element or parsing throws first; onPostExecute
     * treats null as a menu error.
     */
    private Menu menu = null;
    /**
     * Set only by the catch in doInBackground; decides which detail reportMenuError logs.
     */
    private boolean hasError = false;

    /**
     * Indicates if user is logged in when menu items are fetched, false indicates user logged in
     * while fetching menu and menu needs to be fetched again.
     */
    private boolean loggedIn = false;

    /**
     * True when refreshing a menu the restaurant already has; the new menu may then be parked as
     * pending instead of replacing the current one.
     */
    private boolean isUpdate = false;

    public MenuFetchTask(final Restaurant restaurant, final boolean isUpdate) {
        this.restaurant = restaurant;
        this.isUpdate = isUpdate;
    }

    @Override
    protected void doInBackground() {
        // Captured before the request so that a login finishing during the network call can be
        // detected afterwards.
        this.loggedIn = this.isLoggedIn();
        final String args = this.buildArgs();
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("PROCESS_ID", "2022"));
        nameValuePairs.add(new BasicNameValuePair("PROC_ARGS", args));
        // Only a user id is sent, under the key USERID, with no SESSION_ID.
        nameValuePairs.add(new BasicNameValuePair("USERID", app.model.getCurrentUserId()));
        this.sendRequest(nameValuePairs);
        if (this.result != null) {
            try {
                final JsonValueHolder jsonValueHolder = app.gson.fromJson(this.result, JsonValueHolder.class);
                // A missing or empty array leaves menu null, which onPostExecute reports as a menu
                // error rather than a connection failure.
                if (jsonValueHolder.jsonElement != null && jsonValueHolder.jsonElement.size() != 0) {
                    this.menu = app.gson.fromJson(jsonValueHolder.jsonElement.get(0), Menu.class);
                    // sort the options of each option section
                    this.sortOptions(this.menu.getMenuItemOptionSections());
                    // Runs before item sections are copied below, so each top-level match already
                    // has its nested sub-sections filled.
                    this.attachOptionSections(this.menu);
                    Collections.sort(this.menu.getCategories());
                    if (app.isKioskMode() || app.isCallCentreMode()) { // no favourites in these modes
                        this.menu.removeFavouritesCategory();
                    }
                    for (final Category c : this.menu.getCategories()) {
                        if (c.getMenuItems() != null) {
                            Collections.sort(c.getMenuItems());
                            // Categories with id 0 are skipped here; their items keep their
                            // sections exactly as received.
                            if (c.getIdCategory() != 0) {
                                for (final MenuItem item : c.getMenuItems()) {
                                    final ArrayList<MenuItemOptionSection> sections = item
                                            .getMenuItemOptionSections();
                                    if (sections != null) {
                                        for (final MenuItemOptionSection section : sections) {
                                            final MenuItemOptionSection match = this.findSection(this.menu,
                                                    section.getIdMenuItemOptionSection());
                                            section.copy(match);
                                        }
                                        Collections.sort(sections);
                                    }
                                }
                            }
                        }
                    }
                    // Runs last, so favourites take the already linked and sorted sections of
                    // their matching items.
                    this.markFavourites();
                }
                if (!this.loggedIn && this.isLoggedIn()) { // user logged in during the fetch
                    Logger.logInfo("loggedIn: " + this.loggedIn);
                    Logger.logInfo("isLoggedIn(): " + this.isLoggedIn());
                    // The first request went out without a user; the nested call sets loggedIn to
                    // true, so it does not repeat for the same login.
                    this.doInBackground(); // Try again
                }
            } catch (final Exception e) {
                // Makes reportMenuError log the Base64 body instead of parsing server error
                // fields.
                this.hasError = true;

                try {
                    app.backend.logErrorWithStackTrace("FetchMenuTask", "execute", "ERROR", "Error parsing resultString: "
                            + Base64.encodeToString(this.result.getBytes("UTF-8"), 0), Log
                            .getStackTraceString(e));
                } catch (final Exception el) {
                    el.printStackTrace();
                }
                e.printStackTrace();
            }
        }
    }

    private boolean isLoggedIn() {
        return app.model.getCurrentUser() != null;
    }

    /**
     * Each favourite is flagged and linked to its counterpart in the full menu through
     * app.findMenuItem, and it shares that item's option sections; the counterpart is flagged too.
     * A favourite with no match keeps its own sections.
     */
    private void markFavourites() {
        final Category favourites = this.menu.getFavouritesCategory();
        if (favourites != null && favourites.getMenuItems() != null) {
            for (final MenuItem menuItem : favourites.getMenuItems()) {
                menuItem.setFavourite(true);
                final MenuItem match = app.findMenuItem(menuItem, this.menu);
                if (match != null) {
                    menuItem.setMatchingMenuItem(match);
                    match.setFavourite(true);
                    menuItem.setMenuItemOptionSections(match.getMenuItemOptionSections());
                }
            }
        }
    }

    /**
     * Replaces ServerTask.onPostExecute without calling it, so the listener and the loading dialog
     * are not handled here.
     */
    @Override
    protected void onPostExecute() {
        final ScreenCallback callback = (ScreenCallback) app.getFragment(ScreenCallback.class);
        // Failure means result is null after an I/O error or a server error page; the restaurant's
        // menu is left unchanged.
        if (this.hasFailed()) {
            // show an error if a cart screen is active
            if (this.isCartScreen() && callback.isWaitingForMenu()) {
                app.alertPresenter.showConnectionTrouble();
            }
        } else {
            if (this.menu == null) {
                this.reportMenuError();
            } else {
                if (this.isUpdate) {
                    // A swap needs an empty cart, and neither the order summary nor the item
                    // screen may be showing.
                    if (this.canReplaceMenuNow()) {
                        this.restaurant.setMenu(this.menu);
                        // signal for immediate update
                        this.restaurant.setUpdateMenuFlag(true);
                    } else { // cart not empty or order screen active: keep as pending menu
                        this.restaurant.setPendingMenu(this.menu);
                    }
                } else { // First time menu fetch
                    this.restaurant.setMenu(this.menu);
                }
                // Recorded only when a menu was obtained; menuHasError is cleared in the same
                // branch, so an earlier failed fetch no longer marks the restaurant.
                app.model.restaurantsWithMenus.add(this.restaurant);
                this.restaurant.menuHasError = false;
            }
        }
        // The screen is notified even after a failure, with a null menu, as long as its selected
        // restaurant has this id.
        if (callback.isWaitingForMenu() && (app.model.selectedRestaurant.getIdRestaurant() == this.restaurant.getIdRestaurant())) {
            callback.onMenuFetched(this.menu);
        }
        // Boxed so that, on a list, remove(Object) removes the id value instead of treating it as
        // an index.
        app.model.fetchMenuInProgressList.remove(new Integer(this.restaurant.getIdRestaurant()));
        Logger.logInfoWithTag("FetchMenuTask", "onPostExecute", "Done");
    }

    private boolean canReplaceMenuNow() {
        return app.model.cart.isEmpty() && !this.isOrderScreen();
    }

    private boolean isOrderScreen() {
        return app.currentFragment instanceof OrderSummaryFragment || app.currentFragment instanceof MenuItemFragment;
    }

    /**
     * These screens get a connection alert after a failed fetch; OrderSummaryFragment is in both
     * this set and the set in isOrderScreen.
     */
    private boolean isCartScreen() {
        return app.currentFragment instanceof MenuCategoriesFragment || app.currentFragment instanceof OrderSummaryFragment;
    }

    /**
     * Flags the restaurant and shows the same apology on both paths. The log differs: after a
     * parse exception it holds the Base64 raw body, otherwise the errorCode and errorDesc read
     * from the body as a ServerResponse.
     */
    private void reportMenuError() {
        this.restaurant.menuHasError = true;
        if (this.hasError) {
            app.alertPresenter.showAlert(app.getString(R.string.error),
                    app.getString(R.string.apologies_unexpected_error_while_fetching_menu));
            final StringBuilder notes = new StringBuilder("An error occured while trying to download a menu for "
                    + this.restaurant.getName()).append("\\n\\n*RESULT_STRING:* ").append(
                    StringUtil.base64Encode(this.result));
            app.backend.logError("FetchMenuTask", "reportUnhandledError1", "ERROR", notes.toString());
        } else {
            app.alertPresenter.showAlert(app.getString(R.string.error), app.getResources().getString(
                    R.string.apologies_unexpected_error_while_fetching_menu));

            // This path is reached when the body parsed without exception but held no menu, so the
            // body is read as an error envelope.
            final ServerResponse response = app.gson.fromJson(this.result, ServerResponse.class);
            final String restaurantName = this.restaurant.getName();
            final int restaurantId = this.restaurant.getIdRestaurant();
            final String errorCode = response.errorCode;
            final String errorDesc = response.errorDesc;
            final String message = "There seems to be a problem with the menu for " + restaurantName + " ("
                    + restaurantId + ")" + "\\n\\n*ERROR_CODE:* " + errorCode + "\\n*ERROR_DESC:* " + errorDesc;
            app.backend.logError("FetchMenuTask", "reportUnhandledError2", "ERROR", message);
        }
    }

    // user id and restaurant id as stored procedure arguments
    private String buildArgs() {
        // User 12 and restaurant 30 give "12,30".
        return app.model.getCurrentUserId() + "," + this.restaurant.getIdRestaurant();
    }

    private void attachOptionSections(final Menu menu) {
        // Top-level sections are the roots; each is walked depth-first through its options'
        // sub-sections.
        for (final MenuItemOptionSection section : menu.getMenuItemOptionSections()) {
            this.attachOptionSection(menu, section);
        }
    }

    private void attachOptionSection(final Menu menu, final MenuItemOptionSection section) {
        if (section.getMenuItemOptions() != null) {
            for (final MenuItemOption option : section.getMenuItemOptions()) {
                if (option.getMenuItemOptionSections() != null) {
                    for (final MenuItemOptionSection subSection : option.getMenuItemOptionSections()) {
                        final MenuItemOptionSection match = this.findSection(menu, subSection
                                .getIdMenuItemOptionSection());
                        subSection.copy(match);
                        this.attachOptionSection(menu, subSection);
                    }
                }
            }
        }
    }

    /**
     * Linear scan that returns the first section with the id, or null if none matches.
     */
    private MenuItemOptionSection findSection(final Menu menu, final int id) {
        MenuItemOptionSection match = null;
        for (final MenuItemOptionSection section : menu.getMenuItemOptionSections()) {
            if (section.getIdMenuItemOptionSection() == id) {
                match = section;
                break;
            }
        }
        return match;
    }

    /**
     * Sorts the options inside every top-level section of this.menu; the order of the section list
     * itself is not changed here.
     */
    private void sortOptions(final ArrayList<MenuItemOptionSection> sections) {
        if (this.menu.getMenuItemOptionSections() != null) {
            for (final MenuItemOptionSection section : this.menu.getMenuItemOptionSections()) {
                if (section.getMenuItemOptions() != null) {
                    Collections.sort(section.getMenuItemOptions());
                }
            }
        }
    }

}
