package za.co.zalrenor.ordering;

import java.util.ArrayList;

import za.co.zalrenor.main.App;
import za.co.zalrenor.model.InputRequest;
import za.co.zalrenor.model.MenuItem;
import za.co.zalrenor.model.Restaurant;
import za.co.zalrenor.model.User;

/**
 * Lazily creates one instance of each helper on first use and reuses it on every later call, so
 * any state a helper keeps carries over between calls.
 */
public class TaskManager {

    // Tasks
    private RestaurantSwitcher menuTask = null;
    private OrderCompletionRunnable startupTask = null;
    private CheckoutSubmitter loginTask = null;
    private DispatcherResultHandler screenState = null;
    private InputResponseSaver inputTask = null;
    private CurrentUserProvider userTask = null;
    private RestaurantFinder restaurantLookup = null;
    private PlaceOrderResponseHandler viewState = null;
    private AddAddressResponseHandler validateTask = null;
    private RestaurantSelector restaurantTask = null;
    private RestaurantExistenceChecker itemCheckTask = null;
    private SipUsernameProvider titleTask = null;

    // Helpers
    private App app = App.getInstance();

    /**
     * Wraps the single item in a one-element list so it goes through showMenu like a full menu.
     */
    public void addItemToCart(Restaurant restaurant, MenuItem menuItem) {
        ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
        menuItems.add(menuItem);

        addItemsToCart(restaurant, menuItems);
    }

    public void addItemsToCart(Restaurant restaurant, ArrayList<MenuItem> menuItems) {
        app.backend.logActivity("18");
        if (menuTask == null) {
            menuTask = new RestaurantSwitcher();
        }
        // The shared switcher's fields are overwritten before each run, so each call runs with its
        // own restaurant and items; earlier values are not kept.
        menuTask.restaurant = restaurant;
        menuTask.menuItems = menuItems;
        menuTask.run();
    }

    public void resetAfterOrder() {
        if (startupTask == null) {
            startupTask = new OrderCompletionRunnable();
        }
        startupTask.run();
    }

    public void submitCheckout() {
        if (loginTask == null) {
            loginTask = new CheckoutSubmitter();
        }
        loginTask.submit();
    }

    /**
     * Returns the same handler on every call once created, not a new one.
     */
    public DispatcherResultHandler getDispatcherResultHandler() {
        if (screenState == null) {
            screenState = new DispatcherResultHandler();
        }
        return screenState;
    }

    public void saveInputResponse(InputRequest request, String string) {
        if (inputTask == null) {
            inputTask = new InputResponseSaver();
        }
        inputTask.saveResponse(request, string);
    }

    public User getUser() {
        if (userTask == null) {
            userTask = new CurrentUserProvider();
        }
        return userTask.getCurrentUser();
    }

    public void selectRestaurant(Restaurant restaurant) {
        if (restaurantTask == null) {
            restaurantTask = new RestaurantSelector();
        }
        restaurantTask.selectRestaurant(restaurant);
    }

    public boolean hasRestaurant(int restaurantId) {
        if (itemCheckTask == null) {
            itemCheckTask = new RestaurantExistenceChecker();
        }
        return itemCheckTask.hasRestaurant(restaurantId);
    }

    /**
     * Like getDispatcherResultHandler, one shared handler for the life of this manager.
     */
    public PlaceOrderResponseHandler getPlaceOrderResponseHandler() {
        if (viewState == null) {
            viewState = new PlaceOrderResponseHandler();
        }
        return viewState;
    }

    public boolean handleAddAddressResponse(String input) {
        if (validateTask == null) {
            validateTask = new AddAddressResponseHandler();
        }
        return validateTask.handleAddAddressResponse(input);
    }

    public Restaurant getRestaurant(int restaurantId) {
        if (restaurantLookup == null) {
            restaurantLookup = new RestaurantFinder();
        }
        return restaurantLookup.findRestaurant(restaurantId);
    }

    public String getSipUsername() {
        if (titleTask == null) {
            titleTask = new SipUsernameProvider();
        }
        return titleTask.getSipUsername();
    }

}
