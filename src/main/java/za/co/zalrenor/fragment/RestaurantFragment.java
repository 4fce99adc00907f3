/*
 * Shows one selected restaurant's details: its current special, weekly opening and delivery hours,
 * delivery cost tiers, delivery cost per address, street address and phone number, along with
 * call, map and menu buttons. attachView binds every view and wires the handlers once.
 * updateBackLabel then refills the panels whenever app.model.selectedRestaurant differs from the
 * bound restaurant, updating them in the order specials, operating hours, delivery, address. The
 * specialsPanelVisible and deliveryPanelVisible flags record whether those two headers are
 * attached to mainLinearLayout, and the delivery panel's insert index depends on the specials
 * flag. Day rows are indexed by Calendar day, and the more/less toggle switches between showing
 * only today and showing the whole week.
 */
package za.co.zalrenor.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;
import java.util.Calendar;

import za.co.zalrenor.image.ImageLoader;
import za.co.zalrenor.main.BaseActivity.OnOrientationChangeListener;
import za.co.zalrenor.main.Logger;
import za.co.zalrenor.model.Address;
import za.co.zalrenor.model.DeliveryLimitation;
import za.co.zalrenor.model.Restaurant;
import za.co.zalrenor.model.Special;
import za.co.zalrenor.model.User;
import za.co.zalrenor.util.ViewUtil;
import za.co.zalrenor.widget.SmartPanelHeader;

/**
 * The fragment receives orientation callbacks only between show and hide. The public restaurant
 * field holds the restaurant currently shown and is compared by id against the model's selection
 * to decide whether to refill.
 */
public class RestaurantFragment extends AbstractGatedFragment implements OnOrientationChangeListener {

    //**********************************************************
    // Instance variables
    //**********************************************************

    private TextView specialsTextView = null;
    private TextView addressTextView = null;

    private TextView deliveryHoursTextView = null;
    private TextView dayTextView = null;
    private TextView openingHoursTextView = null;

    private TextView sundayTextView = null;
    private TextView sundayOpeningHoursTextView = null;
    private TextView sundayDeliveryHoursTextView = null;

    private TextView mondayTextView = null;
    private TextView mondayOpeningHoursTextView = null;
    private TextView mondayDeliveryHoursTextView = null;

    private TextView tuesdayTextView = null;
    private TextView tuesdayOpeningHoursTextView = null;
    private TextView tuesdayDeliveryHoursTextView = null;

    private TextView wednesdayTextView = null;
    private TextView wednesdayOpeningHoursTextView = null;
    private TextView wednesdayDeliveryHoursTextView = null;

    private TextView thursdayTextView = null;
    private TextView thursdayOpeningHoursTextView = null;
    private TextView thursdayDeliveryHoursTextView = null;

    private TextView fridayTextView = null;
    private TextView fridayOpeningHoursTextView = null;
    private TextView fridayDeliveryHoursTextView = null;

    private TextView saturdayTextView = null;
    /**
     * The dip size last applied by updateTextSizes: 16, or 14 when the screen is narrower than
     * 680.
     */
    private int textSize = 16;
    private TextView saturdayOpeningHoursTextView = null;
    private TextView saturdayDeliveryHoursTextView = null;

    private TableLayout deliveryTableLayout = null;
    /**
     * The heading and address list are shown together when the user has saved addresses;
     * deliveryCostForCurrentTextView is shown in their place otherwise.
     */
    private TextView deliveryCostHeadingTextView = null;
    private TextView deliveryAddressesTextView = null;
    private TextView deliveryCostForCurrentTextView = null;

    /**
     * Only the specials and delivery headers are ever removed from and re-added to
     * mainLinearLayout; the operating hours and address headers stay attached.
     */
    private SmartPanelHeader deliveryPanelHeader = null;
    private SmartPanelHeader addressPanelHeader = null;
    private SmartPanelHeader specialsPanelHeader = null;
    private SmartPanelHeader operatingHoursPanelHeader = null;

    private TableRow sundayRow = null;
    private TableRow mondayRow = null;
    private TableRow tuesdayRow = null;
    private TableRow wednesdayRow = null;
    private TableRow thursdayRow = null;
    private TableRow fridayRow = null;
    private TableRow saturdayRow = null;

    private TextView distanceHeaderLabel = null;
    private TextView priceHeaderLabel = null;
    private TextView minimumOrderHeaderLabel = null;
    private TextView telephoneTextView = null;
    private ImageView telephoneImageView = null;

    private ImageLoader imageLoader = null;
    private ImageView logoImageView = null;

    /**
     * This underlined label switches between the "more" and "less" strings and drives the expanded
     * flag.
     */
    private TextView moreOrLessTextView = null;
    /**
     * Set when a drag leaves the toggle. While it is true, the rest of the gesture is ignored
     * until the next ACTION_DOWN clears it.
     */
    private boolean touchMoved = false;

    /**
     * Top margin in pixels for each delivery row created at runtime. It is read in attachView and
     * is zero before that.
     */
    private int rowPadding = 0;
    /**
     * Grows only by getLimitationRow appending at the end. Rows are never removed, only hidden, so
     * entry i is the i-th row created and is reused on later refills.
     */
    private ArrayList<DeliveryLimitationRow> limitationRows = new
        ArrayList<DeliveryLimitationRow>();

    /**
     * The Calendar day (1 to 7) currently styled as highlighted; -1 means no day has been styled
     * yet.
     */
    private int selectedDay = -1;
    /**
     * Today's Calendar day of week, computed on the first request and reused afterwards; -1 means
     * it has not been computed yet.
     */
    private int today = -1;

    // Indexed by Calendar day of week (1 - 7)
    private OpeningHoursRow[] dayRows = new OpeningHoursRow[8];

    //**********************************************************
    // Public instance variables
    //**********************************************************

    public Restaurant restaurant = null;

    //**********************************************************
    // Private instance variables
    //**********************************************************

    private int primaryColor = 0;
    /**
     * Normal text colour for day cells and created delivery cells; primaryColor marks the
     * highlighted day and address names. Both are loaded in attachView.
     */
    private int darkColor = 0;

    /**
     * Top margin applied to the operating hours panel when the restaurant is marked as having a
     * special.
     */
    private int panelMargin = 0;
    /**
     * Starts true to match a layout in which the panel begins attached. It is flipped only
     * together with addView or removeView, so neither call repeats for a view already in that
     * state.
     */
    private boolean deliveryPanelVisible = true;
    private boolean specialsPanelVisible = true;
    /**
     * Both parameter objects are created lazily by their getters and reused on every later call.
     */
    private LayoutParams defaultPanelParams = null;
    private LayoutParams specialPanelParams = null;

    private LinearLayout mainLinearLayout = null;
    private TableLayout operatingHoursTableLayout = null;

    /**
     * When true, all seven day rows show; when false, only selectedDay shows. Each refill in
     * updateBackLabel resets it to false.
     */
    private boolean expanded = false;

    //**********************************************************
    // Animations
    //**********************************************************

    private Animation slideInFromLeftAnimation;
    private Animation slideInFromRightAnimation;

    private Animation slideOutToLeftAnimation;
    private Animation slideOutToRightAnimation;

    private Animation fadeOutAnimation;
    private Animation fadeInAnimation;

    //**********************************************************
    // Constructors
    //**********************************************************

    public RestaurantFragment() {
        super();

        // Base-class configuration: the parent fragment class, the layout to inflate, and the
        // default enter and exit animation resources.
        parentClass = LowViewFragment.class;
        layoutResId = R.layout.fragment_restaurant;
        enterAnimResId = R.anim.slide_in_from_right;
        exitAnimResId = R.anim.slide_out_to_right;

        // These two fragment classes are also the ones checked by startEnterAnimation and
        // startExitAnimation to choose a slide direction.
        preloadClasses.add(MenuCategoriesFragment.class);
        preloadClasses.add(RestaurantsFragment.class);

        // One loader serves the whole lifetime of the fragment and is reused for each restaurant's
        // logo.
        imageLoader = new ImageLoader(app);
    } // End constructor

    /**
     * Must run before any update method, because all of them dereference the view fields bound
     * here.
     */
    @Override
    protected void attachView() {
        super.attachView();

        // Pixel sizes and colours are resolved once here. Rows created and days styled later use
        // these cached values.
        rowPadding = app.getResources().getDimensionPixelSize(R.dimen.four_dp);
        panelMargin = app.getResources().getDimensionPixelSize(R.dimen.panel_margins);
        primaryColor = app.getResources().getColor(R.color.green_appetite_one);
        darkColor = app.getResources().getColor(R.color.green_dark_two);

        distanceHeaderLabel = (TextView) fragmentView.findViewById(R.id.distanceHeaderLabel);
        priceHeaderLabel = (TextView) fragmentView.findViewById(R.id.priceHeaderLabel);
        minimumOrderHeaderLabel = (TextView) fragmentView.findViewById(R.id.minimumOrderHeaderLabel);
        telephoneTextView = (TextView) fragmentView.findViewById(R.id.telephoneTextView);
        telephoneImageView = (ImageView) fragmentView.findViewById(R.id.telephoneImageView);

        logoImageView = (ImageView) fragmentView.findViewById(R.id.logoImageView);

        specialsTextView = (TextView) fragmentView.findViewById(R.id.specialsTextView);
        specialsPanelHeader = (SmartPanelHeader) fragmentView.findViewById(R.id.specialsPanelHeader);
        operatingHoursPanelHeader = (SmartPanelHeader) fragmentView.findViewById(
            R.id.operatingHoursPanelHeader);
        addressPanelHeader = (SmartPanelHeader) fragmentView.findViewById(R.id.addressPanelHeader);
        addressTextView = (TextView) fragmentView.findViewById(R.id.addressTextView);

        deliveryTableLayout = (TableLayout) fragmentView.findViewById(R.id.deliveryTableLayout);
        deliveryPanelHeader = (SmartPanelHeader) fragmentView.findViewById(R.id.deliveryPanelHeader);
        deliveryCostHeadingTextView = (TextView) fragmentView.findViewById(R.id.deliveryCostHeadingTextView);
        deliveryAddressesTextView = (TextView) fragmentView.findViewById(R.id.deliveryAddressesTextView);
        deliveryCostForCurrentTextView = (TextView) fragmentView.findViewById(R.id.deliveryCostForCurrentTextView);

        deliveryHoursTextView = (TextView) fragmentView.findViewById(R.id.deliveryHoursTextView);
        dayTextView = (TextView) fragmentView.findViewById(R.id.dayTextView);
        openingHoursTextView = (TextView) fragmentView.findViewById(R.id.openingHousTextView);

        sundayTextView = (TextView) fragmentView.findViewById(R.id.sundayTextView);
        sundayOpeningHoursTextView = (TextView) fragmentView.findViewById(
            R.id.sundayOpeningHoursTextView);
        sundayDeliveryHoursTextView = (TextView) fragmentView.findViewById(
            R.id.sundayDeliveryHoursTextView);

        mondayTextView = (TextView) fragmentView.findViewById(R.id.mondayTextView);
        mondayOpeningHoursTextView = (TextView) fragmentView.findViewById(
            R.id.mondayOpeningHoursTextView);
        mondayDeliveryHoursTextView = (TextView) fragmentView.findViewById(
            R.id.mondayDeliveryHoursTextView);

        tuesdayTextView = (TextView) fragmentView.findViewById(R.id.tuesdayTextView);
        tuesdayOpeningHoursTextView = (TextView) fragmentView.findViewById(
            R.id.tuesdayOpeningHoursTextView);
        tuesdayDeliveryHoursTextView = (TextView) fragmentView.findViewById(
            R.id.tuesdayDeliveryHoursTextView);

        wednesdayTextView = (TextView) fragmentView.findViewById(R.id.wednesdayTextView);
        wednesdayOpeningHoursTextView = (TextView) fragmentView.findViewById(
            R.id.wednesdayOpeningHoursTextView);
        wednesdayDeliveryHoursTextView = (TextView) fragmentView.findViewById(
            R.id.wednesdayDeliveryHoursTextView);

        thursdayTextView = (TextView) fragmentView.findViewById(R.id.thursdayTextView);
        thursdayOpeningHoursTextView = (TextView) fragmentView.findViewById(
            R.id.thursdayOpeningHoursTextView);
        thursdayDeliveryHoursTextView = (TextView) fragmentView.findViewById(
            R.id.thursdayDeliveryHoursTextView);

        fridayTextView = (TextView) fragmentView.findViewById(R.id.fridayTextView);
        fridayOpeningHoursTextView = (TextView) fragmentView.findViewById(
            R.id.fridayOpeningHoursTextView);
        fridayDeliveryHoursTextView = (TextView) fragmentView.findViewById(
            R.id.fridayDeliveryHoursTextView);

        saturdayTextView = (TextView) fragmentView.findViewById(R.id.saturdayTextView);
        saturdayOpeningHoursTextView = (TextView) fragmentView.findViewById(
            R.id.saturdayOpeningHoursTextView);
        saturdayDeliveryHoursTextView = (TextView) fragmentView.findViewById(
            R.id.saturdayDeliveryHoursTextView);

        operatingHoursTableLayout = (TableLayout) fragmentView.findViewById(R.id.operatingHoursTableLayout);

        sundayRow = (TableRow) fragmentView.findViewById(R.id.sundayRow);
        mondayRow = (TableRow) fragmentView.findViewById(R.id.mondayRow);
        tuesdayRow = (TableRow) fragmentView.findViewById(R.id.tuesdayRow);
        wednesdayRow = (TableRow) fragmentView.findViewById(R.id.wednesdayRow);
        thursdayRow = (TableRow) fragmentView.findViewById(R.id.thursdayRow);
        fridayRow = (TableRow) fragmentView.findViewById(R.id.fridayRow);
        saturdayRow = (TableRow) fragmentView.findViewById(R.id.saturdayRow);

        // Keys are the Calendar constants, Sunday = 1 through Saturday = 7. This lets
        // updateOperatingHours loop from 1 to 7 and lets styleDayRow index directly with a
        // day-of-week value; slot 0 stays null.
        dayRows[Calendar.SUNDAY] = new OpeningHoursRow(
            sundayTextView, sundayOpeningHoursTextView, sundayDeliveryHoursTextView, sundayRow);

        dayRows[Calendar.MONDAY] = new OpeningHoursRow(
            mondayTextView, mondayOpeningHoursTextView, mondayDeliveryHoursTextView, mondayRow);

        dayRows[Calendar.TUESDAY] = new OpeningHoursRow(
            tuesdayTextView, tuesdayOpeningHoursTextView, tuesdayDeliveryHoursTextView, tuesdayRow);

        dayRows[Calendar.WEDNESDAY] = new OpeningHoursRow(
            wednesdayTextView, wednesdayOpeningHoursTextView, wednesdayDeliveryHoursTextView,
            wednesdayRow);

        dayRows[Calendar.THURSDAY] = new OpeningHoursRow(
            thursdayTextView, thursdayOpeningHoursTextView, thursdayDeliveryHoursTextView, thursdayRow);

        dayRows[Calendar.FRIDAY] = new OpeningHoursRow(
            fridayTextView, fridayOpeningHoursTextView, fridayDeliveryHoursTextView, fridayRow);

        dayRows[Calendar.SATURDAY] = new OpeningHoursRow(
            saturdayTextView, saturdayOpeningHoursTextView, saturdayDeliveryHoursTextView,
            saturdayRow);

        // This must be found before setupMoreOrLessToggle, which installs the more/less touch handling on
        // it.
        moreOrLessTextView = (TextView) fragmentView.findViewById(R.id.moreOrLessTextView);

        setupMoreOrLessToggle();

        // The call, map and menu handlers all read the restaurant field when tapped, so they need
        // updateBackLabel to have bound a restaurant first.
        setupCallButtons();

        setupMapButton();

        setupMenuButton();

        // Each header gathers its child views once, here, before any expandImmediately or
        // collapseImmediately call made elsewhere in this class.
        specialsPanelHeader.getChildViews();
        operatingHoursPanelHeader.getChildViews();
        deliveryPanelHeader.getChildViews();
        addressPanelHeader.getChildViews();

        // Parent of the panel headers; updateSpecialsPanel and updateDeliveryPanel add headers to
        // it and remove headers from it.
        mainLinearLayout = (LinearLayout) fragmentView.findViewById(R.id.mainLinearLayout);
    } // End attachView

    /**
     * isLandscape is ignored; the chosen size depends only on app.getScreenWidth().
     */
    @Override
    public void onOrientationChanged(boolean isLandscape) {
        updateTextSizes();
    } // End onOrientationChanged

    /**
     * Resets the size to 16 first so that moving back to a wide screen restores it. For example,
     * width 600 gives 14 and width 720 gives 16. The size goes to the hours table headings, all 21
     * day cells, the delivery header labels and the limitation rows.
     */
    private void updateTextSizes() {
        Logger.logDebugWithTag("RestaurantFragment",
            "initializeTextSize",
            "width: " + app.getScreenWidth());

        Logger.logDebugWithTag("RestaurantFragment",
            "initializeTextSize",
            "operatingHoursTableLayout.width: " + operatingHoursTableLayout.getWidth());

        textSize = 16;

        if (app.getScreenWidth() < 680) {
            textSize = 14;
        }

        deliveryHoursTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        dayTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        openingHoursTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        sundayTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        sundayOpeningHoursTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        sundayDeliveryHoursTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        mondayTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        mondayOpeningHoursTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        mondayDeliveryHoursTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        tuesdayTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        tuesdayOpeningHoursTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        tuesdayDeliveryHoursTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        wednesdayTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        wednesdayOpeningHoursTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        wednesdayDeliveryHoursTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        thursdayTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        thursdayOpeningHoursTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        thursdayDeliveryHoursTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        fridayTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        fridayOpeningHoursTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        fridayDeliveryHoursTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        saturdayTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        saturdayOpeningHoursTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        saturdayDeliveryHoursTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        distanceHeaderLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        priceHeaderLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        minimumOrderHeaderLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        // Covers only the rows created so far, whether visible or hidden.
        for (int i = 0; i < limitationRows.size(); i++) {
            DeliveryLimitationRow limitationRow = getLimitationRow(i);

            limitationRow.distanceTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            limitationRow.priceTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            limitationRow.minimumValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }
    } // End updateTextSizes

    /**
     * Uses a touch listener to get press feedback and cancel-on-drag. DOWN sets the pressed state.
     * A MOVE outside the view clears it and marks the gesture as moved, so the later UP does
     * nothing. An UP without leaving flips expanded, swaps the label and re-runs
     * updateOperatingHours.
     */
    private void setupMoreOrLessToggle() {
        OnTouchListener onMoreLessTouch = new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();

                if (action == MotionEvent.ACTION_DOWN) {
                    moreOrLessTextView.setPressed(true);
                    touchMoved = false;
                } else if (!touchMoved) {
                    if (action == MotionEvent.ACTION_CANCEL ||
                        action == MotionEvent.ACTION_UP) {
                        // CANCEL only clears the pressed state; the expanded flag is toggled only
                        // on UP.
                        moreOrLessTextView.setPressed(false);

                        if (action == MotionEvent.ACTION_UP) {
                            expanded = !expanded;

                            if (expanded) {
                                moreOrLessTextView.setText(app.getString(R.string.less));
                            } else {
                                moreOrLessTextView.setText(app.getString(R.string.more));
                            }

                            updateOperatingHours();
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // The event's raw screen coordinates are passed to isPointInView, not
                        // coordinates relative to the view.
                        if (!ViewUtil.isPointInView(
                            view, (int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                            moreOrLessTextView.setPressed(false);
                            touchMoved = true;
                        }
                    }
                }
                // Returning true for every event, including DOWN, keeps the MOVE and UP events of
                // the same gesture coming to this listener.
                return true;
            }
        };

        // The underline flag is OR-ed into the existing paint flags so that flags already set are
        // kept.
        moreOrLessTextView.setPaintFlags(moreOrLessTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        moreOrLessTextView.setOnTouchListener(onMoreLessTouch);
    } // End setupMoreOrLessToggle

    /**
     * The phone icon and the number text share one listener, so tapping either places the same
     * call.
     */
    private void setupCallButtons() {
        telephoneImageView.setOnClickListener(callClickListener);
        telephoneTextView.setOnClickListener(callClickListener);
    } // End setupCallButtons

    /**
     * Created during construction, before attachView attaches it to the views. ACTION_CALL dials
     * straight away instead of opening the dialer, which needs the CALL_PHONE permission, and it
     * reads restaurant at tap time.
     */
    private OnClickListener callClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: " + restaurant.getTelephone()));
            app.startActivity(intent);
        } // End onClick
    };

    //**********************************************************
    // Protected instance methods
    //**********************************************************

    @Override
    protected void loadAnimations() {
        // The two slide-ins and the fade-in go through loadAnimationWithListener, while the exit
        // animations use plain loadAnimation. The enter and exit methods choose among these six.
        slideInFromLeftAnimation = loadAnimationWithListener(R.anim.slide_in_from_left);
        slideInFromRightAnimation = loadAnimationWithListener(R.anim.slide_in_from_right);

        slideOutToLeftAnimation = loadAnimation(R.anim.slide_out_to_left);
        slideOutToRightAnimation = loadAnimation(R.anim.slide_out_to_right);

        fadeInAnimation = loadAnimationWithListener(R.anim.fade_in);
        fadeOutAnimation = loadAnimation(R.anim.fade_out);
    } // End loadAnimations

    /**
     * Arriving from the restaurants list slides in from the right, coming back from the menu
     * slides in from the left, and coming from a fragment whose parent is a LowViewFragment fades
     * in. Any other source runs no animation. The third test reads
     * previousFragment.parentFragment, so previousFragment must be non-null when the first two
     * tests fail.
     */
    @Override
    public void startEnterAnimation() {
        if (app.previousFragment instanceof RestaurantsFragment) {
            runAnimation(slideInFromRightAnimation);
        } else if (app.previousFragment instanceof MenuCategoriesFragment) {
            runAnimation(slideInFromLeftAnimation);
        } else if (app.previousFragment.parentFragment instanceof LowViewFragment) {
            runAnimation(fadeInAnimation);
        }
    } // End startEnterAnimation

    /**
     * Mirrors startEnterAnimation, using lastShownFragment as the destination. When the third test
     * is reached, lastShownFragment must be non-null.
     */
    @Override
    public void startExitAnimation() {
        if (app.lastShownFragment instanceof RestaurantsFragment) {
            runAnimation(slideOutToRightAnimation);
        } else if (app.lastShownFragment instanceof MenuCategoriesFragment) {
            runAnimation(slideOutToLeftAnimation);
        } else if (app.lastShownFragment.parentFragment instanceof LowViewFragment) {
            runAnimation(fadeOutAnimation);
        }
    } // End startExitAnimation

    /**
     * Returns the "back" string resource, not the restaurant name; the name is placed in the
     * header label by updateBackLabel.
     */
    @Override
    public String getTitle() {
        return app.getResources().getString(R.string.back);
    } // End getTitle

    /**
     * On tap, a menu fetch starts only if the restaurant has no menu and the network is connected.
     * Navigation follows immediately in either case: call-centre mode opens the order summary,
     * otherwise the menu categories.
     */
    private void setupMenuButton() {
        fragmentView.findViewById(R.id.menuButton).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Logger.logDebugWithTag("Temp", "initializeMenuButton", "restaurant: " + restaurant);

                // We need to fill the menu's if we haven't done so far
                if (restaurant.getMenu() == null &&
                    app.isNetworkConnected()) {
                    app.backend.fetchRestaurantMenu(restaurant);
                }

                if (app.isCallCentreMode()) {
                    app.showFragment(OrderSummaryFragment.class);
                } else {
                    app.showFragment(MenuCategoriesFragment.class);
                }
            } // End onClick
        });
    } // End setupMenuButton

    /**
     * On tablets the button becomes INVISIBLE, which keeps its layout space, and gets no listener.
     * Otherwise the directions URI is built at tap time, so it uses the most recent location.
     */
    private void setupMapButton() {
        View mapButton = fragmentView.findViewById(R.id.mapButton);

        if (app.isTablet()) {
            mapButton.setVisibility(View.INVISIBLE);
        } else {
            mapButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, buildMapUri());
                    app.startActivity(intent);
                } // End onClick
            });
        }
    } // End setupMapButton

    /**
     * app.getLastLocation() must be non-null. Both ends are plain "lat,lng" pairs, e.g.
     * saddr=1.5,2.5&daddr=3.5,4.5.
     */
    private Uri buildMapUri() {
        Location currentLocation = app.getLastLocation();

        String currentLocationString = currentLocation.getLatitude() +
            "," +
            currentLocation.getLongitude();

        String restaurantLocationString = restaurant.getLat() + "," + restaurant.getLng();

        return Uri.parse("http://maps.google.com/maps?saddr=" +
            currentLocationString +
            "&daddr=" +
            restaurantLocationString);
    } // End buildMapUri

    /**
     * Runs the base behaviour first, then decides whether to rebind the restaurant and refill the
     * panels.
     */
    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();

        // Views are refilled only when no restaurant is bound yet, a different restaurant is
        // selected, or the selected one has no opening hours loaded. Otherwise the existing
        // content is kept. app.model.selectedRestaurant must be non-null here.
        if (restaurant == null ||
            restaurant.getIdRestaurant() !=
                app.model.selectedRestaurant.getIdRestaurant() ||
            app.model.selectedRestaurant.getOpeningHours() == null) {

            restaurant = app.model.selectedRestaurant;

            // The back label comes from the top fragment's title, and the header shows the
            // restaurant's name.
            headerBar.setBackLabel(app.getTopFragmentTitle());

            headerBar.setHeaderLabel(app.model.selectedRestaurant.getName());

            // A missing address blanks the text so the previous restaurant's address is not left
            // on screen. It also logs an error carrying the restaurant id and idAddress.
            if (restaurant.getAddress() == null) {
                addressTextView.setText("");

                app.backend.logError(
                    "RestaurantFragment",
                    "onShowBeforeAnimation",
                    "ERROR",
                    "Address for Restaurant " +
                        restaurant.getIdRestaurant() +
                        " does not exist. " +
                        "idAddress: " + restaurant.idAddress
                );
            } else {
                addressTextView.setText(restaurant.getAddress().getFormattedAddress());
            }

            telephoneTextView.setText(restaurant.getFormattedTelephone());

            // getLogo() must return non-null here; its URL is handed to the shared loader, which
            // fills logoImageView.
            imageLoader.displayImage(restaurant.getLogo().getUrl(), 0, logoImageView);

            // Each refill starts collapsed with the "more" label, matching expanded = false, so
            // the next tap expands the list.
            expanded = false;
            moreOrLessTextView.setText(app.getString(R.string.more));
            // Reapplies the size for the current screen width to the views and delivery rows that
            // already exist.
            updateTextSizes();

            // Specials must be updated before delivery, because getDeliveryPanelIndex reads
            // specialsPanelVisible to place the delivery header.
            updateSpecialsPanel();
            updateOperatingHoursPanel();
            updateDeliveryPanel();
            updateAddressPanel();
        } // End if
    } // End updateBackLabel

    /**
     * The listener is registered before the base show, so orientation changes that happen while
     * the fragment is showing reach onOrientationChanged.
     */
    @Override
    public void show() {
        app.addOrientationListener(this);

        super.show();
    } // End show

    @Override
    public void hide() {
        // Stops orientation callbacks while hidden, so updateTextSizes never runs against a hidden
        // fragment.
        app.removeOrientationListener(this);

        super.hide();
    } // End hide

    /**
     * Reports an activity code to the backend each time the fragment is about to enter.
     */
    @Override
    protected void preEnter() {
        super.preEnter();

        app.backend.logActivity("4");
    } // End preEnter

    /**
     * Only headers still attached to mainLinearLayout are expanded; a detached specials or
     * delivery header is left collapsed. The operating hours and address headers are always
     * expanded.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (specialsPanelVisible) {
            specialsPanelHeader.expandImmediately();
        }

        operatingHoursPanelHeader.expandImmediately();

        if (deliveryPanelVisible) {
            deliveryPanelHeader.expandImmediately();
        }

        addressPanelHeader.expandImmediately();
    } // End onResume

    /**
     * For a delivery restaurant, the header is re-inserted if it was removed, then expanded, and
     * the tier table and per-address costs are filled. Otherwise the header is collapsed and
     * detached. The flag check matters because addView on a view that already has a parent throws
     * IllegalStateException.
     */
    private void updateDeliveryPanel() {
        if (restaurant.isDelivery()) {
            if (!deliveryPanelVisible) {
                deliveryPanelVisible = true;

                mainLinearLayout.addView(deliveryPanelHeader, getDeliveryPanelIndex());
            }

            deliveryPanelHeader.expandImmediately();
            updateDeliveryLimitations();
            updateDeliveryAddresses();
        } else {
            if (deliveryPanelVisible) {
                deliveryPanelVisible = false;
                deliveryPanelHeader.collapseImmediately();
                mainLinearLayout.removeView(deliveryPanelHeader);
            }
        }
    } // End updateDeliveryPanel

    /**
     * Child position in mainLinearLayout: 8 with the specials header attached, 4 without. Both
     * numbers depend on the child order of the layout file and must change with it.
     */
    private int getDeliveryPanelIndex() {
        return specialsPanelVisible ? 8 : 4;
    } // End getDeliveryPanelIndex

    /**
     * Only expands the header; the address text itself is set in updateBackLabel.
     */
    private void updateAddressPanel() {
        addressPanelHeader.expandImmediately();
    } // End updateAddressPanel

    /**
     * A valid special re-inserts the header at index 0, the top of the layout, and fills its text.
     * Without one, the header is collapsed and detached only if it is currently attached.
     */
    private void updateSpecialsPanel() {
        if (restaurant.hasValidSpecial()) {
            if (!specialsPanelVisible) {
                specialsPanelVisible = true;
                mainLinearLayout.addView(specialsPanelHeader, 0);
            }

            specialsPanelHeader.expandImmediately();

            String specialsString = buildSpecialsText(restaurant);
            specialsTextView.setText(specialsString);
        } else {
            if (specialsPanelVisible) {
                specialsPanelVisible = false;
                specialsPanelHeader.collapseImmediately();
                mainLinearLayout.removeView(specialsPanelHeader);
            }
        }
    } // End updateSpecialsPanel

    /**
     * Shows only the first valid special's text; a null or empty list yields "". With more than
     * one valid special, every special's id and text is also logged as a WARNING under the
     * restaurant's name and id. For example, three specials show the first and log all three.
     */
    private String buildSpecialsText(Restaurant restaurant) {
        StringBuilder builder = new StringBuilder();
        ArrayList<Special> validSpecials = restaurant.getValidSpecials();

        if (validSpecials != null) {
            if (validSpecials.size() > 0) {
                builder.append(validSpecials.get(0).getTextToDisplay());
            }

            if (validSpecials.size() > 1) {
                StringBuilder notificationBuilder = new StringBuilder();

                notificationBuilder.append("Multiple valid specials exist but only one valid " +
                    "special at a time is currently supported." +
                    "\\n\\n");
                notificationBuilder.append("Restaurant: ");
                notificationBuilder.append(restaurant.getName());
                notificationBuilder.append(" (");
                notificationBuilder.append(restaurant.getIdRestaurant());
                notificationBuilder.append(")\\n");

                for (int i = 0; i < validSpecials.size(); i++) {
                    Special special = validSpecials.get(i);

                    notificationBuilder.append("\\n");
                    notificationBuilder.append(special.getIdSpecial());
                    notificationBuilder.append(": ");
                    notificationBuilder.append(special.getTextToDisplay());
                } // End loop

                app.backend.logError("RestaurantFragment",
                    "getSpecialsString",
                    "WARNING",
                    notificationBuilder.toString());
            } // End if
        } // End if

        return builder.toString();
    } // End buildSpecialsText

    /**
     * A signed-in user with at least one saved address gets the heading and a per-address cost
     * list. Anyone else gets one line for the current location. When the user is non-null,
     * getAddresses() must be non-null.
     */
    private void updateDeliveryAddresses() {
        User currentUser = app.model.getCurrentUser();

        if (currentUser != null &&
            currentUser.getAddresses().size() > 0) {
            deliveryCostHeadingTextView.setVisibility(View.VISIBLE);
            deliveryAddressesTextView.setVisibility(View.VISIBLE);
            deliveryCostForCurrentTextView.setVisibility(View.GONE);

            ArrayList<Address> addresses = collectAddresses();

            deliveryAddressesTextView.setText(buildAddressesText(addresses));
        } else {
            deliveryCostHeadingTextView.setVisibility(View.GONE);
            deliveryAddressesTextView.setVisibility(View.GONE);
            deliveryCostForCurrentTextView.setVisibility(View.VISIBLE);

            deliveryCostForCurrentTextView.setText(getCurrentLocationDeliveryCost());
        }
    } // End updateDeliveryAddresses

    /**
     * Puts the user's addresses first, followed by the selected restaurant's delivery addresses.
     * No de-duplication is done, so an address present in both lists appears twice.
     */
    private ArrayList<Address> collectAddresses() {
        ArrayList<Address> addresses = new ArrayList<Address>();
        ArrayList<Address> addressesToMerge =
            app.model.getCurrentUser().getAddresses();
        ArrayList<Address> deliveryAddresses =
            app.model.selectedRestaurant.getDeliveryAddresses();

        for (int i = 0; i < addressesToMerge.size(); i++) {
            addresses.add(addressesToMerge.get(i));
        }

        for (int i = 0; i < deliveryAddresses.size(); i++) {
            addresses.add(deliveryAddresses.get(i));
        }

        return addresses;
    }

    /**
     * Each entry is a bold, primary-coloured "Name: " followed by its cost, with a newline between
     * entries but none after the last. position holds the offset where the next entry starts, so
     * each span covers only the name and ": ".
     */
    private SpannableStringBuilder buildAddressesText(ArrayList<Address> addresses) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int position = 0;
        String costOfDeliveryString = "";
        int addressCount = addresses.size();
        String notAvailableString = app.getString(R.string.not_available);

        for (int addressIndex = 0; addressIndex < addressCount; addressIndex++) {
            Address currentAddress = addresses.get(addressIndex);
            String addressFormattedName = currentAddress.getFormattedName();
            builder.append(addressFormattedName);
            // Worked example: "Home" costing "20.00" gets a span from 0 to 6, then position
            // becomes 11, then 12 after the newline. A following "Work" is then styled from 12 to
            // 18.
            int nameEnd = position + addressFormattedName.length();

            builder.append(": ");
            nameEnd += 2;

            // Style the address name text
            builder.setSpan(
                new StyleSpan(Typeface.BOLD), position, nameEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(
                new ForegroundColorSpan(primaryColor),
                position,
                nameEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The cost is resolved in order: the address's own formatted fee, then the
            // restaurant's calculation for the address location, then the not-available string.
            costOfDeliveryString = currentAddress.getFormattedDeliveryFee();

            if (costOfDeliveryString == null) {
                costOfDeliveryString = restaurant.calculateCostOfDeliveryToLocation(currentAddress.getLocation());
            }

            if (costOfDeliveryString == null) {
                costOfDeliveryString = notAvailableString;

                builder.append(costOfDeliveryString);
                position = nameEnd + costOfDeliveryString.length();
            } else {
                builder.append(costOfDeliveryString);
                position = nameEnd + costOfDeliveryString.length();
            } // End if

            // No newline follows the last address.
            if (addressIndex != addressCount - 1) {
                builder.append("\n");
                position++;
            } // End if
        } // End for loop

        return builder;
    } // End buildAddressesText

    /**
     * A null result gives the not-available message and exactly "Free" gives the free message. Any
     * other value, for example "25.00", is appended after the cost string resource and a space.
     */
    private String getCurrentLocationDeliveryCost() {
        String currentLocationDeliveryCost = "";
        Location currentLocation = app.getLastLocation();
        currentLocationDeliveryCost =
            restaurant.calculateCostOfDeliveryToLocation(currentLocation);

        if (currentLocationDeliveryCost == null) {
            currentLocationDeliveryCost = app.getString(R.string.delivery_to_current_location_not_available);
        } else if (currentLocationDeliveryCost.equals("Free")) {
            currentLocationDeliveryCost = app.getString(R.string.delivery_to_current_location_is_free);
        } else {
            currentLocationDeliveryCost = app.getString(R.string.delivery_cost_to_current_location) + " " + currentLocationDeliveryCost;
        }

        return currentLocationDeliveryCost;
    } // End getCurrentLocationDeliveryCost

    /**
     * Each tier's distance is formatted relative to the previous tier's distance, starting from
     * -1. For tiers at 5 and 10, the first is formatted with -1 and the second with 5. Rows beyond
     * the tier count are hidden rather than removed.
     */
    private void updateDeliveryLimitations() {
        ArrayList<DeliveryLimitation> limitations = restaurant.getDeliveryLimitations();

        int numberOfLimitations = limitations.size();
        int previousDistance = -1;
        DeliveryLimitation limitation = null;

        for (int i = 0; i < numberOfLimitations; i++) {
            limitation = limitations.get(i);

            DeliveryLimitationRow row = getLimitationRow(i);

            row.row.setVisibility(View.VISIBLE);
            row.distanceTextView.setText(limitation.getFormattedDistanceFromPreviousDistance(
                previousDistance));
            row.priceTextView.setText(limitation.getFormattedPrice());
            row.minimumValueTextView.setText(limitation.getFormattedMinimumValue());

            previousDistance = limitation.getDistance();
        } // End for loop

        // Hide any extra limitation rows
        for (int i = numberOfLimitations; i < limitationRows.size(); i++) {
            DeliveryLimitationRow row = getLimitationRow(i);
            row.row.setVisibility(View.GONE);
        } // End for loop
    } // End updateDeliveryLimitations

    /**
     * i must not exceed the current list size. When i equals the size, a row with distance, price
     * and minimum cells is built and appended to both the list and the table. Callers count up
     * from 0, so each index reaches the size exactly once; a larger i fails in get.
     */
    private DeliveryLimitationRow getLimitationRow(int i) {
        if (i == limitationRows.size()) {
            TableRow row = createRow();

            TextView distanceTextView = createWeightedTextView();
            TextView priceTextView = createWeightedTextView();
            TextView minimumValueTextView = createTextView();

            row.addView(distanceTextView);
            row.addView(priceTextView);
            row.addView(minimumValueTextView);

            DeliveryLimitationRow limitationRow =
                new DeliveryLimitationRow(
                    row, distanceTextView, priceTextView, minimumValueTextView);

            limitationRows.add(limitationRow);

            deliveryTableLayout.addView(row);
        }

        return limitationRows.get(i);
    } // End getLimitationRow

    /**
     * Gives every created row a top margin of rowPadding, spacing it from the row above.
     */
    private TableRow createRow() {
        TableRow row = new TableRow(app);
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.setMargins(0, rowPadding, 0, 0);
        row.setLayoutParams(params);

        return row;
    } // End createRow

    /**
     * A weight of 1 lets the distance and price cells share the row's extra width equally, while
     * the minimum cell only wraps its content.
     */
    private TextView createWeightedTextView() {
        TextView textView = createBaseTextView();
        TableRow.LayoutParams params = new TableRow.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);

        textView.setLayoutParams(params);

        return textView;
    } // End createWeightedTextView

    private TextView createTextView() {
        TextView textView = createBaseTextView();
        TableRow.LayoutParams params = new TableRow.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        );

        textView.setLayoutParams(params);

        return textView;
    } // End createTextView

    /**
     * Sets only the dark colour; text size is applied later by updateTextSizes.
     */
    private TextView createBaseTextView() {
        TextView textView = new TextView(app);
        textView.setTextColor(darkColor);

        return textView;
    } // End createBaseTextView

    /**
     * Fills all seven days with opening hours, and with delivery hours only for delivery
     * restaurants, blank otherwise. Collapsed, only selectedDay stays visible; for example, on a
     * Tuesday only dayRows[3] shows.
     */
    private void updateOperatingHours() {
        boolean isDelivery = restaurant.isDelivery();
        // Must run before the loop: on the first call selectedDay is still -1, and the visibility
        // check would hide every row.
        updateHighlightedDay();

        for (int day = 1; day < dayRows.length; day++) {
            OpeningHoursRow dayRow = dayRows[day];

            dayRow.openingHoursTextView.setText(restaurant.getOpeningHours(day));
            dayRow.deliveryHoursTextView.setText(isDelivery ? restaurant.getDeliveryHours(day) : "");

            if (expanded) {
                dayRow.row.setVisibility(View.VISIBLE);
            } else if (day == selectedDay) {
                dayRow.row.setVisibility(View.VISIBLE);
            } else {
                dayRow.row.setVisibility(View.GONE);
            }
        } // End for loop
    } // End updateOperatingHours

    /**
     * The top margin is chosen from markedAsHasValidSpecial. Operating hours are initialised here
     * before updateOperatingHours reads them day by day.
     */
    private void updateOperatingHoursPanel() {
        if (restaurant.markedAsHasValidSpecial()) {
            operatingHoursPanelHeader.setLayoutParams(getSpecialPanelParams());
        } else {
            operatingHoursPanelHeader.setLayoutParams(getDefaultPanelParams());
        }

        operatingHoursPanelHeader.expandImmediately();

        restaurant.initializeOperatingHoursIfNecessary();

        boolean isDelivery = restaurant.isDelivery();

        // Without delivery, blank padding stands in for the delivery hours heading
        deliveryHoursTextView.setText(
            isDelivery ? app.getResources().getString(R.string.delivery_hours) + "" : "              ");

        updateOperatingHours();
    } // End updateOperatingHoursPanel

    /**
     * Full width, wrapping height and zero margins, created once and reused.
     */
    private LayoutParams getDefaultPanelParams() {
        if (defaultPanelParams == null) {
            defaultPanelParams = new LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            defaultPanelParams.setMargins(0, 0, 0, 0);
        }

        return defaultPanelParams;
    } // End getDefaultPanelParams

    /**
     * Like the default params but with a top margin of panelMargin.
     */
    private LayoutParams getSpecialPanelParams() {
        if (specialPanelParams == null) {
            specialPanelParams = new LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            specialPanelParams.setMargins(0, panelMargin, 0, 0);
        }

        return specialPanelParams;
    } // End getSpecialPanelParams

    /**
     * Restyles only when the day has changed: the old day goes back to normal dark text and the
     * new day becomes bold in primaryColor. Because today is cached, only the first call finds a
     * change; later calls skip styling.
     */
    private void updateHighlightedDay() {
        int previousDay = selectedDay;
        selectedDay = getTodayDayOfWeek();

        if (previousDay != selectedDay) {
            if (previousDay != -1) {
                styleDayRow(previousDay, Typeface.NORMAL, darkColor);
            }

            styleDayRow(selectedDay, Typeface.BOLD, primaryColor);
        } // End if
    } // End updateHighlightedDay

    /**
     * Calendar.DAY_OF_WEEK returns 1 for Sunday through 7 for Saturday, matching the dayRows
     * indexes.
     */
    private int getTodayDayOfWeek() {
        if (today == -1) {
            Calendar c = Calendar.getInstance();
            today = c.get(Calendar.DAY_OF_WEEK);
        } // End if

        return today;
    } // End getTodayDayOfWeek

    /**
     * Passing a null typeface with a style picks the default font family in that style. The same
     * style and colour go to all three cells of the day.
     */
    private void styleDayRow(int day, int typefaceStyle, int color) {
        OpeningHoursRow dayRow = dayRows[day];

        dayRow.dayTextView.setTypeface(null, typefaceStyle);
        dayRow.openingHoursTextView.setTypeface(null, typefaceStyle);
        dayRow.deliveryHoursTextView.setTypeface(null, typefaceStyle);

        dayRow.dayTextView.setTextColor(color);
        dayRow.openingHoursTextView.setTextColor(color);
        dayRow.deliveryHoursTextView.setTextColor(color);
    }

    //**********************************************************
    // Inner and anonymous classes
    //**********************************************************

    class OpeningHoursRow {

        public TextView dayTextView;
        public TextView openingHoursTextView;
        public TextView deliveryHoursTextView;

        /**
         * updateOperatingHours shows or hides the whole row, while styleDayRow restyles the three
         * text views individually.
         */
        public TableRow row;

        public OpeningHoursRow(TextView dayTextView,
                               TextView openingHoursTextView,
                               TextView deliveryHoursTextView,
                               TableRow row) {
            this.dayTextView = dayTextView;
            this.openingHoursTextView = openingHoursTextView;
            this.deliveryHoursTextView = deliveryHoursTextView;

            this.row = row;
        }
    } // End OpeningHoursRow

    /**
     * Groups one runtime-created delivery row with its three cells. Instances are built only by
     * getLimitationRow and stay in the table, hidden when unused.
     */
    class DeliveryLimitationRow {

        public TextView distanceTextView = null;
        public TextView priceTextView = null;
        public TextView minimumValueTextView = null;
        public TableRow row = null;

        /**
         * Takes the row first, unlike OpeningHoursRow, which takes it last.
         */
        public DeliveryLimitationRow(
            TableRow row,
            TextView distanceTextView, TextView priceTextView, TextView minimumValueTextView) {
            this.row = row;

            this.distanceTextView = distanceTextView;
            this.priceTextView = priceTextView;
            this.minimumValueTextView = minimumValueTextView;
        }
    } // End DeliveryLimitationRow
} // End class RestaurantFragment
