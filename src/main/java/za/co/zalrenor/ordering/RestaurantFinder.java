/*
 * Returns the first restaurant in the model's full list with the given id, or null if none. The
 * list's lock is held during the scan, so code that synchronizes on it waits.
 */
package za.co.zalrenor.ordering;

import za.co.zalrenor.main.App;
import za.co.zalrenor.model.Restaurant;

public class RestaurantFinder {
    private App app = App.getInstance();

    public Restaurant findRestaurant(int restaurantId) {
        Restaurant foundRestaurant = null;
        synchronized (app.model.allRestaurants) {
            for (Restaurant restaurant : app.model.allRestaurants) {

                if (restaurant.getIdRestaurant() == restaurantId) {
                    foundRestaurant = restaurant;
                    break;
                }
            }
        }
        return foundRestaurant;
    }
}
