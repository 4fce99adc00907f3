/*
 * Splash screen that waits for two conditions before routing the user onward: a one-shot timer
 * that enforces a minimum display time and the activity's tasks-done callback. Both paths set
 * their flag and then call proceedIfReady, so whichever arrives second does the routing. Routing
 * reads the launch intent's notification extras and any saved login credentials. It then picks one
 * of these: a restaurant deep link, the welcome screen, a browser kiosk page, the drivers list or
 * the restaurants list. When credentials exist, the same pass starts a background login whose
 * callback applies the user's roles and starts syncing.
 */
package za.co.zalrenor.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.appetite.conclude.co.za.R;

import java.util.Timer;
import java.util.TimerTask;

import za.co.zalrenor.main.AlertDialogPresenter;
import za.co.zalrenor.main.BaseActivity;
import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.main.Logger;
import za.co.zalrenor.model.Restaurant;
import za.co.zalrenor.model.Role;
import za.co.zalrenor.model.User;
import za.co.zalrenor.model.fragment.LoginModel;
import za.co.zalrenor.tasks2.JsonNodeHolder;
import za.co.zalrenor.tasks2.ResultListener;
import za.co.zalrenor.tasks2.TaskManager;
import za.co.zalrenor.util.StringUtil;
import za.co.zalrenor.web.AppJsInterface;

public class SplashFragment extends BaseFragment {

    /**
     * Set once by the tasks-done listener; proceedIfReady does nothing until both this and
     * minimumTimePassed are true.
     */
    private boolean tasksDone = false;
    private boolean minimumTimePassed = false;
    private View logoView = null;
    /**
     * Guards the menu prefetch in loginCallback so it runs at most once per fragment instance,
     * even if the callback is delivered again.
     */
    private boolean menusRequested = false;
    /**
     * URL from a notification's extras, held until the alert is dismissed.
     */
    private String deepLinkUrl = null;

    /**
     * Every button index opens the pending URL in an ACTION_VIEW activity. The field is cleared
     * before the activity starts, so a second click does nothing.
     */
    private AlertDialogPresenter.ClickListener alertListener = new AlertDialogPresenter.ClickListener() {

        @Override
        public void onButtonClicked(int index) {
            if (deepLinkUrl != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(deepLinkUrl));
                deepLinkUrl = null;
                app.startActivity(intent);
            }
        }
    };

    /**
     * Handles the server's login reply. A reply that is not a JSON object is logged and otherwise
     * ignored. An inactive user gets no state changes at all.
     */
    private ResultListener loginCallback = new ResultListener() {

        @Override
        public void onResult(String resultString) {
            JsonNodeHolder result = null;
            try {
                result = app.gson.fromJson(resultString, JsonNodeHolder.class);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (result == null || result.jsonNode == null
                    || !result.jsonNode.isJsonObject()) {
                // The raw reply is base64-encoded before being appended, and nothing is shown to
                // the user on this failure path.
                resultString = "\\n*resultString:* "
                        + StringUtil.base64Encode(resultString);
                String message = "User was not able to login.\\n"
                        + resultString;
                app.backend.logError("SplashFragment",
                        "handleBackendResult", "ERROR", message);
                return;
            }
            User user = app.gson.fromJson(result.jsonNode, User.class);
            if (user.isActive()) {
                app.model.setCurrentUser(user);
                // Each mode flag is recomputed from the user's roles on every successful login, so
                // a role the user no longer holds switches its mode off.
                app.setBrowserKioskMode(user.hasRole(Role.BROWSER_KIOSK));
                app.setKioskMode(user.hasRole(Role.KIOSK_MODE));
                app.setCallCentreMode(user.hasRole(21));
                app.setDispatcherMode(user.hasRole(Role.DISPATCHER));
                app.markLoginSuccessful();
                app.saveMostRecentUser(
                        String.valueOf(user.getIdUser()),
                        user.getFullName());

                app.removeRestaurantsWithMenus();
                app.taskScheduler.runUpdateIfNeeded();
                // The current user and modes are set even offline; only device registration, sync
                // and the fetches below need a connection.
                if (app.isNetworkConnected()) {
                    app.backend.registerDevice();
                    app.backend.startBackgroundSync();

                    if (app.model.getCurrentUser().hasRole(21)) {
                        app.backend.fetchHotels();
                    }
                    if (app.model.getCurrentUser().hasRole(21)
                            || app.model.getCurrentUser()
                                    .hasRole(Role.DISPATCHER)) {
                        // Requested for users holding role 21 or the dispatcher role, with the
                        // fixed argument shown.
                        app.backend.fetchDeliveryInfo(2622);
                    }
                    if (!menusRequested) {
                        menusRequested = true;
                        // Holds the list's monitor during iteration, so code synchronizing on the
                        // same list cannot change it mid-loop.
                        synchronized (app.model.allRestaurants) {
                            // Menus are prefetched only for small lists: with 49 restaurants up to
                            // 49 fetches are issued; with 50 or more, none. Connectivity is
                            // rechecked per restaurant.
                            if (app.model.allRestaurants.size() < 50) {
                                for (Restaurant restaurant : app.model.allRestaurants) {
                                    if (restaurant.getMenu() == null
                                            && app.isNetworkConnected()) {
                                        app.backend.fetchRestaurantMenu(restaurant);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * The timer thread only hops to the UI thread; the flag change and routing run there.
     */
    private TimerTask minimumTimeTask = new TimerTask() {

        @Override
        public void run() {
            app.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Logger.logInfoWithTag("SplashActivity",
                            "proceedIfReady",
                            "setting minimumTimePassed to true");
                    minimumTimePassed = true;
                    proceedWithLaunchIntent();
                }
            });
        }
    };

    public SplashFragment() {
        layoutResId = R.layout.fragment_splash;
        exitAnimResId = R.anim.fade_out;
        hasHeaderBar = false;
        preloadClasses.add(LoginFragment.class);
        preloadClasses.add(WelcomeFragment.class);
        preloadClasses.add(RestaurantsFragment.class);
        preloadClasses.add(AddressMapFragment.class);

        Logger.logInfoWithTag("SplashActivity", "SplashFragment",
                "ADDING LISTENER FOR TASK DONE");
        // Registered in the constructor so completion is caught even if it happens before the view
        // attaches. proceedIfReady clears it again once routing has run.
        app.setTasksDoneListener(new BaseActivity.OnTasksDoneListener() {

            @Override
            public void onTasksDone() {
                Logger.logInfoWithTag("SplashActivity",
                        "proceedIfReady", "setting tasksDone to true");
                tasksDone = true;
                proceedWithLaunchIntent();
            }
        });
    }

    @Override
    protected void syncPreloadedClasses() {
        super.syncPreloadedClasses();
    }

    @Override
    protected void attachView() {
        super.attachView();
        logoView = fragmentView.findViewById(R.id.logoImageView);
        Timer timer = new Timer();
        // Starts the minimum display time of 1250 ms; the task then sets minimumTimePassed.
        timer.schedule(minimumTimeTask, 1250);
    }

    private void proceedWithLaunchIntent() {
        // Always passes false for waitBeforeShowWelcome, so timer and task callbacks never take
        // the do-nothing branch.
        proceedIfReady(app.getIntent(), false);
    }

    public void proceedIfReady(Intent intent, boolean waitBeforeShowWelcome) {

        Logger.logInfoWithTag("SplashActivity", "proceedIfReady",
                "minimumTimePassed: " + minimumTimePassed + " tasksDone: "
                        + tasksDone);

        // Both flags must be set; the first of the two callbacks to arrive only logs the flag
        // values.
        if (minimumTimePassed && tasksDone) {
            Logger.logInfoWithTag("SplashActivity",
                    "proceedIfReady", "going ahead");

            // Cached on the activity here; it is null on devices without Bluetooth.
            app.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // Null when the intent carries no extras, which the notification check below allows
            // for.
            Bundle extras = intent.getExtras();
            
            String message;
            String title;
            boolean showAlert = false;
            boolean deepLinkToRestaurant = false;
            
            LoginModel loginModel = LoginModel.find();
            boolean loginCredentialsExist = LoginModel
                    .loginCredentialsExist(loginModel);
            
            if (extras != null && extras.getBoolean("NOTIFICATION")) {

                title = extras.getString("TITLE");

                // When set, title is forced non-null below, so message is then taken from the
                // MESSAGE extra rather than the text set here.
                boolean locationRequested = extras.getBoolean("za.co.zalrenor.MARCO");

                // Bundle.getInt yields 0 for a missing key, so the check below treats an absent
                // RESTAURANT extra as no deep link.
                int restaurantId = extras.getInt("RESTAURANT");
                deepLinkUrl = extras.getString("URL");
                if (locationRequested) {
                    message = "Give me da location";
                    title = "Report location";
                    showAlert = true;
                } else {
                    message = null;
                }
                if (title != null) {
                    message = extras.getString("MESSAGE");
                    showAlert = true;
                }

                // The restaurant deep link is taken only with an empty cart: with items in it, the
                // selected restaurant stays as it is.
                if (restaurantId > 0 && app.model.cart.size() == 0) {
                    app.model.selectedRestaurant = app.model
                            .findRestaurant(restaurantId);
                    // selectedRestaurant is assigned whatever the lookup returns; only a non-null
                    // result switches to the deep-link branch.
                    if (app.model.selectedRestaurant != null) {
                        deepLinkToRestaurant = true;
                    }
                }
            } else {
                message = null;
                title = null;
            }

            Logger.logInfoWithTag("SplashActivity", "proceedIfReady",
                    "just before...");

            // For the restaurant deep link the back stack is built as Welcome, Login, Restaurants,
            // so going back from the restaurant passes through the list.
            if (deepLinkToRestaurant) {
                Logger.logInfoWithTag("SplashActivity",
                        "proceedIfReady", "deppLinkToRestaurant");
                resetNavigation();
                app.previousFragment = app
                        .getFragment(RestaurantsFragment.class);
                app.backend.fetchRestaurantMenu(app.model.selectedRestaurant);
                app.pushBackStack(WelcomeFragment.class);
                app.pushBackStack(LoginFragment.class);
                app.pushBackStack(RestaurantsFragment.class);
                app.showFragment(RestaurantFragment.class);
                if (app.isNetworkConnected() && loginCredentialsExist) {
                    app.backend.login(
                            loginModel.getEmail(),
                            loginModel.getPassword(), loginCallback);
                }
            } else if (waitBeforeShowWelcome) {
                Logger.logInfoWithTag("SplashActivity",
                        "proceedIfReady", "DOING NOTHING !!?!?!??!!?!?!");
            } else if (!loginCredentialsExist && !app.hasSuccessfulLogin()) {
                Logger.logInfoWithTag("SplashActivity",
                        "proceedIfReady", "show Welcome fragment 1");
                app.getFragment(FooterButtonFragment.class).startEnterAnimation();
                Logger.logInfoWithTag("SplashActivity",
                        "proceedIfReady", "show Welcome fragment 2");
                app.showFragment(WelcomeFragment.class);
            } else {
                Logger.logInfoWithTag("SplashActivity",
                        "proceedIfReady", "loginCredentialsExist");

                // These modes are read before the login below replies, so they reflect the app
                // state held at this moment.
                if (app.isInBrowserKioskMode()) {
                    showBrowserKiosk();
                } else if (app.isDispatcherMode()) {
                    showDrivers();
                } else {
                    showRestaurants();
                }

                if (app.isNetworkConnected() && loginCredentialsExist) {
                    app.backend.login(
                            loginModel.getEmail(),
                            loginModel.getPassword(), loginCallback);
                }
            }
            Logger.logInfoWithTag("SplashActivity", "proceedIfReady",
                    "just after...");

            // WelcomeFragment checks this flag before applying its background and running its
            // enter animation.
            app.state.splashFinished = true;

            // Unregisters the listener so a later tasks-done event cannot route a second time.
            app.setTasksDoneListener((BaseActivity.OnTasksDoneListener) null);
            app.endTransition();

            // The alert appears after navigation, over whichever screen was just shown.
            if (showAlert) {
                app.alertPresenter.showAlert(title, message, alertListener);
            }
        }
    }

    /**
     * Replaces the logo with a full-size web view that loads the server's kiosk page for this
     * device's IMEI. It exposes AppJsInterface to the page as browserKioskInterface. If getImei
     * returns null, the logo is removed and no web view is added.
     */
    private void showBrowserKiosk() {
        ViewGroup contentLayout = (ViewGroup) fragmentView;
        contentLayout.removeView(logoView);
        String imei = app.getImei();
        if (imei != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            WebView webView = (WebView) app.layoutInflater.inflate(
                    R.layout.web_view, null, false);
            webView.setLayoutParams(layoutParams);
            AppJsInterface appJsInterface = new AppJsInterface();
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webView.addJavascriptInterface(appJsInterface, "browserKioskInterface");
            webView.setWebViewClient(new WebViewClient());
            // LOAD_NO_CACHE makes each load fetch from the network instead of the WebView cache.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.loadUrl(TaskManager.serverUrl + "/kiosk/index.html?imei=" + imei);
            contentLayout.addView(webView);
        }
    }

    /**
     * Builds a back stack of Welcome then Login beneath the drivers list, with Login as the
     * previous fragment.
     */
    private void showDrivers() {
        resetNavigation();
        app.previousFragment = app.getFragment(LoginFragment.class);
        app.pushBackStack(WelcomeFragment.class);
        app.pushBackStack(LoginFragment.class);
        app.showFragment(DriversFragment.class);
    }

    /**
     * Same back stack as showDrivers, ending on the restaurants list.
     */
    private void showRestaurants() {
        resetNavigation();
        app.previousFragment = app.getFragment(LoginFragment.class);
        app.pushBackStack(WelcomeFragment.class);
        app.pushBackStack(LoginFragment.class);
        app.showFragment(RestaurantsFragment.class);
    }

    /**
     * Used before jumping past the usual entry screens. It hides the transition background and
     * clears its firstEntry flag.
     */
    private void resetNavigation() {
        TransitionBackgroundFragment backgroundFragment = (TransitionBackgroundFragment) app
                .getFragment(TransitionBackgroundFragment.class);
        backgroundFragment.firstEntry = false;
        backgroundFragment.hide();
    }

    @Override
    public boolean allowsBack() {
        return false;
    }

    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();
        // Locks portrait while the splash shows; onPause reverts to sensor rotation only when the
        // device has auto-rotate on.
        app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (app.isAutoRotateEnabled()) {
            app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }
}
