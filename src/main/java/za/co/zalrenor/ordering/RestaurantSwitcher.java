/*
 * Puts a list of menu items into the cart for a restaurant, switching the selected restaurant when
 * needed. Callers set the public restaurant and menuItems fields before run executes. A closed
 * restaurant only shows a notice. An empty cart, or a cart from the same restaurant, takes the
 * items directly. Otherwise a confirmation alert asks whether to replace the cart, and
 * confirmListener carries out the replacement. switchRestaurant then fetches a missing menu, adds
 * the items, navigates, and resets checkout when the cart was replaced or no reset is pending.
 */
package za.co.zalrenor.ordering;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.fragment.CartFragment;
import za.co.zalrenor.fragment.CheckoutFragment;
import za.co.zalrenor.fragment.HistoryListFragment;
import za.co.zalrenor.fragment.OrderSummaryFragment;
import za.co.zalrenor.fragment.RestaurantFragment;
import za.co.zalrenor.fragment.RestaurantsFragment;
import za.co.zalrenor.fragment.TransitionBackgroundFragment;
import za.co.zalrenor.main.AlertDialogPresenter;
import za.co.zalrenor.main.App;
import za.co.zalrenor.model.MenuItem;
import za.co.zalrenor.model.Restaurant;

public class RestaurantSwitcher implements  Runnable {
    private CheckoutFragment checkoutFragment = null;
    /**
     * Cleared at the start of each run and set whenever a different restaurant replaces the cart.
     * switchRestaurant reads it to force a checkout reset.
     */
    private boolean replacingCart = false;
    public Restaurant restaurant = null;
    public ArrayList<MenuItem> menuItems = null;
    private App app = App.getInstance();
    private  AlertDialogPresenter.ClickListener confirmListener = new AlertDialogPresenter.ClickListener() {
        @Override
        public void onButtonClicked(int which) {
            // Only button value 4 replaces the cart; any other value leaves the cart and the
            // selection unchanged.
            if (which == 4) {
                app.model.cart.clear();
                app.model.voucherCode = "";
                replacingCart = true;
                // The back-stack insertion and search target are set before switching, as on the
                // empty-cart path.
                app.insertBackStackEntryAfter(RestaurantFragment.class, RestaurantsFragment.class);
                app.getFooterTabBarFragment().setSearchTarget(RestaurantFragment.class);
                switchRestaurant(restaurant);
            }
        }
    };

    @Override
    public void run() {
        replacingCart = false;
        if (!restaurant.isOpen()) {
            app.alertPresenter.showCartClosed(restaurant.getName());
        } else {
            boolean sameRestaurantClicked = false;
            boolean cartIsEmpty = app.model.cart.isEmpty();
            // With an empty cart and no selected restaurant, or a different one, the restaurant
            // screen is placed after the restaurant list in the back stack. A different restaurant
            // also clears the voucher and marks a replacement; the same restaurant changes nothing
            // here.
            if(cartIsEmpty){
                if(app.model.selectedRestaurant == null) {
                    app.insertBackStackEntryAfter(RestaurantFragment.class, RestaurantsFragment.class);
                    app.getFooterTabBarFragment().setSearchTarget(RestaurantFragment.class);
                }
                else if(app.model.selectedRestaurant.getIdRestaurant() != restaurant.getIdRestaurant()) {
                    //A restaurant was previously clicked on but not added to the cart.
                    app.model.voucherCode = "";
                    replacingCart = true;
                    app.insertBackStackEntryAfter(RestaurantFragment.class, RestaurantsFragment.class);
                    app.getFooterTabBarFragment().setSearchTarget(RestaurantFragment.class);
                }
            }
            else{
                // A non-empty cart from the same restaurant just receives the extra items; any
                // other restaurant leads to the confirmation alert.
                if(app.model.selectedRestaurant.getIdRestaurant() == restaurant.getIdRestaurant()){
                    sameRestaurantClicked = true;
                }
            }
            if(cartIsEmpty || sameRestaurantClicked){
                switchRestaurant(restaurant);
            }
            else {
                //Show alert and allow user to select if they want to empty cart.
                app.alertPresenter.showAlertWithButtons(app.getResources().getString(R.string.confirm), buildConfirmMessage(), 12, confirmListener);
            }
        }

    }

    private CheckoutFragment getCheckoutFragment(){
        if(checkoutFragment == null){
            checkoutFragment = (CheckoutFragment)app.getFragment(CheckoutFragment.class);
        }
        return checkoutFragment;
    }

    private String buildConfirmMessage() {
        StringBuilder message = new StringBuilder("Would you like to replace the contents of your cart with ");
        // Example: one item offered while the cart holds 3 gives "...with this item?\n\nThe items
        // currently in your cart are from a different restaurant..."
        if(menuItems.size() == 1){
            message.append("this item");
        } else {
            message.append("this order");
        }
        // The cart size is read before any clear, because the alert is shown before the user
        // confirms.
        int size = app.model.cart.size();
        message.append("?\n\nThe ");
        if(size == 1){
            message.append("item");
        }
        else{
            message.append("items");
        }
        message.append(" currently in your cart ");
        if(size == 1){
            message.append("is");
        }
        else{
            message.append("are");
        }
        message.append(" from a different restaurant and it is not possible to order from multiple restaurants at the same time.");
        return message.toString();
    }


    private void switchRestaurant(Restaurant restaurant) {
        // The cart is not cleared here; in the replacement path the listener has already emptied
        // it.
        app.model.selectedRestaurant = restaurant;
        if (restaurant.getMenu() == null && app.isNetworkConnected()) {
            app.backend.fetchRestaurantMenu(restaurant);
        }
        for (MenuItem menuItem : menuItems) {
            app.model.cart.add(menuItem);
        }
        app.getFooterTabBarFragment().updateBadge();
        // Under the transition background the profile tab is set to the history list and the order
        // summary (call-centre mode) or cart is shown; otherwise the app simply goes back.
        if(app.currentFragment.parentFragment instanceof TransitionBackgroundFragment){
            app.model.currentProfileFragmentClass = HistoryListFragment.class;
            if(app.isCallCentreMode()) {
                app.showFragment(OrderSummaryFragment.class);
            } else{
                app.showFragment(CartFragment.class);
            }
        }
        else {
            app.goBack();
        }

        // The checkout reset runs after a replacement, or when checkout has no reset pending.
        // Same-restaurant additions with a pending reset skip it.
        if(replacingCart || !getCheckoutFragment().getResetPending()){
            getCheckoutFragment().resetCheckout();
        }
    }
}
