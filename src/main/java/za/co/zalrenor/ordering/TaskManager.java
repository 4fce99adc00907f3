/*
 * Gives callers one entry point for ordering actions: adding items to the cart, checkout,
 * resetting after an order, saving input, restaurant lookups and the current user and SIP
 * username. Each action is handed to a helper object that is created on its first use and then
 * kept in a field and reused for every later call, so any state a helper holds lasts for the life
 * of this manager. Every call runs on the caller's thread: helpers are invoked directly, never
 * posted or queued.
 */
package za.co.zalrenor.ordering;

import java.util.ArrayList;

import za.co.zalrenor.main.App;
import za.co.zalrenor.model.InputRequest;
import za.co.zalrenor.model.MenuItem;
import za.co.zalrenor.model.Restaurant;
import za.co.zalrenor.model.User;

public class TaskManager {

    // Tasks
    private RestaurantSwitcher restaurantSwitcher = null;
    private OrderCompletionRunnable orderCompletionRunnable = null;
    private CheckoutSubmitter checkoutSubmitter = null;
    private DispatcherResultHandler dispatcherResultHandler = null;
    private InputResponseSaver inputResponseSaver = null;
    private CurrentUserProvider currentUserProvider = null;
    private RestaurantFinder restaurantLookup = null;
    private PlaceOrderResponseHandler placeOrderResponseHandler = null;
    private AddAddressResponseHandler addAddressResponseHandler = null;
    private RestaurantSelector restaurantSelector = null;
    private RestaurantExistenceChecker restaurantExistenceChecker = null;
    private SipUsernameProvider sipUsernameProvider = null;

    // Helpers
    private App app = App.getInstance();

    /**
     * Wraps the single item in a new one-element list so that single and bulk adds share the same
     * logging and restaurant-switch path.
     */
    public void addItemToCart(Restaurant restaurant, MenuItem menuItem) {
        ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
        menuItems.add(menuItem);

        addItemsToCart(restaurant, menuItems);
    }

    public void addItemsToCart(Restaurant restaurant, ArrayList<MenuItem> menuItems) {
        // Logs an activity code before every add, including adds that come through addItemToCart.
        app.backend.logActivity("18");
        if (restaurantSwitcher == null) {
            restaurantSwitcher = new RestaurantSwitcher();
        }
        // The same switcher is reused on every call, so its restaurant and item list are
        // overwritten here and it keeps the last values until the next add.
        restaurantSwitcher.restaurant = restaurant;
        restaurantSwitcher.menuItems = menuItems;
        // Called with run() directly, so the switch finishes on this thread before addItemsToCart
        // returns.
        restaurantSwitcher.run();
    }

    public void resetAfterOrder() {
        if (orderCompletionRunnable == null) {
            orderCompletionRunnable = new OrderCompletionRunnable();
        }
        orderCompletionRunnable.run();
    }

    public void submitCheckout() {
        if (checkoutSubmitter == null) {
            checkoutSubmitter = new CheckoutSubmitter();
        }
        checkoutSubmitter.submit();
    }

    /**
     * Returns the same instance on every call, so all callers share it and any state it keeps.
     */
    public DispatcherResultHandler getDispatcherResultHandler() {
        if (dispatcherResultHandler == null) {
            dispatcherResultHandler = new DispatcherResultHandler();
        }
        return dispatcherResultHandler;
    }

    public void saveInputResponse(InputRequest request, String string) {
        if (inputResponseSaver == null) {
            inputResponseSaver = new InputResponseSaver();
        }
        inputResponseSaver.saveResponse(request, string);
    }

    public User getUser() {
        if (currentUserProvider == null) {
            currentUserProvider = new CurrentUserProvider();
        }
        return currentUserProvider.getCurrentUser();
    }

    public void selectRestaurant(Restaurant restaurant) {
        if (restaurantSelector == null) {
            restaurantSelector = new RestaurantSelector();
        }
        restaurantSelector.selectRestaurant(restaurant);
    }

    /**
     * Delegates to a checker created on the first call; the id goes through unchanged.
     */
    public boolean hasRestaurant(int restaurantId) {
        if (restaurantExistenceChecker == null) {
            restaurantExistenceChecker = new RestaurantExistenceChecker();
        }
        return restaurantExistenceChecker.hasRestaurant(restaurantId);
    }

    /**
     * Like getDispatcherResultHandler, one shared handler for the life of this manager.
     */
    public PlaceOrderResponseHandler getPlaceOrderResponseHandler() {
        if (placeOrderResponseHandler == null) {
            placeOrderResponseHandler = new PlaceOrderResponseHandler();
        }
        return placeOrderResponseHandler;
    }

    public boolean handleAddAddressResponse(String input) {
        if (addAddressResponseHandler == null) {
            addAddressResponseHandler = new AddAddressResponseHandler();
        }
        return addAddressResponseHandler.handleAddAddressResponse(input);
    }

    /**
     * The RestaurantFinder held in restaurantLookup is created on the first lookup and reused for
     * later ones.
     */
    public Restaurant getRestaurant(int restaurantId) {
        if (restaurantLookup == null) {
            restaurantLookup = new RestaurantFinder();
        }
        return restaurantLookup.findRestaurant(restaurantId);
    }

    public String getSipUsername() {
        if (sipUsernameProvider == null) {
            sipUsernameProvider = new SipUsernameProvider();
        }
        return sipUsernameProvider.getSipUsername();
    }

}
