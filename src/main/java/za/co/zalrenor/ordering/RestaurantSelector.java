/*
 * Makes a restaurant the selected one, fetching its menu when it has none and the network is up.
 * The new restaurant is compared to the current one by object identity. A different one is
 * recorded as most recent, the cart, voucher and delivery address are cleared, the badge is
 * updated and checkout reset. Its progress image is loaded if only the path is known.
 */
package za.co.zalrenor.ordering;

import za.co.zalrenor.main.App;
import za.co.zalrenor.model.Restaurant;

public class RestaurantSelector {
    private App app = App.getInstance();

    public void selectRestaurant(Restaurant restaurant) {
        if (restaurant.getMenu() == null && app.isNetworkConnected()) {
            app.backend.fetchRestaurantMenu(restaurant);
        }
        if (app.model.selectedRestaurant != restaurant) {
            app.setMostRecentRestaurantId(restaurant.getIdRestaurant());
            app.model.selectedRestaurant = restaurant;
            app.model.cart.clear();
            app.model.voucherCode = "";
            app.getFooterTabBarFragment().updateBadge();
            app.getCheckoutFragment().resetCheckout();
            app.model.selectedDeliveryAddress = null;
            if (restaurant.getProgressImagePath() != null && restaurant.getProgressImage() == null) {
                app.taskScheduler.loadProgressImage(restaurant);
            }
        }
    }
}
