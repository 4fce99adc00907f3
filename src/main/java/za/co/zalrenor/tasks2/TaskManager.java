/*
 * Turns app actions into background server tasks: each public method builds a task, copies its
 * arguments into the task's fields, and hands it to one of the app's executors or a new thread.
 * User-facing calls usually show the loading dialog first. Duplicate requests are guarded with
 * shared model state: fetchMenuInProgressList for menus and loginInProgress for logins, both set
 * here before queuing. Address geocoding can be delayed and collapsed through the single Timer
 * held in geocodeTimer.
 */
package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.zalrenor.main.App;
import za.co.zalrenor.model.Address;
import za.co.zalrenor.model.Card;
import za.co.zalrenor.model.Driver;
import za.co.zalrenor.model.Feedback;
import za.co.zalrenor.model.MenuItem;
import za.co.zalrenor.model.Restaurant;
import za.co.zalrenor.model.User;

public class TaskManager {
    // Base of every server request (ServerTask.getServerUrl), the geocoding requests and relative image and payment-page URLs.
    public static String serverUrl = "https://backend.example";

    // User agent sent with every request, set by InitAppTask.
    public static String userAgent;

    /**
     * Taken from the App singleton at construction; every method reaches the model, executors and
     * loading dialog through it.
     */
    protected App app = null;

    /**
     * Holds the most recently scheduled delay timer; it is null until the first delayed
     * scheduleAddressGeocode.
     */
    private Timer geocodeTimer = null;

    public TaskManager() {
        this.app = App.getInstance();
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * Starts FetchRestaurantsTask on a fresh thread rather than an executor, so it does not wait
     * behind queued server tasks.
     */
    public void startBackgroundSync() {
        new Thread(new FetchRestaurantsTask()).start();
    }

    /**
     * Hotel fetches use their own executor, separate from serverTaskExecutor.
     */
    public void fetchHotels() {
        this.app.hotelFetchExecutor.execute(new HotelFetchTask());
    }

    public void fetchDeliveryInfo(int restaurantId) {
        DeliveryInfoTask deliveryInfoTask = new DeliveryInfoTask();
        deliveryInfoTask.restaurantId = restaurantId;

        this.app.serverTaskExecutor.execute(deliveryInfoTask);
    }

    /**
     * Same as fetchRestaurantMenuOpt with refresh false.
     */
    public void fetchRestaurantMenu(final Restaurant restaurant) {
        this.fetchRestaurantMenuOpt(restaurant, false);
    }

    /**
     * Drops the call when the restaurant's id is already in fetchMenuInProgressList; otherwise it
     * adds the id before queuing MenuFetchTask, so repeat requests for the same restaurant are not
     * queued twice.
     */
    public void fetchRestaurantMenuOpt(final Restaurant restaurant, final boolean refresh) {
        if (!this.app.model.fetchMenuInProgressList.contains(restaurant.getIdRestaurant())) {
            app.model.fetchMenuInProgressList.add(restaurant.getIdRestaurant());
            this.app.menuFetchExecutor.execute(new MenuFetchTask(restaurant, refresh));
        }
    }

    /**
     * Runs FetchTermsTask on a new thread; that task decides whether the terms screen is
     * refreshed.
     */
    public void syncTermsAndConditions() {
        new Thread(new FetchTermsTask()).start();
    }

    public void registerDevice() {
        this.app.serverTaskExecutor.execute(new RegisterDeviceTask());
    }

    /**
     * Runs on its own thread, not on serverTaskExecutor. Arguments are copied into the task's fields
     * as named.
     */
    public void placeOrder(String text, String address, boolean deliver, ResultListener listener) {
        this.app.loadingDialog.show();
        PlaceOrderTask placeOrderTask = new PlaceOrderTask();
        placeOrderTask.note = text;
        placeOrderTask.jamAmount = address;
        placeOrderTask.cardPayment = deliver;
        placeOrderTask.listener = listener;
        new Thread(placeOrderTask).start();
    }

    public void sendEmailRequest(String email, ResultListener listener) {
        this.app.loadingDialog.show();
        SendEmailTask sendEmailTask = new SendEmailTask();
        sendEmailTask.email = email;
        sendEmailTask.listener = listener;
        this.app.serverTaskExecutor.execute(sendEmailTask);
    }

    /**
     * Sends status 0 with first id 2622 through updateDriverStatus; setDriverOffline differs only
     * in sending status 1.
     */
    public void setDriverOnline(Driver driver, ResultListener listener) {
        this.updateDriverStatus(2622, driver.getIdDriver(), 0, listener);
    }

    public void setDriverOffline(Driver driver, ResultListener listener) {
        this.updateDriverStatus(2622, driver.getIdDriver(), 1, listener);
    }

    /**
     * Runs CheckInOutTask on its own thread with the ids in order: note id, driver id, status.
     */
    private void updateDriverStatus(int idNote, int idDriver, int idDriverStatus, ResultListener listener) {
        CheckInOutTask checkInOutTask = new CheckInOutTask();
        checkInOutTask.firstId = idNote;
        checkInOutTask.secondId = idDriver;
        checkInOutTask.thirdId = idDriverStatus;
        checkInOutTask.listener = listener;
        new Thread(checkInOutTask).start();
    }

    /**
     * Sends one updateDriverStatus entry per order group in a single request. An empty list
     * sends "[]".
     */
    public void updateDriverStatuses(int idDriver, ArrayList<Integer> orderGroupIds, int idDriverStatus, ResultListener listener) {
        try {
            JSONArray jsonArray = new JSONArray();
            // Read once before the loop; a null current user throws here, and the catch below
            // handles it.
            String userId = String.valueOf(this.app.model.getCurrentUser().getIdUser());
            for (int i = 0; i < orderGroupIds.size(); i++) {
                int orderGroupId = orderGroupIds.get(i);
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("STORED_PROC", "updateDriverStatus");
                // Example: driver 2622, order group 15, status 0, user "42" gives "2622,15,0,42".
                jsonObj.put("PROC_ARGS", this.buildDriverStatusArgs(idDriver, orderGroupId, idDriverStatus, userId));
                jsonArray.put(jsonObj);
            }
            // All entries travel in one NotificationTask with procedure
            // getCallCenterUserNotifications and data updateDeliveryInfo.
            this.submitDetailsRequest(jsonArray.toString(), "getCallCenterUserNotifications", "updateDeliveryInfo", listener);
        } catch (Exception ex) {
            this.logError("Backend", "updateDriverStatus", "ERROR", ex.getMessage());
            ex.printStackTrace();
        }
    }

    private String buildDriverStatusArgs(int idDriver, int idOrderGroup, int idDriverStatus, String userId) {
        return (idDriver + "," + idOrderGroup + "," + idDriverStatus + "," + userId);
    }

    /**
     * Unlike most calls here, this starts a new thread and shows no loading dialog.
     */
    public void submitDetailsRequest(String text, String storedProc, String notificationData, ResultListener listener) {
        NotificationTask notificationTask = new NotificationTask();
        notificationTask.jsonData = text;
        notificationTask.storedProc = storedProc;
        notificationTask.notificationData = notificationData;
        notificationTask.listener = listener;
        new Thread(notificationTask).start();
    }

    /**
     * Queued with no listener and no loading dialog.
     */
    public void fetchPreOrderNumber() {
        GetPreOrderNumberTask getPreOrderNumberTask = new GetPreOrderNumberTask();
        this.app.serverTaskExecutor.execute(getPreOrderNumberTask);
    }

    public void fetchPreviousOrders(ResultListener listener) {
        this.app.loadingDialog.show();
        PreviousOrdersTask previousOrdersTask = new PreviousOrdersTask();
        previousOrdersTask.listener = listener;
        this.app.serverTaskExecutor.execute(previousOrdersTask);
    }

    /**
     * Registration goes through UpdateUserTask, which attaches the device and any saved referrer
     * before sending.
     */
    public void registerUser(User user, ResultListener listener) {
        this.app.loadingDialog.show();
        UpdateUserTask updateUserTask = new UpdateUserTask();
        updateUserTask.user = user;
        updateUserTask.listener = listener;
        this.app.serverTaskExecutor.execute(updateUserTask);
    }

    /**
     * The email argument is stored in the addressId field of LinkedUserTask.
     */
    public void deleteAddress(String email, ResultListener listener) {
        this.app.loadingDialog.show();
        LinkedUserTask linkedUserTask = new LinkedUserTask();
        linkedUserTask.addressId = email;
        linkedUserTask.listener = listener;
        this.app.serverTaskExecutor.execute(linkedUserTask);
    }

    public void sendFeedback(Feedback newFeedback, ResultListener listener) {
        this.app.loadingDialog.show();
        SendFeedbackTask sendFeedbackTask = new SendFeedbackTask();
        sendFeedbackTask.feedback = newFeedback;
        sendFeedbackTask.listener = listener;
        this.app.serverTaskExecutor.execute(sendFeedbackTask);
    }

    public void updateAddress(Address address, ResultListener listener) {
        this.app.loadingDialog.show();
        UpdateAddressTask updateAddressTask = new UpdateAddressTask();
        updateAddressTask.address = address;
        updateAddressTask.listener = listener;
        this.app.serverTaskExecutor.execute(updateAddressTask);
    }

    /**
     * New addresses are queued as SendNotificationTask, with the address in deliveryAddress.
     */
    public void addAddress(Address newAddress, ResultListener listener) {
        this.app.loadingDialog.show();
        SendNotificationTask sendNotificationTask = new SendNotificationTask();
        sendNotificationTask.deliveryAddress = newAddress;
        sendNotificationTask.listener = listener;
        this.app.serverTaskExecutor.execute(sendNotificationTask);
    }

    public void geocodeLocation(String address, String city, ResultListener listener) {
        this.app.loadingDialog.show();
        GeocodeLocationTask geocodeLocationTask = new GeocodeLocationTask();
        geocodeLocationTask.address = address;
        geocodeLocationTask.city = city;
        geocodeLocationTask.listener = listener;
        this.app.serverTaskExecutor.execute(geocodeLocationTask);
    }

    /**
     * Delayed variant: geocodes about one second after the call.
     */
    public void scheduleAddressGeocode(ResultListener listener) {
        this.scheduleAddressGeocode(listener, false);
    }

    /**
     * Each call cancels any pending timer, so a burst of calls ends in one geocode about a second
     * after the last call; executeNow geocodes at once instead. The timer is scheduled to repeat
     * every second, but its task cancels it on the first run, so it fires once.
     */
    public void scheduleAddressGeocode(final ResultListener listener, boolean executeNow) {
        if (this.geocodeTimer != null) {
            this.cancelGeocodeTimer();
        }

        if (executeNow) {
            this.geocodeAddress(listener);
        } else {
            final TaskManager taskManager = this;
            final Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    taskManager.geocodeAddress(listener);
                    // Cancelling from inside the task stops the one-second repeat after this first
                    // run.
                    timer.cancel();
                }
            };

            this.geocodeTimer = timer;
            this.geocodeTimer.schedule(timerTask, 1000, 1000);
        }
    }

    /**
     * Only called while geocodeTimer is non-null. The field keeps the cancelled timer, and a
     * second cancel has no effect.
     */
    private void cancelGeocodeTimer() {
        this.geocodeTimer.cancel();
        this.geocodeTimer.purge();
    }

    private void geocodeAddress(ResultListener listener) {
        GeocodeAddressTask geocodeAddressTask = new GeocodeAddressTask();
        geocodeAddressTask.listener = listener;
        this.app.serverTaskExecutor.execute(geocodeAddressTask);
    }

    /**
     * No loading dialog is shown for card deletion.
     */
    public void deleteCard(String cardId, ResultListener listener) {
        CardTask cardTask = new CardTask();
        cardTask.cardId = cardId;
        cardTask.listener = listener;
        this.app.serverTaskExecutor.execute(cardTask);
    }

    public void logActivity(String text) {
        this.app.serverTaskExecutor.execute(new LogActivityTask(text));
    }

    /**
     * Favouriting a menu item runs FetchMenuItemTask; removeFavouriteMenuItem uses MenuItemTask
     * instead.
     */
    public void addFavouriteMenuItem(MenuItem menuItem) {
        FetchMenuItemTask fetchMenuItemTask = new FetchMenuItemTask();
        fetchMenuItemTask.menuItem = menuItem;
        this.app.serverTaskExecutor.execute(fetchMenuItemTask);
    }

    public void removeFavouriteMenuItem(MenuItem newMenuItem) {
        MenuItemTask menuItemTask = new MenuItemTask();
        menuItemTask.menuItem = newMenuItem;
        this.app.serverTaskExecutor.execute(menuItemTask);
    }

    /**
     * Starts draining the changed-favourites queue; RefreshFavouritesTask asks
     * app.backend.refreshFavourites for another run while entries remain.
     */
    public void refreshFavourites() {
        RefreshFavouritesTask refreshFavouritesTask = new RefreshFavouritesTask();
        this.app.serverTaskExecutor.execute(refreshFavouritesTask);
    }

    /**
     * Card number, name and CVV travel apart from the card object; see SaveCardTask for how each
     * is sent.
     */
    public void saveCard(Card newCard, String cardName, String cardNumber, String cvv, ResultListener listener) {
        this.app.loadingDialog.show();
        SaveCardTask saveCardTask = new SaveCardTask();
        saveCardTask.card = newCard;
        saveCardTask.cardName = cardName;
        saveCardTask.cardNumber = cardNumber;
        saveCardTask.cvv = cvv;
        saveCardTask.listener = listener;
        this.app.serverTaskExecutor.execute(saveCardTask);
    }

    public void sendUserObject(User user, ResultListener listener) {
        this.sendObject(user, "User", listener);
    }

    public void sendObject(Object object, String type, ResultListener listener) {
        this.app.loadingDialog.show();
        SaveObjectTask saveObjectTask = new SaveObjectTask();
        saveObjectTask.object = object;
        saveObjectTask.objectType = type;
        saveObjectTask.listener = listener;
        this.app.serverTaskExecutor.execute(saveObjectTask);
    }

    public void updateProfile(User userProfile, ResultListener listener) {
        this.app.loadingDialog.show();
        UpdateProfileTask updateProfileTask = new UpdateProfileTask();
        updateProfileTask.userProfile = userProfile;
        updateProfileTask.listener = listener;
        this.app.serverTaskExecutor.execute(updateProfileTask);
    }

    public void updatePassword(String password, ResultListener listener) {
        this.app.loadingDialog.show();
        UpdatePasswordTask updatePasswordTask = new UpdatePasswordTask();
        updatePasswordTask.password = password;
        updatePasswordTask.listener = listener;
        this.app.serverTaskExecutor.execute(updatePasswordTask);
    }

    /**
     * Ignored while loginInProgress is set; the flag is raised here before queuing, so any later
     * login is dropped until the flag is cleared.
     */
    public void login(String username, String password, ResultListener listener) {
        if (!this.app.model.loginInProgress) {
            this.app.model.loginInProgress = true;
            LoginTask loginTask = new LoginTask();
            loginTask.email = username;
            loginTask.password = password;
            loginTask.listener = listener;
            this.app.serverTaskExecutor.execute(loginTask);
        }
    }

    /**
     * logError and logErrorWithStackTrace pass null for whichever of stack trace and listener they
     * lack.
     */
    public void logError(String className, String methodName, String level, String message) {
        this.logErrorWithListener(className, methodName, level, message, null, null);
    }

    public void logErrorWithStackTrace(String className, String methodName, String level, String message, String stackTrace) {
        this.logErrorWithListener(className, methodName, level, message, stackTrace, null);
    }

    /**
     * Queued on serverTaskExecutor with no loading dialog.
     */
    public void logErrorWithListener(String className, String methodName, String level, String message, String stackTrace, ResultListener listener) {
        LogErrorTask logErrorTask = new LogErrorTask();
        logErrorTask.className = className;
        logErrorTask.methodName = methodName;
        logErrorTask.level = level;
        logErrorTask.message = message;
        logErrorTask.stackTrace = stackTrace;
        logErrorTask.listener = listener;
        this.app.serverTaskExecutor.execute(logErrorTask);
    }

}
