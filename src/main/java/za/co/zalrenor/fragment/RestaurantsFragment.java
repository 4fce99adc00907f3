/*
 * Runs the restaurant list screen: a scrolling list of restaurant cards under a quick-return
 * header that slides away as the user drags, with a cuisine title and four icons that open
 * cuisine, location, search and filter panels inside one extended frame. attachView must run
 * first, because it binds every view and listener the other methods use. Each icon handler hides
 * whichever panel is open before opening its own, and every open or close ends with
 * updateListHeaderHeight, which sizes the list's spacer header to match. Filtering goes through
 * the shared Filter instance and app.taskScheduler.filterRestaurants, with searchRequest holding
 * the latest request, and both adapters read app.model directly. Location fixes, or the address
 * picked in the location choice, update each restaurant's distance, re-sort the model lists and
 * call refreshList.
 */
package za.co.zalrenor.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import za.co.zalrenor.main.AlertDialogPresenter;
import za.co.zalrenor.main.App;
import za.co.zalrenor.main.LocationTracker;
import za.co.zalrenor.main.Logger;
import za.co.zalrenor.model.Address;
import za.co.zalrenor.model.Filter;
import za.co.zalrenor.model.Restaurant;
import za.co.zalrenor.model.Tag;
import za.co.zalrenor.model.User;
import za.co.zalrenor.tasks.FilterRestaurantsTask;
import za.co.zalrenor.util.ViewUtil;
import za.co.zalrenor.widget.CuisineCardView;
import za.co.zalrenor.widget.IconImageView;
import za.co.zalrenor.widget.LocationChoice;
import za.co.zalrenor.widget.RestaurantCardView;
import za.co.zalrenor.widget.SmartPropertyToggleButton;

/**
 * Listens to three sources: scroll callbacks from the restaurant ObservableListView, fixes from
 * LocationTracker once onRestaurantsLoaded registers it, and press, release and cancel events from
 * the five filter toggle buttons.
 */
public class RestaurantsFragment extends FooterFragment implements ObservableScrollViewCallbacks, LocationTracker.OnLocationChangedListener, SmartPropertyToggleButton.Observer {

    /**
     * Copy of the current user's addresses taken by refreshAddresses. Its size is compared with
     * the user's live list to decide whether to rebuild the location labels, and the location
     * choice listener reads it to tell whether the Home and Work entries need a new address.
     */
    private ArrayList<Address> addresses;

    /**
     * INVISIBLE keeps the title's layout space, unlike GONE. The flag also gates the quick-return
     * header's touch handler, so while it is false no touch lights the glow or opens the cuisine
     * list. cuisineText and downArrowImage must already be bound, so this only works after
     * attachView has found them.
     */
    public void setCuisineTextVisible(boolean visible) {
        this.cuisineTextVisible = visible;
        if (cuisineTextVisible) {
            cuisineText.setVisibility(View.VISIBLE);
            downArrowImage.setVisibility(View.VISIBLE);
        } else {
            cuisineText.setVisibility(View.INVISIBLE);
            downArrowImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Location.distanceTo returns metres, so only a move of more than 100 m from
        // currentSearchLocation triggers a re-sort. For example, a fix 80 m away is ignored, while
        // one 150 m away replaces both lastLocation and currentSearchLocation.
        if (location.distanceTo(app.model.currentSearchLocation) > 100.0F) {
            lastLocation = location;
            app.model.currentSearchLocation = location;
            // Distances are rewritten and the full list sorted while holding the allRestaurants
            // monitor, the same lock isResultsEmpty takes when it reads the sizes. The current
            // list is sorted after the lock is released.
            synchronized (app.model.allRestaurants) {
                for (Restaurant restaurant : app.model.allRestaurants) {
                    restaurant.updateDistance(location);
                }
                app.model.sortAllRestaurants();
            }
            app.model.sortCurrentRestaurants();
            refreshList();
        }
    }

    /**
     * Makes updateBackLabel clear app.state.isEnabled only on its first run, and only outside
     * call-centre mode. Later runs leave that flag alone.
     */
    private boolean firstLoad = true;

    /**
     * Static, and assigned in attachView from resources, so it is null until the first attachView.
     * The same text is both a label in the location choice and the id that onSelected compares
     * against, so the "add new address" row is recognised by its label.
     */
    private static String    addNewAddressLabel;
    private ObservableListView restaurantListView = null;
    private RestaurantAdapter restaurantAdapter   = null;
    private String    findRestaurantsLabel = null;
    private CuisineAdapter cuisineAdapter       = null;
    /**
     * Translated vertically by onScrollChanged and put back to 0 (fully shown) by
     * resetQuickReturnBar.
     */
    private View           quickReturnBar       = null;
    /**
     * Height of the spacer header added to the restaurant list. It is also how far onScrollChanged
     * lets the quick-return bar move up before clamping.
     */
    private int            listHeaderHeight     = 0;
    /**
     * Previous scrollY, so onScrollChanged can turn absolute scroll positions into a delta.
     */
    private int            lastScrollY          = 0;
    private View           quickReturnBarHeader = null;
    private TextView       cuisineText          = null;
    private TextView       cuisineGlowOneText   = null;
    private TextView       cuisineGlowTwoText   = null;
    private TextView       cuisineGlowThreeText = null;
    private TextView           noResultsTextView    = null;
    private IconImageView      favouriteIcon        = null;
    private IconImageView      locationIcon         = null;
    private IconImageView      searchIcon           = null;
    private IconImageView      filterIcon           = null;
    private View               extendedFrameLayout  = null;
    private ImageView          downArrowImage       = null;
    private ImageView          downArrowGlowImage   = null;
    /**
     * These pixel sizes are read once, when the fragment is built, through app from the parent
     * class. Nothing here reassigns them, so orientation changes keep the values first read.
     */
    private int                headerHeight         = app.getResources().getDimensionPixelSize(R.dimen.header_height);
    private int                headerSeparatorHeight
            = app.getResources().getDimensionPixelSize(R.dimen.header_separator_height);
    private int                subHeaderSeparatorHeight
            = app.getResources().getDimensionPixelSize(R.dimen.sub_header_separator_height);
    private int                locationLayoutHeight
            = app.getResources().getDimensionPixelSize(R.dimen.location_layout_height);
    private int     filterLayoutHeight    = app.getResources().getDimensionPixelSize(R.dimen.filter_layout_height);
    private int     searchLayoutHeight    = app.getResources().getDimensionPixelSize(R.dimen.search_layout_height);
    private int     quickReturnIconWidth  = app.getResources()
            .getDimensionPixelSize(R.dimen.quick_return_bar_icon_width);
    /**
     * Set by resizeList. It is used as the cuisine list's height, and updateListHeaderHeight adds
     * it to the header while the cuisine list is the open panel.
     */
    private int     listHeight            = 0;
    private View    filterLayout          = null;
    private View    searchLayout          = null;
    private View    locationLayout        = null;
    private ListView cuisineListView      = null;
    private EditText searchEditText       = null;
    private View     headerSpacerView     = null;
    private View     selectionIndicator   = null;
    private SmartPropertyToggleButton deliveryToggleButton;
    private SmartPropertyToggleButton paymentToggleButton;
    private SmartPropertyToggleButton openToggleButton;
    private SmartPropertyToggleButton halaalToggleButton;
    private SmartPropertyToggleButton kosherToggleButton;
    /**
     * Latest filter task. Each new request first cancels the one held here, so only the newest is
     * live. onReleased and onCancelled act on whatever this field holds at that moment.
     */
    private FilterRestaurantsTask searchRequest         = null;
    private Animation slideInAnimation;
    private Animation   slideOutAnimation;
    private Animation   fadeOutAnimation;
    private Animation   fadeInAnimation;
    /**
     * Shared filter state: the search string and the boolean FILTER_BY_* properties. The search
     * watcher, the favourite button and the toggle callbacks write it, and hasActiveFilter,
     * noFilterActive and updateNoResultsText read it.
     */
    private Filter      filter                = Filter.getInstance();
    /**
     * Both card fields are recorded by CuisineAdapter.getView as cards are bound. Rows are
     * recycled, so a recorded card may later show another tag, which is why the click handler
     * checks the all-cuisines card's tag id before using it.
     */
    private CuisineCardView selectedCuisineCard = null;
    private CuisineCardView allCuisineCard = null;
    private Tag    currentTag  = null;
    /**
     * True while the glow layers are hidden. The header touch listener returns its negation, so
     * touch events are consumed only while the glow is showing.
     */
    private boolean glowHidden = true;
    /**
     * A raw screen x coordinate, set in updateHeaderColor. A touch that starts left of it counts
     * as a touch on the cuisine title.
     */
    private int     glowThreshold;
    /**
     * A fresh Timer is made on each preEnter and cancelled in onPause.
     */
    private Timer timer = null;
    /**
     * Cached lazily by getFooterButtonFragment.
     */
    private FooterButtonFragment navigator;
    private LocationChoice       locationChoice;
    private Location lastLocation          = null;
    private boolean  cuisineTextVisible    = true;
    /**
     * Limits the no-location alert to at most once per instance of this fragment.
     */
    private boolean  noLocationShown       = false;

    /**
     * parentClass, layoutResId and preloadClasses belong to the parent class. preEnter clears and
     * re-adds these same four classes on each entry.
     */
    public RestaurantsFragment() {
        parentClass = LowViewFragment.class;
        layoutResId = R.layout.fragment_restaurants;

        preloadClasses.add(RestaurantFragment.class);
        preloadClasses.add(CartFragment.class);
        preloadClasses.add(ShareFragment.class);
        preloadClasses.add(ProfileFragment.class);
    }

    /**
     * The order inside matters. Views are bound first. resizeList runs before
     * updateListHeaderHeight because the header height can include listHeight. The header spacer
     * is added before any adapter is set, which is only done in onRestaurantsLoaded.
     */
    @Override
    protected void attachView() {
        super.attachView();

        addNewAddressLabel = app.getResources().getString(R.string.add_new_address);

        // Dividers are switched off on both lists, so the spacing between cards comes only from
        // the padding the adapters set.
        restaurantListView = (ObservableListView) fragmentView.findViewById(R.id.listView);
        restaurantListView.setDivider(null);
        restaurantListView.setDividerHeight(0);
        // Registers this fragment for onScrollChanged, which drives the quick-return bar.
        restaurantListView.setScrollViewCallbacks(this);

        cuisineListView = (ListView) fragmentView.findViewById(R.id.cuisineListView);
        cuisineListView.setDivider(null);
        cuisineListView.setDividerHeight(0);

        findRestaurantsLabel = app.getResources().getString(R.string.find_restaurants);

        noResultsTextView = (TextView) fragmentView.findViewById(R.id.noResultsTextView);

        cuisineText = (TextView) fragmentView.findViewById(R.id.cuisineText);
        cuisineGlowOneText = (TextView) fragmentView.findViewById(R.id.cuisineGlowOneText);
        cuisineGlowTwoText = (TextView) fragmentView.findViewById(R.id.cuisineGlowTwoText);
        cuisineGlowThreeText = (TextView) fragmentView.findViewById(R.id.cuisineGlowThreeText);

        downArrowImage = (ImageView) fragmentView.findViewById(R.id.downArrowImage);
        downArrowGlowImage = (ImageView) fragmentView.findViewById(R.id.downArrowGlowImage);

        quickReturnBarHeader = fragmentView.findViewById(R.id.quickReturnBarHeader);

        extendedFrameLayout = fragmentView.findViewById(R.id.extendedFrameLayout);

        favouriteIcon = (IconImageView) fragmentView.findViewById(R.id.favouriteIcon);
        locationIcon = (IconImageView) fragmentView.findViewById(R.id.locationIcon);
        searchIcon = (IconImageView) fragmentView.findViewById(R.id.searchIcon);
        filterIcon = (IconImageView) fragmentView.findViewById(R.id.filterIcon);

        quickReturnBar = fragmentView.findViewById(R.id.quickReturnBar);

        filterLayout = fragmentView.findViewById(R.id.filterLayout);
        searchLayout = fragmentView.findViewById(R.id.searchLayout);
        locationLayout = fragmentView.findViewById(R.id.locationLayout);

        searchEditText = (EditText) fragmentView.findViewById(R.id.searchEditText);

        selectionIndicator = fragmentView.findViewById(R.id.selectionIndicator);

        // setUpSearch attaches the text watcher that re-runs filtering on every edit of
        // searchEditText.
        setUpSearch();

        resizeList();

        // The touch listener compares raw x against glowThreshold, which stays at its default of 0
        // until setUpHeaderText calls updateHeaderColor further down.
        setUpQuickReturnTouch();

        deliveryToggleButton = (SmartPropertyToggleButton) fragmentView.findViewById(R.id.deliveryToggleButton);
        paymentToggleButton = (SmartPropertyToggleButton) fragmentView.findViewById(R.id.paymentToggleButton);
        openToggleButton = (SmartPropertyToggleButton) fragmentView.findViewById(R.id.openToggleButton);
        halaalToggleButton = (SmartPropertyToggleButton) fragmentView.findViewById(R.id.halaalToggleButton);
        kosherToggleButton = (SmartPropertyToggleButton) fragmentView.findViewById(R.id.kosherToggleButton);

        // Every toggle reports to this fragment's onPressed, onReleased and onCancelled, with the
        // property it controls passed as an argument.
        deliveryToggleButton.setSmartPropertyToggleButtonObserver(this);
        paymentToggleButton.setSmartPropertyToggleButtonObserver(this);
        openToggleButton.setSmartPropertyToggleButtonObserver(this);
        halaalToggleButton.setSmartPropertyToggleButtonObserver(this);
        kosherToggleButton.setSmartPropertyToggleButtonObserver(this);

        locationChoice = (LocationChoice) fragmentView.findViewById(R.id.locationChoice);

        // A plain View whose only job is to reserve space at the top of the list under the
        // overlaid quick-return bar. updateListHeaderHeight gives it AbsListView params, so it has
        // to exist before that call.
        headerSpacerView = new View(app);
        updateListHeaderHeight();

        headerSpacerView.setClickable(true);

        // On older Android versions ListView header views must be added before setAdapter. The
        // adapter is only set later, in onRestaurantsLoaded.
        restaurantListView.addHeaderView(headerSpacerView);

        setUpLocationChoice();
        setUpHeaderText();
        setUpFavouriteButton();
        setUpLocationButton();
        setUpSearchButton();
        setUpFilterButton();

        // Both width and height are compared with the same minimum, so one short side is enough to
        // hide the title. Example: with a minimum of 600 px, a 480 x 800 screen hides it.
        int minWidthForText
                = app.getResources().getDimensionPixelSize(R.dimen.min_width_for_cuisine_text);
        if (app.model.dimensions.getScreenWidth() < minWidthForText
                || app.model.dimensions.getScreenHeight() < minWidthForText) {
            setCuisineTextVisible(false);
        }
    }

    /**
     * When the model already holds restaurants, the adapters are built at once. Otherwise this
     * does nothing.
     */
    @Override
    public void onCached() {
        if (app.model.restaurantsHaveBeenLoaded) {
            onRestaurantsLoaded();
        }
    }

    /**
     * Only the enter animations are loaded with a listener. The exit ones are loaded plainly.
     */
    @Override
    protected void loadAnimations() {
        slideInAnimation = loadAnimationWithListener(R.anim.slide_in_from_left);
        slideOutAnimation = loadAnimation(R.anim.slide_out_to_left);
        fadeInAnimation = loadAnimationWithListener(R.anim.fade_in);
        fadeOutAnimation = loadAnimation(R.anim.fade_out);
    }

    /**
     * Returning from RestaurantFragment slides in, and arriving from a fragment whose
     * parentFragment is a LowViewFragment fades in. Any other predecessor gets no animation.
     * app.previousFragment must be non-null when the first test fails.
     */
    @Override
    public void startEnterAnimation() {
        if (app.previousFragment instanceof RestaurantFragment) {
            runAnimation(slideInAnimation);
        } else if (app.previousFragment.parentFragment instanceof LowViewFragment) {
            runAnimation(fadeInAnimation);
        }
    }

    /**
     * Mirrors startEnterAnimation, but keyed on app.lastShownFragment, and uses the slide-out or
     * fade-out animation.
     */
    @Override
    public void startExitAnimation() {
        if (app.lastShownFragment instanceof RestaurantFragment) {
            runAnimation(slideOutAnimation);
        } else if (app.lastShownFragment.parentFragment instanceof LowViewFragment) {
            runAnimation(fadeOutAnimation);
        }
    }

    /**
     * Runs on each display of the screen. It rebuilds the address labels if they changed,
     * recomputes icon positions, which depend on screen width and login state, shows the
     * quick-return bar fully and realigns the selection indicator.
     */
    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();

        if (firstLoad) {
            if (!app.isCallCentreMode()) {
                app.state.isEnabled = false;
            }

            firstLoad = false;
        }

        refreshAddresses();
        updateLocationVisibility();
        updateSearchMargin();
        updateFilterMargin();
        updateFavouriteVisibility();
        resetQuickReturnBar();
        updateSelectionIndicator();
        // resizeList is only repeated while the cuisine list is showing, since listHeight only
        // matters for that panel and for the header height while it is open.
        if (cuisineListView.getVisibility() == View.VISIBLE) {
            resizeList();
        }
        updateBackLabelIfPoppable();
        // In call-centre mode the header shows the selected hotel's name, or the find-restaurants
        // text when there is none, and the top-right label shows the user's full name when a user
        // is loaded.
        if (app.isCallCentreMode()) {
            if (app.model.selectedHotel != null) {
                headerBar.setHeaderLabel(app.model.selectedHotel.getName());
            } else {
                headerBar.setHeaderLabel(app.getString(R.string.find_restaurants));
            }

            if (app.dataLoader.getUser() != null) {
                headerBar.setTopRightLabel(app.dataLoader.getUser().getFullName());
            }
        }
        // The runtime check only exists on API 23 and up. Below that the permission is granted at
        // install time, so the whole block is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
             // Permission has not been granted. Request it from the user.
            if (ActivityCompat.shouldShowRequestPermissionRationale(app, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale alert routes its result to storagePermissionListener, which is
                // what eventually makes the request. The direct request below uses request code 1.
                app.alertPresenter.showAlertWithButtons(
                        app.getResources().getString(R.string.permission),
                        app.getResources().getString(R.string.request_storage_permission),
                        12, storagePermissionListener);
            } else {
                ActivityCompat.requestPermissions(app,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }
    }

    /**
     * Requests the storage permission again only when the presenter reports which as 4. Any other
     * value does nothing. App.getInstance() is passed as the activity for the request.
     */
    private AlertDialogPresenter.ClickListener storagePermissionListener
            = new AlertDialogPresenter.ClickListener() {

        @Override
        public void onButtonClicked(int which) {
            if (which == 4) {
                ActivityCompat.requestPermissions(App.getInstance(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    };

    /**
     * Outside kiosk mode this always returns true. In kiosk mode it returns true only in
     * call-centre mode, so a plain kiosk never shows a back label.
     */
    @Override
    protected boolean canPop() {
        return !app.isKioskMode() || app.isCallCentreMode();
    }

    /**
     * An empty label is set rather than leaving the old one, so the previous screen's title never
     * lingers when this fragment cannot pop.
     */
    private void updateBackLabelIfPoppable() {
        String backLabel = "";
        if (canPop()) backLabel = app.getTopFragmentTitle();
        headerBar.setBackLabel(backLabel);
    }

    @Override
    protected void preEnter() {
        super.preEnter();

        // The activity code "3" is passed through unchanged to app.backend.logActivity.
        app.backend.logActivity("3");

        // The preload list is cleared and refilled on each entry, so the back target's class
        // appears at most once however often this runs.
        preloadClasses.clear();

        preloadClasses.add(RestaurantFragment.class);
        preloadClasses.add(CartFragment.class);
        preloadClasses.add(ShareFragment.class);
        preloadClasses.add(ProfileFragment.class);
        if (app.getTopFragment() != null) {
            preloadClasses.add(app.getTopFragment().getClass());
        }

        // Every entry starts a new timer, and onPause cancels it. That pairing keeps a single
        // refresh loop running while the screen is shown.
        startRefreshTimer();
        Logger.logDebug("connected: " + app.locationTracker.isConnected());
        app.locationTracker.startTracking();
        // The alert needs all of these at once: not yet shown in this instance, location provider
        // disabled, the user has not opted out in local storage, and not kiosk mode.
        // noLocationShown is set only when it is actually shown.
        if (!noLocationShown) {
            if (!app.locationTracker.isLocationProviderEnabled()) {
                if (!app.localStorage.getDoNotShowNoLocationMessage()) {
                    if (!app.isKioskMode()) {
                        noLocationShown = true;
                        app.alertPresenter.showAlertWithFlags("Location", app.getString(R.string.no_location),
                                34, locationSettingsListener);
                    }
                }
            }
        }
    }

    /**
     * Stops the minute refresh. When the screen being left for sits under a
     * TransitionBackgroundFragment, the footer button is pointed back at this fragment with the
     * find-restaurants label.
     */
    @Override
    public void onPause() {
        cancelRefreshTimer();

        if (app.lastShownFragment.parentFragment instanceof TransitionBackgroundFragment) {
            getFooterButtonFragment().setLabelAndTarget(findRestaurantsLabel, RestaurantsFragment.class);
        }
    }

    /**
     * Looks the footer fragment up once through app.getFragment and then returns the cached
     * instance.
     */
    private FooterButtonFragment getFooterButtonFragment() {
        if (navigator == null) {
            navigator = (FooterButtonFragment) app.getFragment(FooterButtonFragment.class);
        }
        return navigator;
    }

    /**
     * Clears the card highlighted when a restaurant was opened, so coming back shows no card as
     * selected.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (app.model.selectedRestaurantCardView != null) {
            app.model.selectedRestaurantCardView.deselect();
            app.model.selectedRestaurantCardView = null;
        }
    }

    /**
     * Repeats the layout work from updateBackLabel, because every icon margin and the cuisine list
     * height are derived from the screen size, which changes on rotation.
     */
    @Override
    public void onOrientationChanged(boolean isLandscape) {
        super.onOrientationChanged(isLandscape);

        updateLocationVisibility();
        updateSearchMargin();
        updateFilterMargin();
        updateFavouriteVisibility();
        if (cuisineListView.getVisibility() == View.VISIBLE) {
            resizeList();
        }
        updateSelectionIndicator();
    }

    @Override
    protected void moveHeaderViewsIntoScroll() {
        headerBar.setVisibility(View.GONE);
    }

    @Override
    protected void moveHeaderViewsBack() {
        headerBar.setVisibility(View.VISIBLE);
    }

    /**
     * The id given to onSelected is compared against the row labels. "Home" and "Work" rows only
     * appear when the user lacks such an address, so picking one starts creating it and sets the
     * matching adding flag on the model before opening AddressFragment.
     */
    private void setUpLocationChoice() {
        locationChoice.setOnChangeListener(new LocationChoice.OnChangeListener() {

            @Override
            public void onSelected(int index, String id) {
                boolean shouldCreateAddress = false;
                if (id.equals(addNewAddressLabel)) {
                    shouldCreateAddress = true;
                } else if (id.equals("Home") && !hasHomeAddress(addresses)) {
                    shouldCreateAddress = true;
                    app.model.addingHomeAddress = true;
                } else if (id.equals("Work") && !hasWorkAddress(addresses)) {
                    shouldCreateAddress = true;
                    app.model.addingWorkAddress = true;
                }
                if (shouldCreateAddress) {
                    app.model.setCurrentAddress(new Address());
                    app.model.addingAddressFromRestaurants = true;
                    app.showFragment(AddressFragment.class);
                } else {
                    // Index 0 is "Current location", which clears the selected address so
                    // applyLocationSelection falls back to the device location. For other rows the
                    // selected label is matched against the live user's addresses, not the
                    // snapshot, and the first equal formatted name wins. With no match,
                    // selectedLocationAddress keeps its previous value.
                    if (index != 0) {
                        String selectedAddressFormattedName = locationChoice.getSelectedLabel();
                        ArrayList<Address> addresses = app.model.getCurrentUser().getAddresses();
                        int count = addresses.size();
                        for (int i = 0; i < count; i++) {
                            Address address = addresses.get(i);
                            if (selectedAddressFormattedName.equals(address.getFormattedName())) {
                                app.model.selectedLocationAddress = address;
                                break;
                            }
                        }
                    } else {
                        app.model.selectedLocationAddress = null;
                    }
                    applyLocationSelection();
                }
                // Runs on both branches, so the pin colour follows the choice even when the
                // address screen is opened.
                updateLocationIcon();
            }
        });
    }

    /**
     * The location comes from the chosen address, or from app.getLastLocation() when none is
     * chosen. Unlike onLocationChanged, every restaurant is notified after its distance changes,
     * and the only gate is exact equality with lastLocation rather than a 100 m threshold.
     */
    private void applyLocationSelection() {
        Location selectedLocation;
        if (app.model.selectedLocationAddress == null) {
            selectedLocation = app.getLastLocation();
        } else {
            selectedLocation = app.model.selectedLocationAddress.getLocation();
        }
        if (!isSameAsLastLocation(selectedLocation)) {
            lastLocation = selectedLocation;
            app.model.currentSearchLocation = selectedLocation;
            synchronized (app.model.allRestaurants) {
                for (Restaurant restaurant : app.model.allRestaurants) {
                    restaurant.updateDistance(selectedLocation);
                    restaurant.notifyObservers();
                }
                app.model.sortAllRestaurants();
            }
            app.model.sortCurrentRestaurants();
            refreshList();
        }
    }

    /**
     * Compares latitude and longitude exactly. A null lastLocation counts as different, so the
     * first selection is always applied. The location argument must be non-null.
     */
    private boolean isSameAsLastLocation(Location location) {
        return lastLocation != null && (location.getLatitude() == lastLocation.getLatitude()
                && location.getLongitude() == lastLocation.getLongitude());
    }

    /**
     * The labels are rebuilt only when there was no snapshot yet or the address count has changed,
     * so an edit that keeps the count leaves them as they were. Nothing happens without a current
     * user.
     */
    private void refreshAddresses() {
        User user = app.model.getCurrentUser();
        if (user != null) {
            ArrayList<Address> availableAddresses = user.getAddresses();
            if (addresses == null || addresses.size() != availableAddresses.size()) {
                addresses = new ArrayList<Address>(availableAddresses);
                String formattedName;
                ArrayList<String> addressLabels = new ArrayList<String>();
                // Row order: "Current location" at index 0, then "Home" and "Work" when missing,
                // then each address's formatted name, then the add-new label last. Example: a user
                // with only a home address gets four rows: Current location, Work, that address's
                // name, add-new.
                addressLabels.add("Current location");
                if (!hasHomeAddress(addresses)) {
                    addressLabels.add("Home");
                }
                if (!hasWorkAddress(addresses)) {
                    addressLabels.add("Work");
                }
                for (Address address : addresses) {
                    formattedName = address.getFormattedName();
                    addressLabels.add(formattedName);
                }
                addressLabels.add(addNewAddressLabel);
                locationChoice.setLabels(addressLabels);
                // The previous choice is restored by its label, because the indices shift whenever
                // Home or Work rows appear or disappear.
                if (app.model.selectedLocationAddress == null) {
                    locationChoice.setSelectedIndex(0);
                } else {
                    String formattedName1 = app.model.selectedLocationAddress.getFormattedName();
                    locationChoice.setSelectedLabel(formattedName1);
                }
                applyLocationSelection();
                updateLocationIcon();
            }
        }
    }

    /**
     * Stops at the first home address, and returns false for an empty list. hasWorkAddress below
     * works the same way for work addresses.
     */
    private boolean hasHomeAddress(ArrayList<Address> addresses) {
        boolean hasHomeAddress = false;
        for (Address address : addresses) {
            if (address.isHomeAddress()) {
                hasHomeAddress = true;
                break;
            }
        }
        return hasHomeAddress;
    }

    private boolean hasWorkAddress(ArrayList<Address> addresses) {
        boolean hasWorkAddress = false;
        for (Address address : addresses) {
            if (address.isWorkAddress()) {
                hasWorkAddress = true;
                break;
            }
        }
        return hasWorkAddress;
    }

    /**
     * The first run is immediate (delay 0), then the task repeats every 60 000 ms, which is one
     * minute. The task runs on the Timer's own thread, not the UI thread, and refreshes only while
     * this fragment is current.
     */
    private void startRefreshTimer() {
        final int refreshIntervalMillis = 60 * 1000;
        final TimerTask refreshListTask = new TimerTask() {
            @Override
            public void run() {
                if (app.currentFragment instanceof RestaurantsFragment) {
                    app.taskScheduler.fetchOpenRestaurants();
                }
            }
        };
        // A java.util.Timer cannot be scheduled again after cancel, so each start makes a new one.
        timer = new Timer();
        timer.schedule(refreshListTask, 0, refreshIntervalMillis);
    }

    /**
     * purge drops the cancelled task from the timer's queue. The timer field stays non-null
     * afterwards.
     */
    private void cancelRefreshTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Opens the system location settings only when the result is 32. The do-not-show choice is
     * saved whatever the result, and preEnter reads it before showing the alert again.
     */
    private AlertDialogPresenter.ResultListener locationSettingsListener
            = new AlertDialogPresenter.ResultListener() {

        @Override
        public void onResult(int result, boolean doNotShowAgain) {
            if (result == 32) {
                app.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
            app.localStorage.setDoNotShowNoLocationMessage(doNotShowAgain);
        }
    };

    /**
     * Puts the indicator bar under the icon of the open panel, checking location, search, filter
     * and then cuisine, so the first visible panel wins. Under an icon it is one icon wide at that
     * icon's margin. Under the cuisine title it is the measured title width plus three_dp wide and
     * offset by eight_dp. With no panel visible, params stays null and the indicator's layout is
     * left untouched.
     */
    private void updateSelectionIndicator() {

        FrameLayout.LayoutParams params = null;

        if (locationLayout.getVisibility() == View.VISIBLE) {
            params = new FrameLayout.LayoutParams(quickReturnIconWidth,
                    app.getResources().getDimensionPixelSize(R.dimen.selection_indicator_height));
            params.setMargins(getLocationMargin(), 0, 0, 0);
        } else if (searchLayout.getVisibility() == View.VISIBLE) {
            params = new FrameLayout.LayoutParams(quickReturnIconWidth,
                    app.getResources().getDimensionPixelSize(R.dimen.selection_indicator_height));
            params.setMargins(getSearchMargin(), 0, 0, 0);
        } else if (filterLayout.getVisibility() == View.VISIBLE) {
            params = new FrameLayout.LayoutParams(quickReturnIconWidth,
                    app.getResources().getDimensionPixelSize(R.dimen.selection_indicator_height));
            params.setMargins(getFilterMargin(), 0, 0, 0);
        } else if (cuisineListView.getVisibility() == View.VISIBLE) {
            params = new FrameLayout.LayoutParams(cuisineText.getMeasuredWidth()
                    +app.getResources().getDimensionPixelSize(R.dimen.three_dp),
                    app.getResources().getDimensionPixelSize(R.dimen.selection_indicator_height));
            params.setMargins(app.getResources().getDimensionPixelSize(R.dimen.eight_dp), 0, 0, 0);
        }
        if (params != null) {
            params.gravity = Gravity.TOP;
            selectionIndicator.setLayoutParams(params);
        }
    }

    /**
     * This is the screen height minus app.getStatusBarHeight(), two header heights, the header separator
     * and the portrait footer height, in both orientations. Example: 1920 - 75 - 2*150 - 3 - 144 =
     * 1398 px. listHeight is also what updateListHeaderHeight adds while the cuisine list is open,
     * so this must run before that call.
     */
    private void resizeList() {
        listHeight = app.getScreenHeight()
                - app.getStatusBarHeight()
                 - app.getResources().getDimensionPixelSize(R.dimen.header_height)*2
                 - app.getResources().getDimensionPixelSize(R.dimen.header_separator_height)
                 - app.getResources().getDimensionPixelSize(R.dimen.footer_tab_bar_portrait_height);

        // Each call installs new params, so the cuisine list's height follows the latest
        // listHeight.
        FrameLayout.LayoutParams cuisineListParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, listHeight);
        cuisineListView.setLayoutParams(cuisineListParams);
    }

    private void setUpSearch() {
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                resetQuickReturnBar();

                // Computed before setSearchString, so it compares the new text with the previous
                // search. Example: "pi" to "piz" is true, while "piz" to "pi" or a same-length
                // replacement is false. The flag is passed to filterRestaurants.
                boolean isIncrementalRefinement = s.length() > filter.getSearchString().length();

                String value = s.toString();

                filter.setSearchString(value);
                // Cancelling first keeps only the request for the latest text live.
                if (searchRequest != null) {
                    searchRequest.cancel();
                }
                searchRequest = app.taskScheduler.filterRestaurants(isIncrementalRefinement);

                // A non-empty search turns the search icon dark green, and clearing the text
                // restores the plain icon.
                if (s.length() > 0) {
                    searchIcon.setIconDefault(
                            app.getResources().getDrawable(R.drawable.asset_search_dark_green));
                    searchIcon.setIconGlow(
                            app.getResources().getDrawable(R.drawable.asset_search_dark_green_glow));
                } else {
                    searchIcon.setIconDefault(
                            app.getResources().getDrawable(R.drawable.asset_search));
                    searchIcon.setIconGlow(
                            app.getResources().getDrawable(R.drawable.asset_search_glow));
                }
                searchIcon.showDefault();
            }
        });
    }

    /**
     * Raw screen coordinates are used because glowThreshold is a screen x position and
     * isPointInView is given the same raw point. A press left of the threshold lights the glow.
     * Dragging out of the header, or right of the threshold, hides it and abandons the gesture,
     * since later events are ignored while glowHidden is true.
     */
    private void setUpQuickReturnTouch() {
        quickReturnBarHeader.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (cuisineTextVisible) {
                    int action = motionEvent.getAction();

                    int x = (int) motionEvent.getRawX();
                    int y = (int) motionEvent.getRawY();

                    // Touching the cuisine title lights it up; releasing it toggles the cuisine list.
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (x < glowThreshold) {
                            setGlowVisible(true);
                        }
                    } else if (!glowHidden) {
                        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                            // The glow is hidden 100 ms later, not at once, so glowHidden is still
                            // false at the return below and the up event is consumed. A cancel
                            // only hides the glow, while an up also toggles the list.
                            new Handler().postDelayed(hideGlowRunnable, 100);
                            if (action == MotionEvent.ACTION_UP) {
                                toggleCuisineList();
                            }
                        } else if (action == MotionEvent.ACTION_MOVE) {
                            boolean isInView = ViewUtil.isPointInView(quickReturnBarHeader, x, y);
                            if (!isInView || x > glowThreshold) {
                                setGlowVisible(false);
                            }
                        }
                    }
                }
                // Returning true only after a press on the title keeps the event stream on this
                // view. A press elsewhere returns false, so the header does not take the touch.
                return !glowHidden;
            }
        });
    }

    /**
     * The arrow glow and all three glow text layers always change together, and INVISIBLE keeps
     * their layout space so the title does not shift.
     */
    private void setGlowVisible(boolean visible) {
        if (visible) {
            glowHidden = false;
            downArrowGlowImage.setVisibility(View.VISIBLE);
            cuisineGlowOneText.setVisibility(View.VISIBLE);
            cuisineGlowTwoText.setVisibility(View.VISIBLE);
            cuisineGlowThreeText.setVisibility(View.VISIBLE);
        } else {
            glowHidden = true;
            downArrowGlowImage.setVisibility(View.INVISIBLE);
            cuisineGlowOneText.setVisibility(View.INVISIBLE);
            cuisineGlowTwoText.setVisibility(View.INVISIBLE);
            cuisineGlowThreeText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * One shared Runnable instance is posted by the touch listener with a 100 ms delay.
     */
    private Runnable hideGlowRunnable = new Runnable() {

        @Override
        public void run() {
            setGlowVisible(false);
        }
    };

    /**
     * If the frame is closed, it opens on the cuisine list. If another panel is open, that panel
     * is swapped for the cuisine list. If the cuisine list itself is open, the else branch closes
     * everything. The header height is recomputed last because it depends on the visibilities just
     * set.
     */
    private void toggleCuisineList() {
        app.hideKeyboard();
        if (extendedFrameLayout.getVisibility() == View.GONE) {
            extendedFrameLayout.setVisibility(View.VISIBLE);
            showCuisineList();
        } else if (locationLayout.getVisibility() == View.VISIBLE) {
            locationLayout.setVisibility(View.GONE);
            showCuisineList();
        } else if (searchLayout.getVisibility() == View.VISIBLE) {
            searchLayout.setVisibility(View.GONE);
            showCuisineList();
        } else if (filterLayout.getVisibility() == View.VISIBLE) {
            filterLayout.setVisibility(View.GONE);
            showCuisineList();
        } else {
            hideAllPanels();
        }
        updateListHeaderHeight();
    }

    private void showCuisineList() {
        // The quick-return bar is shown fully first, so the panel is not opened while scrolled off
        // screen, and resizeList runs before the list is shown at its height.
        resetQuickReturnBar();
        resizeList();
        cuisineListView.setVisibility(View.VISIBLE);
        selectionIndicator.setVisibility(View.VISIBLE);
        updateSelectionIndicator();
    }

    /**
     * Only the frame, the cuisine list and the indicator are hidden. The location, search and
     * filter layouts keep their own visibility values.
     */
    private void hideAllPanels() {
        extendedFrameLayout.setVisibility(View.GONE);
        cuisineListView.setVisibility(View.GONE);
        selectionIndicator.setVisibility(View.GONE);
    }

    /**
     * Posted 200 ms after a cuisine is chosen, so the panel closes and the header shrinks that
     * long after the tap.
     */
    private Runnable refreshCuisineRunnable = new Runnable() {

        @Override
        public void run() {
            hideAllPanels();
            updateListHeaderHeight();
        }
    };

    /**
     * All four text layers get the same text so the glow copies line up. resetHeaderColors then
     * re-measures the new width, which moves glowThreshold and the arrow, and the indicator width
     * is taken from that fresh measurement.
     */
    private void setCuisineTitle(String label) {
        cuisineText.setText(label);
        cuisineGlowOneText.setText(label);
        cuisineGlowTwoText.setText(label);
        cuisineGlowThreeText.setText(label);

        resetHeaderColors();

        updateSelectionIndicator();
    }

    private void setUpHeaderText() {
        // measure(0, 0) passes MeasureSpec.UNSPECIFIED for both axes, giving the text's natural
        // size before layout.
        cuisineText.measure(0, 0);

        // The top margin centres the title vertically in the header. Example: a 150 px header and
        // a 50 px text height give (150 - 50) / 2 = 50.
        int headerButtonY = (headerHeight - cuisineText.getMeasuredHeight()) / 2;

        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) cuisineText.getLayoutParams();
        layoutParams.setMargins(0, headerButtonY, 0, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later the three glow layers are drawn with software layers.
            cuisineGlowOneText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            cuisineGlowTwoText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            cuisineGlowThreeText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // One LayoutParams object is shared by all four text views, so they stay stacked at the
        // same position.
        cuisineText.setLayoutParams(layoutParams);
        cuisineGlowOneText.setLayoutParams(layoutParams);
        cuisineGlowTwoText.setLayoutParams(layoutParams);
        cuisineGlowThreeText.setLayoutParams(layoutParams);

        downArrowImage.setClickable(false);
        downArrowGlowImage.setClickable(false);

        // true skips a second measure, since the text was measured a few lines above.
        updateHeaderColor(true);
    }

    private void resetHeaderColors() {
        updateHeaderColor(false);
    }

    /**
     * alreadyMeasured skips re-measuring because setUpHeaderText has just measured. Tag id 0 uses white
     * and any other tag dark green. app.model.selectedCuisineTag must be non-null.
     */
    private void updateHeaderColor(boolean alreadyMeasured) {
        if (!alreadyMeasured) {
            cuisineText.measure(0, 0);
        }

        // Example: a 200 px title and a 120 px forty_dp give a threshold of 320, so touches
        // starting left of x = 320 count as on the title.
        glowThreshold = cuisineText.getMeasuredWidth() + app.getResources().getDimensionPixelSize(R.dimen.forty_dp);
        int headerTextColor;
        if (app.model.selectedCuisineTag.getIdTag() == 0) {
            headerTextColor = Color.WHITE;
        } else {
            headerTextColor = app.getResources().getColor(R.color.green_dark_two);
        }
        cuisineText.setTextColor(headerTextColor);
        cuisineGlowOneText.setTextColor(headerTextColor);
        cuisineGlowTwoText.setTextColor(headerTextColor);
        cuisineGlowThreeText.setTextColor(headerTextColor);

        // Each glow layer gets a shadow of a different radius in the text colour, with no offset,
        // and the three layers stack into one glow.
        setHeaderShadow(cuisineGlowOneText, R.dimen.header_bar_shadow_radius_one, headerTextColor);
        setHeaderShadow(cuisineGlowTwoText, R.dimen.header_bar_shadow_radius_two, headerTextColor);
        setHeaderShadow(cuisineGlowThreeText, R.dimen.header_bar_shadow_radius_three, headerTextColor);

        updateDownArrow();
    }

    private void setHeaderShadow(TextView textView, int radiusResId, int color) {
        textView.setShadowLayer(app.getResources().getDimensionPixelSize(radiusResId), 0, 0, color);
    }

    /**
     * The arrow's left margin is the measured title width minus eight_dp, so it sits at the end of
     * the title. Example: a 200 px title and a 24 px eight_dp give 176. The text must be measured
     * before this runs, and one params object is shared by the arrow and its glow.
     */
    private void updateDownArrow() {
        int widthChange = cuisineText.getMeasuredWidth() - app.getResources().getDimensionPixelSize(R.dimen.eight_dp);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) downArrowImage.getLayoutParams();
        params.setMargins(widthChange, 0, 0, 0);
        downArrowImage.setLayoutParams(params);
        downArrowGlowImage.setLayoutParams(params);
        // Tag id 0 uses the white arrow assets and any other tag the dark green ones, matching the
        // text colour chosen in updateHeaderColor.
        if (app.model.selectedCuisineTag.getIdTag() == 0) {
            downArrowImage.setImageDrawable(app.getResources().getDrawable(R.drawable.asset_down_arrow));
            downArrowGlowImage.setImageDrawable(app.getResources().getDrawable(R.drawable.asset_down_arrow_glow));
        } else {
            downArrowImage.setImageDrawable(app.getResources()
                    .getDrawable(R.drawable.asset_down_arrow_dark_green));
            downArrowGlowImage.setImageDrawable(app.getResources()
                    .getDrawable(R.drawable.asset_down_arrow_dark_green_glow));
        }
    }

    /**
     * Does nothing unless the frame is open. It then hides the frame and indicator, plus the first
     * visible panel in the order search, filter, location, cuisine, and recomputes the header
     * height.
     */
    public void closeOpenPanel() {
        if (extendedFrameLayout.getVisibility() == View.VISIBLE) {
            extendedFrameLayout.setVisibility(View.GONE);
            selectionIndicator.setVisibility(View.GONE);

            if (searchLayout.getVisibility() == View.VISIBLE) {
                searchLayout.setVisibility(View.GONE);
            } else if (filterLayout.getVisibility() == View.VISIBLE) {
                filterLayout.setVisibility(View.GONE);
            } else if (locationLayout.getVisibility() == View.VISIBLE) {
                locationLayout.setVisibility(View.GONE);
            } else if (cuisineListView.getVisibility() == View.VISIBLE) {
                cuisineListView.setVisibility(View.GONE);
            }
            updateListHeaderHeight();
        }
    }

    private void setUpFavouriteButton() {
        updateFavouriteVisibility();

        favouriteIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (searchRequest != null) {
                    searchRequest.cancel();
                }
                // Flips FILTER_BY_FAVOURITE and re-runs filtering, replacing any pending request.
                boolean filteringOnFavourites = filter.getProperty(Filter.FILTER_BY_FAVOURITE);
                filter.setProperty(Filter.FILTER_BY_FAVOURITE, !filteringOnFavourites);
                searchRequest = app.taskScheduler.filterRestaurants();
                updateFavouriteIcon();
            }
        });
    }

    /**
     * When the location panel is closed and there is no current user, the panel does not open.
     * Instead an alert offers login if the app has had a successful login, or registration
     * otherwise. In every other case the icon toggles the panel the same way the search and filter
     * icons do.
     */
    private void setUpLocationButton() {
        updateLocationVisibility();

        locationIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (locationLayout.getVisibility() == View.GONE && app.model.getCurrentUser() == null) {
                    if (app.hasSuccessfulLogin()) {
                        app.alertPresenter.showAlert(app.getResources().getString(R.string.login),
                                app.getResources().getString(R.string.login_before_using_this_feature), loginListener);
                    } else {
                        app.alertPresenter.showAlert(app.getResources().getString(R.string.login),
                                app.getResources().getString(R.string.register_before_using_this_feature),
                                registerListener);
                    }
                } else {
                    app.hideKeyboard();
                    if (extendedFrameLayout.getVisibility() == View.GONE) {
                        extendedFrameLayout.setVisibility(View.VISIBLE);
                        showLocationPanel();
                    } else if (searchLayout.getVisibility() == View.VISIBLE) {
                        searchLayout.setVisibility(View.GONE);
                        showLocationPanel();
                    } else if (filterLayout.getVisibility() == View.VISIBLE) {
                        filterLayout.setVisibility(View.GONE);
                        showLocationPanel();
                    } else if (cuisineListView.getVisibility() == View.VISIBLE) {
                        cuisineListView.setVisibility(View.GONE);
                        showLocationPanel();
                    } else {
                        extendedFrameLayout.setVisibility(View.GONE);
                        locationLayout.setVisibility(View.GONE);
                        selectionIndicator.setVisibility(View.GONE);
                    }
                    updateListHeaderHeight();
                }
            }
        });
    }

    private void setUpSearchButton() {
        updateSearchMargin();

        searchIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The keyboard is hidden only on the closing branch. Opening search shows it
                // through showSearchPanel.
                if (extendedFrameLayout.getVisibility() == View.GONE) {
                    extendedFrameLayout.setVisibility(View.VISIBLE);
                    showSearchPanel();
                } else if (locationLayout.getVisibility() == View.VISIBLE) {
                    locationLayout.setVisibility(View.GONE);
                    showSearchPanel();
                } else if (filterLayout.getVisibility() == View.VISIBLE) {
                    filterLayout.setVisibility(View.GONE);
                    showSearchPanel();
                } else if (cuisineListView.getVisibility() == View.VISIBLE) {
                    cuisineListView.setVisibility(View.GONE);
                    showSearchPanel();
                } else {
                    app.hideKeyboard();
                    extendedFrameLayout.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.GONE);
                    selectionIndicator.setVisibility(View.GONE);
                }
                updateListHeaderHeight();
            }
        });
    }

    /**
     * INVISIBLE keeps the icon's space. Its margin depends on whether the location icon is
     * VISIBLE, so updateLocationVisibility has to run before this for the position to be current,
     * as it does in updateBackLabel and onOrientationChanged.
     */
    private void updateFavouriteVisibility() {
        if (app.hasSuccessfulLogin() && !app.isKioskMode()) {
            favouriteIcon.setVisibility(View.VISIBLE);
        } else {
            favouriteIcon.setVisibility(View.INVISIBLE);
        }

        FrameLayout.LayoutParams params
                = (FrameLayout.LayoutParams) favouriteIcon.getLayoutParams();
        params.setMargins(getFavouriteMargin(), 0, 0, 0);
        favouriteIcon.setLayoutParams(params);
    }

    /**
     * The location icon needs a past successful login, API 11 or later and non-kiosk mode to be
     * shown.
     */
    private void updateLocationVisibility() {
        if (app.hasSuccessfulLogin() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && !app.isKioskMode()) {
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.INVISIBLE);
        }

        FrameLayout.LayoutParams params
                = (FrameLayout.LayoutParams) locationIcon.getLayoutParams();
        params.setMargins(getLocationMargin(), 0, 0, 0);
        locationIcon.setLayoutParams(params);
    }

    private void updateSearchMargin() {
        FrameLayout.LayoutParams params
                = (FrameLayout.LayoutParams) searchIcon.getLayoutParams();
        params.setMargins(getSearchMargin(), 0, 0, 0);
        searchIcon.setLayoutParams(params);
    }

    private void showSearchPanel() {
        searchLayout.setVisibility(View.VISIBLE);
        selectionIndicator.setVisibility(View.VISIBLE);
        updateSelectionIndicator();
        // Shows the soft keyboard on searchEditText, so typing starts at once.
        app.showSoftKeyboard(searchEditText);
    }

    private void showLocationPanel() {
        // The labels are refreshed before the panel becomes visible, so addresses added elsewhere
        // appear.
        refreshAddresses();

        locationLayout.setVisibility(View.VISIBLE);
        selectionIndicator.setVisibility(View.VISIBLE);
        updateSelectionIndicator();

        locationChoice.invalidate();
    }

    /**
     * Each state uses the same drawable for default and glow, so the star does not change when
     * pressed.
     */
    private void updateFavouriteIcon() {
        if (filter.getProperty(Filter.FILTER_BY_FAVOURITE)) {
            favouriteIcon.setIconDefault(
                    app.getResources().getDrawable(R.drawable.asset_star_dark_green));
            favouriteIcon.setIconGlow(
                    app.getResources().getDrawable(R.drawable.asset_star_dark_green));
        } else {
            favouriteIcon.setIconDefault(
                    app.getResources().getDrawable(R.drawable.asset_star_white));
            favouriteIcon.setIconGlow(
                    app.getResources().getDrawable(R.drawable.asset_star_white));
        }
        favouriteIcon.showDefault();
    }

    private void updateFilterIcon() {
        if (hasActiveFilter()) {
            filterIcon.setIconDefault(
                    app.getResources().getDrawable(R.drawable.asset_filter_dark_green));
            filterIcon.setIconGlow(
                    app.getResources().getDrawable(R.drawable.asset_filter_dark_green_glow));
        } else {
            filterIcon.setIconDefault(
                    app.getResources().getDrawable(R.drawable.asset_filter));
            filterIcon.setIconGlow(
                    app.getResources().getDrawable(R.drawable.asset_filter_glow));
        }
        filterIcon.showDefault();
    }

    /**
     * Index 0, current location, shows the plain pin, and any chosen address shows the dark green
     * pin.
     */
    private void updateLocationIcon() {
        if (locationChoice.getSelectedIndex() == 0) {
            locationIcon.setIconDefault(
                    app.getResources().getDrawable(R.drawable.asset_pin));
            locationIcon.setIconGlow(
                    app.getResources().getDrawable(R.drawable.asset_pin_glow));
        } else {
            locationIcon.setIconDefault(
                    app.getResources().getDrawable(R.drawable.asset_pin_dark_green));
            locationIcon.setIconGlow(
                    app.getResources().getDrawable(R.drawable.asset_pin_dark_green_glow));
        }
        locationIcon.showDefault();
    }

    /**
     * Only FILTER_BY_DELIVERY to FILTER_BY_KOSHER light the filter icon. FILTER_BY_FAVOURITE, the
     * favourites toggle, has its own icon but does count in noFilterActive.
     */
    private boolean hasActiveFilter() {
        return filter.getProperty(Filter.FILTER_BY_DELIVERY)
                || filter.getProperty(Filter.FILTER_BY_PAYMENT)
                || filter.getProperty(Filter.FILTER_BY_OPEN)
                || filter.getProperty(Filter.FILTER_BY_HALAAL)
                || filter.getProperty(Filter.FILTER_BY_KOSHER);
    }

    /**
     * Both listeners ignore which, so any button of their alert opens LoginFragment or
     * RegisterFragment.
     */
    private AlertDialogPresenter.ClickListener loginListener = new AlertDialogPresenter.ClickListener() {

        @Override
        public void onButtonClicked(int which) {
            app.showFragment(LoginFragment.class);
        }
    };

    private AlertDialogPresenter.ClickListener registerListener = new AlertDialogPresenter.ClickListener() {

        @Override
        public void onButtonClicked(int which) {
            app.showFragment(RegisterFragment.class);
        }
    };

    @Override
    public void onPressed(int state, int property) {
        if (searchRequest != null) {
            searchRequest.cancel();
        }
        // The stored flag is state == 3, so the state reported by the button decides the value. The new
        // request replaces searchRequest.
        filter.setProperty(property, state == 3);
        // The new value of the property is passed as the first argument to filterRestaurants. The
        // request is expected to be applied later by onReleased.
        searchRequest = app.taskScheduler.filterRestaurants(filter.getProperty(property), false);
        updateFilterIcon();
    }

    /**
     * Restores the property to state == 1 and cancels the request that onPressed started, then
     * recomputes the filter icon. This relies on onPressed having set searchRequest.
     */
    @Override
    public void onCancelled(int state, int property) {
        filter.setProperty(property, state == 1);
        searchRequest.cancel();
        updateFilterIcon();
    }

    /**
     * Completes the press started in onPressed: a finished request is applied now, and an
     * unfinished one is flagged to apply when it finishes. The quick-return bar is shown fully
     * first.
     */
    @Override
    public void onReleased(int state, int property) {
        resetQuickReturnBar();

        if (searchRequest.isFinished()) {
            searchRequest.applyFilter();
        } else {
            searchRequest.setApplyOnFinish(true);
        }
    }

    private void setUpFilterButton() {
        updateFilterMargin();

        filterIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                app.hideKeyboard();
                if (extendedFrameLayout.getVisibility() == View.GONE) {
                    extendedFrameLayout.setVisibility(View.VISIBLE);
                    showFilterPanel();
                } else if (locationLayout.getVisibility() == View.VISIBLE) {
                    locationLayout.setVisibility(View.GONE);
                    showFilterPanel();
                } else if (searchLayout.getVisibility() == View.VISIBLE) {
                    searchLayout.setVisibility(View.GONE);
                    showFilterPanel();
                } else if (cuisineListView.getVisibility() == View.VISIBLE) {
                    cuisineListView.setVisibility(View.GONE);
                    showFilterPanel();
                } else {
                    extendedFrameLayout.setVisibility(View.GONE);
                    filterLayout.setVisibility(View.GONE);
                    selectionIndicator.setVisibility(View.GONE);
                }
                updateListHeaderHeight();
            }
        });
    }

    private void updateFilterMargin() {
        FrameLayout.LayoutParams params
                = (FrameLayout.LayoutParams) filterIcon.getLayoutParams();
        params.setMargins(getFilterMargin(), 0, 0, 0);
        filterIcon.setLayoutParams(params);
    }

    /**
     * Icons are placed from the right edge. Example with a 1080 px screen, 24 px eight_dp and 144
     * px icons: filter at 912, search at 768, location at 624. Favourite takes 624 when the
     * location icon is not visible and 480 when it is.
     */
    private int getFilterMargin() {
        return app.getScreenWidth()
                    - app.getResources().getDimensionPixelSize(R.dimen.eight_dp)
                    - app.getResources().getDimensionPixelSize(R.dimen.quick_return_bar_icon_width);
    }

    private int getSearchMargin() {
        return app.getScreenWidth()
                - app.getResources().getDimensionPixelSize(R.dimen.eight_dp)
                - app.getResources().getDimensionPixelSize(R.dimen.quick_return_bar_icon_width)*2;
    }

    private int getFavouriteMargin() {
        int margin = app.getScreenWidth()
                    - app.getResources().getDimensionPixelSize(R.dimen.eight_dp)
                    - app.getResources().getDimensionPixelSize(R.dimen.quick_return_bar_icon_width)*3;
        if (locationIcon.getVisibility() == View.VISIBLE) {
            margin -= app.getResources().getDimensionPixelSize(R.dimen.quick_return_bar_icon_width);
        }
        return margin;
    }

    private int getLocationMargin() {
        return app.getScreenWidth()
                    - app.getResources().getDimensionPixelSize(R.dimen.eight_dp)
                    - app.getResources().getDimensionPixelSize(R.dimen.quick_return_bar_icon_width)*3;
    }

    private void showFilterPanel() {
        filterLayout.setVisibility(View.VISIBLE);
        selectionIndicator.setVisibility(View.VISIBLE);
        updateSelectionIndicator();
    }

    /**
     * The base is the header plus its separator. An open frame adds the sub-header separator and
     * the open panel's height, with the cuisine list using listHeight. Example: 150 + 3, plus 3
     * and a 120 px search panel, gives 276.
     */
    private void updateListHeaderHeight() {
        listHeaderHeight = headerHeight + headerSeparatorHeight;
        if (extendedFrameLayout.getVisibility() == View.VISIBLE) {
            listHeaderHeight += subHeaderSeparatorHeight;
            if (searchLayout.getVisibility() == View.VISIBLE) {
                listHeaderHeight += searchLayoutHeight;
            } else if (locationLayout.getVisibility() == View.VISIBLE) {
                listHeaderHeight += locationLayoutHeight;
            } else if (filterLayout.getVisibility() == View.VISIBLE) {
                listHeaderHeight += filterLayoutHeight;
            } else {
                listHeaderHeight += listHeight;
            }
        }
        AbsListView.LayoutParams quickReturnHeaderParams
                = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, listHeaderHeight);
        headerSpacerView.setLayoutParams(quickReturnHeaderParams);

        // The no-results text is moved only while the current list is empty, since it is only
        // shown then.
        if (app.model.currentRestaurants.size() == 0) {
            updateNoResultsMargin();
        }
    }

    private void updateNoResultsMargin() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) noResultsTextView.getLayoutParams();
        // The margin is changed on the existing params object, and takes effect when the view is
        // next laid out.
        params.setMargins(0, listHeaderHeight, 0, 0);
    }

    /**
     * The bar moves only while the user drags, but lastScrollY is updated on every call, so the
     * next drag's delta starts from the current position. Example: at -50, scrolling down 30 gives
     * -80, clamped at -listHeaderHeight. From there, scrolling up 100 gives 20, clamped to 0.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        if (dragging) {
            float lastTranslationY = ViewHelper.getTranslationY(quickReturnBar);

            int dy = scrollY - lastScrollY;

            // Move the quick return bar with the scroll, between fully hidden and fully shown.
            float translationY = lastTranslationY - dy;
            if (dy > 0) {
                if (translationY < -listHeaderHeight) {
                    translationY = -listHeaderHeight;
                }
            } else {
                if (translationY > 0) {
                    translationY = 0;
                }
            }

            ViewHelper.setTranslationY(quickReturnBar, translationY);
        }
        lastScrollY = scrollY;
    }

    /**
     * Both callbacks are required by ObservableScrollViewCallbacks and do nothing here.
     */
    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    /**
     * New adapters are built on each call. Calling onLocationChanged with the last fix applies the
     * usual 100 m test against currentSearchLocation, so distances are refreshed only when the fix
     * is far enough away.
     */
    public void onRestaurantsLoaded() {
        restaurantAdapter = new RestaurantAdapter();
        restaurantListView.setAdapter(restaurantAdapter);
        cuisineAdapter = new CuisineAdapter();
        cuisineListView.setAdapter(cuisineAdapter);

        updateNoResultsText();
        app.locationTracker.addListener(this);
        onLocationChanged(app.getLastLocation());
    }

    /**
     * restaurantAdapter stays null until onRestaurantsLoaded has run.
     */
    public void refreshList() {
        Logger.logDebugWithTag("RestaurantsFragment", "update", "app.model.currentRestaurants.size(): " + app.model.currentRestaurants.size());
        updateNoResultsText();

        // Before onRestaurantsLoaded has run, only the no-results text is updated.
        if (restaurantAdapter != null)
            restaurantAdapter.notifyDataSetChanged();
    }

    /**
     * The favourites message is used when the filter only restricts to favourites, and the general
     * no-match message otherwise.
     */
    private void updateNoResultsText() {
        if (isResultsEmpty()) {
            if (filter.onlyFilteringOnFavouriteRestaurants()) {
                noResultsTextView.setText(app.getString(R.string.no_favourites));
            } else {
                noResultsTextView.setText(app.getString(R.string.no_matching_restaurants));
            }

            noResultsTextView.setVisibility(View.VISIBLE);
            updateNoResultsMargin();
        } else {
            noResultsTextView.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the current list is empty, the full list is not, and some filter is active.
     * Example: with no restaurants loaded at all, or with nothing filtered, no message is shown.
     * Both sizes are read under the allRestaurants lock.
     */
    private boolean isResultsEmpty() {
        boolean allRestaurantsExist;
        int currentRestaurantCount;
        synchronized (app.model.allRestaurants) {
            currentRestaurantCount = app.model.currentRestaurants.size();
            allRestaurantsExist = app.model.allRestaurants.size() != 0;
            return currentRestaurantCount <= 0 && allRestaurantsExist && !noFilterActive();
        }
    }

    /**
     * The selected cuisine tag is not part of this check. Only the search string and the six
     * filter properties count.
     */
    private boolean noFilterActive() {
        return filter.getSearchString().length() == 0
                && !filter.getProperty(Filter.FILTER_BY_DELIVERY)
                && !filter.getProperty(Filter.FILTER_BY_PAYMENT)
                && !filter.getProperty(Filter.FILTER_BY_OPEN)
                && !filter.getProperty(Filter.FILTER_BY_HALAAL)
                && !filter.getProperty(Filter.FILTER_BY_KOSHER)
                && !filter.getProperty(Filter.FILTER_BY_FAVOURITE);
    }

    private void resetQuickReturnBar() {
        ViewHelper.setTranslationY(quickReturnBar, 0.0F);
    }

    /**
     * Rows are disabled through isEnabled, so the ListView's own item selection never fires, and
     * each card handles clicks through the listener set in getView. getItem and getItemId are not
     * used, because data comes straight from app.model.cuisineTags.
     */
    class CuisineAdapter extends BaseAdapter {

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return app.model.cuisineTags.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final Tag tag = app.model.cuisineTags.get(position);

            if (view == null) {
                view = app.layoutInflater.inflate(R.layout.view_cuisine_card, null);
            }

            final CuisineCardView cuisineCard = (CuisineCardView) view;

            // Binding records which card shows the selected tag and which shows tag id 0. The
            // click handler uses these to unselect or reselect cards without walking the list.
            if (tag.isSelected()) {
                selectedCuisineCard = cuisineCard;
            }

            if (tag.getIdTag() == 0) {
                allCuisineCard = cuisineCard;
            }

            int padding = app.getResources().getDimensionPixelSize(R.dimen.restaurant_card_padding);
            // Only the first card gets top padding. Later cards get sides and bottom only, so the
            // gap between cards is one padding, not two.
            if (position == 0) {
                view.setPadding(padding, padding, padding, padding);
            } else{
                view.setPadding(padding, 0, padding, padding);
            }

            cuisineCard.setCuisineTag(tag);

            // A new listener replaces the old one each time a recycled row is bound, so it always
            // acts on the tag for this position.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Choosing an unselected tag clears every tag's flag, makes this the model's
                    // selected tag, retitles the header, unselects the previously selected card,
                    // re-runs filtering and closes the panel 200 ms later.
                    if (!tag.isSelected()) {
                        deselectAllCuisines();
                        app.model.selectedCuisineTag = tag;
                        cuisineCard.setCardSelected(true);
                        setCuisineTitle(tag.getName());

                        if (selectedCuisineCard != null && selectedCuisineCard != cuisineCard) {
                            selectedCuisineCard.setCardSelected(false);
                        }

                        selectedCuisineCard = cuisineCard;

                        app.taskScheduler.filterRestaurants();

                        new Handler().postDelayed(refreshCuisineRunnable, 200);
                    } else {
                        // Tapping the already selected tag id 0 just closes the panel, since there
                        // is nothing to fall back to.
                        if (tag.getIdTag() == 0) {
                            hideAllPanels();
                            updateListHeaderHeight();
                        } else {
                            // Deselecting a cuisine falls back to the "all cuisines" tag.
                            deselectAllCuisines();

                            // The tag at index 0 becomes the selection. Its card is only marked
                            // selected if the recorded all-cuisines card still shows tag id 0
                            // after recycling.
                            Tag allCuisinesTag = app.model.cuisineTags.get(0);
                            allCuisinesTag.setSelected(true);
                            app.model.selectedCuisineTag = allCuisinesTag;

                            cuisineCard.setCardSelected(false);
                            setCuisineTitle(app.model.selectedCuisineTag.getName());
                            if (allCuisineCard != null && allCuisineCard.getCuisineTag().getIdTag() == 0) {
                                allCuisineCard.setCardSelected(true);
                                selectedCuisineCard = allCuisineCard;
                            }

                            app.taskScheduler.filterRestaurants();

                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    hideAllPanels();
                                    updateListHeaderHeight();
                                    // setSelectionAfterHeaderView scrolls the cuisine list back to
                                    // its first item, so it reopens at the top.
                                    cuisineListView.setSelectionAfterHeaderView();
                                }
                            }, 200);
                        }
                    }
                }

                // Clears only the model flags. The cards' visual selection is changed separately
                // with setCardSelected.
                private void deselectAllCuisines() {
                    for (Tag tag : app.model.cuisineTags) {
                        tag.setSelected(false);
                    }
                }
            });
            return view;
        }
    }

    /**
     * Rows are disabled, as in CuisineAdapter, and the data comes straight from
     * app.model.currentRestaurants.
     */
    class RestaurantAdapter extends BaseAdapter {

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return app.model.currentRestaurants.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            Restaurant restaurant = app.model.currentRestaurants.get(position);

            if (view == null) {
                view = app.layoutInflater.inflate(R.layout.view_restaurant_card, null);
            }

            // A recycled card is only set up again when it shows a different restaurant.
            RestaurantCardView restaurantCardView = (RestaurantCardView) view;
            int cardRestaurantId = restaurantCardView.getIdRestaurant();
            int restaurantId = restaurant.getIdRestaurant();

            // Padding and bind are skipped when the card already shows this restaurant id, so
            // scrolling back over unchanged rows does not rebind them.
            if (cardRestaurantId != restaurantId) {
                int padding
                        = app.getResources().getDimensionPixelSize(R.dimen.restaurant_card_padding);
                if (position == 0) {
                    view.setPadding(padding, padding, padding, padding);
                } else{
                    view.setPadding(padding, 0, padding, padding);
                }

                restaurantCardView.bind(restaurant);
            }
            return view;
        }
    }
}
