/*
 * Resets client state after an order completes. It clears the cached order list, the cart and the
 * voucher code, refreshes the cart list and tab badge, and resets the checkout screen. In
 * call-centre mode it also zeroes the pre-order number and requests a new one from the backend.
 * The checkout and cart fragments are looked up lazily and cached in fields for later runs.
 */
package za.co.zalrenor.ordering;

import za.co.zalrenor.fragment.CartFragment;
import za.co.zalrenor.fragment.CartListFragment;
import za.co.zalrenor.fragment.CheckoutFragment;
import za.co.zalrenor.fragment.HistoryDetailFragment;
import za.co.zalrenor.fragment.HistoryListFragment;
import za.co.zalrenor.fragment.ProfileAddressFragment;
import za.co.zalrenor.fragment.ProfileFragment;
import za.co.zalrenor.main.App;

public class OrderCompletionRunnable implements Runnable {
    private CheckoutFragment checkoutFragment = null;
    private CartListFragment cartFragment = null;
    private App app = App.getInstance();

    @Override
    public void run() {
        app.model.previousOrders = null;
        if (app.isCallCentreMode()) {
            resetPreOrder();
        }
        // If the profile tab was on order history, order detail or the profile address screen, it
        // is sent back to the main profile screen.
        if(isOnProfileScreen()){
            app.model.currentProfileFragmentClass = ProfileFragment.class;
        }
        // The order tab is pointed at the cart first. The adapter refreshes after the clear so it
        // shows an empty cart.
        app.getFooterTabBarFragment().setOrderTarget(CartFragment.class);
        app.model.cart.clear();
        getCartFragment().refreshAdapter();
        app.model.voucherCode = "";
        app.getFooterTabBarFragment().updateBadge();
        // Checkout is reset last, after the cart and voucher are already empty.
        getCheckoutFragment().resetCheckout();
    }

    private CheckoutFragment getCheckoutFragment(){
        if(checkoutFragment == null){
            checkoutFragment = (CheckoutFragment)app.getFragment(CheckoutFragment.class);
        }
        return checkoutFragment;
    }

    private CartListFragment getCartFragment(){
        if(cartFragment == null){
            cartFragment = (CartListFragment)app.getFragment(CartListFragment.class);
        }
        return cartFragment;
    }

    private boolean isOnProfileScreen(){
        return app.model.currentProfileFragmentClass == HistoryListFragment.class
                || app.model.currentProfileFragmentClass == HistoryDetailFragment.class
                || app.model.currentProfileFragmentClass == ProfileAddressFragment.class;
    }

    private void resetPreOrder() {
        // The number is set to 0 before the fetch, so the model holds 0 until the backend's reply
        // arrives.
        app.model.setPreOrderNumber(0);
        app.backend.fetchPreOrderNumber();
    }
}
