/*
 * Shows a map on which the user positions a pin for the current address, and swaps the live map
 * for a still snapshot before any transition. prepareMap centres the camera. The first full map
 * load triggers a snapshot, which becomes the layout background before the fragment is shown. When
 * leaving, canNavigateTo records the target and may ask whether to save, then takes another
 * snapshot. navigateCallback and dialogListener share pendingClose and navigateOnReturn under a
 * lock on fragmentView, so whichever finishes second does the navigation. Saving copies the camera
 * target into the address, sends an add or update, and routes onward after a further snapshot.
 */
package za.co.zalrenor.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import za.co.zalrenor.animation.FlipAnimation;
import za.co.zalrenor.listener.LineCountLayoutListener;
import za.co.zalrenor.main.AlertDialogPresenter.ClickListener;
import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.model.Address;
import za.co.zalrenor.tasks2.ResultListener;

public class AddressMapFragment extends AbstractAnimatedFragment {

    /**
     * Looked up lazily by flipToAddressForm on first use and then reused.
     */
    private AddressFragment addressFragment = null;

    private Animation slideOutAnimation;

    private LinearInterpolator interpolator;

    public SupportMapFragment mapFragment;

    private GoogleMap googleMap;

    private RelativeLayout mapLayout = null;

    private View doneButton = null;

    /**
     * Read from dimension resources in attachView and handed to the LineCountLayoutListener
     * together with the pin text and done button.
     */
    private int doneButtonWidth = 0;

    private TextView positionPinText = null;

    /**
     * Set by navigateCallback when the snapshot arrives before the user has answered the save
     * prompt, so dialogListener can navigate at once.
     */
    private boolean pendingClose = false;

    /**
     * Set when navigation should run as soon as the snapshot is ready: either the target is
     * AddressFragment, or the user declined to save before the snapshot arrived.
     */
    private boolean navigateOnReturn = false;

    private LineCountLayoutListener layoutListener = null;

    /**
     * Target captured by canNavigateTo. Null after updateBackLabel, in which case returnAfterSave
     * falls back to the address book.
     */
    private BaseFragment returnFragment = null;

    private boolean returnAddToBackStack = false;

    /**
     * Set by saveAddress so the navigation that follows a save passes canNavigateTo without
     * prompting. Cleared in updateBackLabel.
     */
    private boolean saving = false;

    /**
     * Makes any later canNavigateTo call in the same visit return true, so a reissued navigation
     * does not prompt or snapshot a second time.
     */
    private boolean transitionStarted = false;

    /**
     * Taken from the model in prepareMap. saveAddress writes the camera target into it before
     * sending.
     */
    private Address address = null;

    public AddressMapFragment() {
        parentClass = TransitionBackgroundFragment.class;
        layoutResId = R.layout.fragment_address_map;
        showBackLabel = false;
    }

    @Override
    public void onRenderComplete() {
        super.onRenderComplete();
    }

    /**
     * Registered in prepareMap. The first complete render is captured, so the fragment appears
     * over a still image rather than the live map.
     */
    private GoogleMap.OnMapLoadedCallback mapReadyCallback = new
            GoogleMap.OnMapLoadedCallback() {
        @Override
        public void onMapLoaded() {
            googleMap.snapshot(snapshotCallback);
        }
    };

    private GoogleMap.SnapshotReadyCallback snapshotCallback = new GoogleMap.SnapshotReadyCallback() {
        @Override
        public void onSnapshotReady(Bitmap snapshot) {
            setMapBackground(snapshot);
            // Shown only after the background is in place, so the entry transition animates the
            // bitmap.
            app.showFragment(AddressMapFragment.class);
        }
    };

    /**
     * Runs only after a successful save. Where the add started decides the target. From checkout,
     * the address becomes the delivery address. From restaurants, it becomes the location address.
     * Otherwise returnAfterSave picks the address book or returnFragment.
     */
    private GoogleMap.SnapshotReadyCallback addressSavedCallback = new GoogleMap
            .SnapshotReadyCallback() {
        @Override
        public void onSnapshotReady(Bitmap snapshot) {
            setMapBackground(snapshot);
            app.loadingDialog.hide();

            if (app.model.addingAddressFromCheckout) {
                app.model.selectedDeliveryAddress = address;
                app.removeCurrentFromStack = true;
                app.showFragment(CheckoutFragment.class);
            } else if (app.model.addingAddressFromRestaurants) {
                app.model.selectedLocationAddress = address;
                app.removeCurrentFromStack = true;
                app.showFragment(RestaurantsFragment.class);
            } else {
                returnAfterSave();
            }
        }
    };

    /**
     * Snapshot taken when leaving without a save. The live map is replaced by the still before
     * navigation, and the lock decides which of this callback and the dialog answer performs the
     * move.
     */
    private GoogleMap.SnapshotReadyCallback navigateCallback = new GoogleMap
            .SnapshotReadyCallback() {
        @Override
        public void onSnapshotReady(Bitmap snapshot) {
            setMapBackground(snapshot);

            // Locks the same object as dialogListener, so checking one flag and setting the other
            // cannot interleave between the two callbacks.
            synchronized (fragmentView) {
                if (navigateOnReturn) {
                    app.showFragmentInternal(returnFragment.getClass(), returnAddToBackStack);
                } else {
                    pendingClose = true;
                }
            }
        }
    };

    /**
     * Hides the live map view and shows the bitmap as the layout background. preEnter makes the
     * map visible again on the next entry.
     */
    private void setMapBackground(Bitmap snapshot) {
        mapFragment.getView().setVisibility(View.GONE);
        mapLayout.setBackgroundDrawable(new BitmapDrawable(snapshot));
    }

    /**
     * With no recorded target, the map screen is dropped from the stack and the address book
     * shown. Otherwise the target recorded by canNavigateTo is reused with its back-stack choice.
     */
    private void returnAfterSave() {
        if (returnFragment == null) {
            app.removeCurrentFromStack = true;
            app.showFragment(AddressBookFragment.class);
        } else {
            app.showFragmentInternal(returnFragment.getClass(), returnAddToBackStack);
        }
    }

    /**
     * 4 saves the pin through saveAddress. Any other answer leaves without saving, but only once
     * the snapshot is ready. Until then it sets navigateOnReturn so navigateCallback leaves
     * instead.
     */
    private ClickListener dialogListener = new ClickListener() {
        @Override
        public void onButtonClicked(int which) {
            if (which == 4) {
                saveAddress();
            } else {
                // Same lock as navigateCallback. If the snapshot already arrived (pendingClose),
                // navigate now. Otherwise flag navigateOnReturn and let the snapshot callback
                // navigate.
                synchronized (fragmentView) {
                    if (pendingClose) {
                        app.showFragmentInternal(returnFragment.getClass(), returnAddToBackStack);
                    } else {
                        //wait for google maps
                        navigateOnReturn = true;
                    }
                }
            }
        }
    };

    /**
     * Returns true only while saving or once a transition has started. The first call records the
     * target, returns false and starts a snapshot whose callback performs the actual navigation.
     */
    @Override
    protected boolean canNavigateTo(BaseFragment fragment, boolean addToBackStack) {
        boolean result = false;

        if (saving || transitionStarted) {
            result = true;
        } else {
            returnFragment = fragment;
            returnAddToBackStack = addToBackStack;
            transitionStarted = true;

            // Going back to the address form needs no save prompt, so navigation runs as soon as
            // the snapshot is ready.
            if (fragment instanceof AddressFragment) {
                navigateOnReturn = true;
            } else {
                app.alertPresenter.showAlertWithButtons(app.getResources().getString(R.string.update), app.getResources()
                        .getString(R.string.save_changes), 12,
                        dialogListener);

                // Both flags are reset so the race between the dialog answer and the snapshot
                // starts fresh for this prompt.
                pendingClose = false;
                navigateOnReturn = false;
            }
            //wait for google maps
            googleMap.snapshot(navigateCallback);
        }

        return result;
    }

    @Override
    protected void loadAnimations() {
        slideOutAnimation = loadAnimation(R.anim.slide_out_to_right);
        interpolator = new LinearInterpolator();
    }

    @Override
    public void startExitAnimation() {
        // Chosen by the fragment now current: a slide out towards the address book, a flip towards
        // the address form, and no animation for any other destination.
        if (app.currentFragment instanceof AddressBookFragment) {
            runAnimation(slideOutAnimation);
        } else if (app.currentFragment instanceof AddressFragment) {
            flipToAddressForm();
        }
    }

    @Override
    protected void attachView() {
        super.attachView();

        doneButtonWidth = app.getResources().getDimensionPixelSize(R.dimen.done_button_width);

        positionPinText = (TextView) fragmentView.findViewById(R.id.positionPinTextView);
        doneButton = fragmentView.findViewById(R.id.doneButton);
        mapLayout = (RelativeLayout) fragmentView.findViewById(R.id.mapRelativeLayout);
        // Found through the activity's fragment manager. The map arrives asynchronously, so
        // googleMap stays null until onMapReady runs.
        mapFragment = (SupportMapFragment) app.getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
            }
        });

        attachDoneListener();

        // Created once here. updateBackLabel adds it to the view tree and onPause removes it.
        layoutListener = new LineCountLayoutListener(positionPinText, doneButton, doneButtonWidth);
    }

    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();

        // Per-visit state is reset on each entry, so a previous navigation or save cannot leak
        // into this one.
        returnFragment = null;
        saving = false;
        transitionStarted = false;

        // The profile section remembers this screen only outside the checkout and restaurant add
        // flows.
        if (!app.model.addingAddressFromCheckout && !app.model.addingAddressFromRestaurants) {
            app.model.currentProfileFragmentClass = AddressMapFragment.class;
        }

        positionPinText.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        positionPinText.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    }

    @Override
    protected void preEnter() {
        super.preEnter();

        // Undoes the GONE set by setMapBackground, so the live map is interactive again after
        // entry.
        mapFragment.getView().setVisibility(View.VISIBLE);
    }

    public void prepareMap() {
        // Without a map, only an error is logged. No load callback is registered, so
        // snapshotCallback never fires from here.
        if (googleMap == null) {
            app.backend.logError("AddressMapFragment", "prepare", "ERROR", "googleMap is null here! " +
                    "perhaps Google Maps needs to be " + "installed. idUser: " + app.model
                    .getCurrentUserId());
        } else {
            address = app.model.getCurrentAddress();
            LatLng location = address.getLatLng();
            googleMap.setOnMapLoadedCallback(mapReadyCallback);

            // The fallback is used when either coordinate is exactly zero. Both branches zoom to
            // 15.
            if (location.latitude != 0 && location.longitude != 0) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15.0f));
            } else {
                // Fallback camera position used when a stored coordinate is zero.
                location = new LatLng(-25.981985, 28.118121);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15.0f));
            }
        }
    }

    private void attachDoneListener() {
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAddress();
            }
        });
    }

    /**
     * When offline, an alert is shown and saving stays false, so navigation still prompts. An id
     * above zero means the address already exists and is updated; otherwise it is added.
     */
    private void saveAddress() {
        if (app.isNetworkConnected()) {
            saving = true;

            // The camera target is the map point under the screen centre, where the pin sits.
            LatLng location = googleMap.getCameraPosition().target;
            address.setLat(location.latitude);
            address.setLng(location.longitude);

            if (address.getIdAddress() > 0) {
                app.backend.updateAddress(address, saveAddressCallback);
            } else {
                app.backend.addAddress(address, saveAddressCallback);
            }
        } else {
            app.alertPresenter.showOffline();
        }
    }

    /**
     * Routing happens only when the data loader accepts the response. Otherwise nothing happens
     * here and saving stays true.
     */
    private ResultListener saveAddressCallback = new ResultListener() {
        @Override
        public void onResult(String parameter) {
            if (app.dataLoader.handleAddAddressResponse(parameter)) {
                googleMap.snapshot(addressSavedCallback);
            }
        }
    };

    /**
     * Renders this view and the address form from their drawing caches into the two views of the
     * transition background, then flips them: the first turns 0 to 90 degrees, and the second
     * turns -90 to 0 starting half a duration later.
     */
    private void flipToAddressForm() {
        if (addressFragment == null) {
            addressFragment = (AddressFragment) app.getFragment(AddressFragment.class);
        }

        TransitionBackgroundFragment background = (TransitionBackgroundFragment) app.getFragment
                (TransitionBackgroundFragment.class);

        fragmentView.setDrawingCacheEnabled(true);
        background.firstAnimationView.setBackgroundDrawable(new BitmapDrawable(fragmentView
                .getDrawingCache()));

        addressFragment.fragmentView.setDrawingCacheEnabled(true);
        background.secondAnimationView.setBackgroundDrawable(new BitmapDrawable
                (addressFragment.fragmentView.getDrawingCache()));

        // Each half gets half the configured duration, using integer division. For example, 1001
        // ms gives 500: flip-out runs 0–500 ms and flip-in runs 500–1000 ms.
        int halfDuration = app.getResources()
                .getInteger(R.integer.very_long_animation_duration) / 2;

        // Both flips pivot on the centre of this fragment's view.
        float halfWidth = fragmentView.getWidth() / 2.0f;
        float halfHeight = fragmentView.getHeight() / 2.0f;

        app.loadingDialog.hide();

        Animation flipOutAnimation = createFlipOutAnimation(background, halfDuration, halfWidth,
                halfHeight);
        background.firstAnimationView.startAnimation(flipOutAnimation);

        Animation flipInAnimation = createFlipInAnimation(background, addressFragment,
                halfDuration, halfWidth, halfHeight);
        background.secondAnimationView.startAnimation(flipInAnimation);

        background.animationBackgroundView.setVisibility(View.VISIBLE);
        background.firstAnimationView.setVisibility(View.VISIBLE);
        background.secondAnimationView.setVisibility(View.VISIBLE);
    }

    private Animation createFlipInAnimation(final TransitionBackgroundFragment background, final
    BaseFragment fragment, int halfDuration, float halfWidth, float halfHeight) {
        Animation flipInAnimation = new FlipAnimation(-90.0f, 0.0f, halfWidth, halfHeight,
                0.75f, FlipAnimation.FlipDirection.SCALE_UP);
        flipInAnimation.setDuration(halfDuration);
        flipInAnimation.setInterpolator(interpolator);
        // The delay starts the flip-in exactly when the flip-out reaches 90 degrees, so the two
        // halves read as one turn.
        flipInAnimation.setStartOffset(halfDuration);
        flipInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The overlay views are hidden only at the end of the second half, before the
                // transition is ended and the address form is finished.
                background.animationBackgroundView.setVisibility(View.GONE);
                background.secondAnimationView.setVisibility(View.GONE);

                app.endTransition();
                fragment.scheduleFinish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return flipInAnimation;
    }

    private Animation createFlipOutAnimation(final TransitionBackgroundFragment background, int
            halfDuration, float halfWidth, float halfHeight) {
        Animation flipOutAnimation = new FlipAnimation(0.0f, 90.0f, halfWidth, halfHeight, 0.75f,
                FlipAnimation.FlipDirection.SCALE_DOWN);
        flipOutAnimation.setDuration(halfDuration);
        flipOutAnimation.setInterpolator(interpolator);
        flipOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                background.firstAnimationView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return flipOutAnimation;
    }

}
