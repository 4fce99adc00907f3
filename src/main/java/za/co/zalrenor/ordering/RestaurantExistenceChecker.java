/*
 * Reports whether any restaurant in the model's full list has the given id, scanning under a lock
 * on that list and stopping at the first match.
 */
package za.co.zalrenor.ordering;

import za.co.zalrenor.main.App;
import za.co.zalrenor.model.Restaurant;

public class RestaurantExistenceChecker {
    private App app = App.getInstance();

    public boolean hasRestaurant(int restaurantId) {
        boolean has = false;
        synchronized (app.model.allRestaurants) {
            for (Restaurant restaurant : app.model.allRestaurants) {
                if (restaurant.getIdRestaurant() == restaurantId) {
                    has = true;
                    break;
                }
            }
        }
        return has;
    }
}
