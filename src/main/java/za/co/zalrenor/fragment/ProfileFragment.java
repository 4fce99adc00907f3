/*
 * Shows the logged-in user's name and a menu of profile screens, and handles logout. Tapping a
 * menu row highlights it and opens the matching screen; onResume restores the row's normal
 * background when the user comes back. Logout clears the user, cart and related model state,
 * resets the footer bars, and shows LoginFragment with a back stack holding only WelcomeFragment.
 * Leaving for LoginFragment uses a flip transition. Snapshots of this view and the login view are
 * drawn onto the TransitionBackgroundFragment's animation views, and the two half flips run back
 * to back. Other fragments this one talks to are looked up once through app.getFragment and
 * cached.
 */
package za.co.zalrenor.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.animation.FlipAnimation;
import za.co.zalrenor.listener.LineCountLayoutListener;
import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.model.User;

public class ProfileFragment extends AbstractAnimatedFragment implements OnClickListener {

	// instance attributes
	private LoginFragment loginFragment = null;
	private TextView loggedInText = null;
	private RestaurantsFragment restaurantsFragment = null;
	private FooterButtonFragment footerButtonFragment = null;
	private FooterTabBarFragment footerTabBarFragment = null;
	private CheckoutFragment checkout = null;
	/**
	 * The padding is set again after each background change because Android applies a background
	 * drawable's own padding to the view.
	 */
	private int padding = 0;
	private View selectedView = null;
	private View personalDetailsText, manageAddressBookText;
	private View updatePasswordText, managePaymentOptionsText;
	private View manageNotificationsText, orderHistoryText;
	private View feedbackText, logoutButton;
	private int logoutButtonWidth = 0;
	/**
	 * Added to the name text view's tree observer in updateBackLabel and removed in onPause, so it
	 * only listens while the screen is active.
	 */
	private LineCountLayoutListener logoutLayoutListener = null;

	public ProfileFragment() {
		this.parentClass = TransitionBackgroundFragment.class;
		this.layoutResId = R.layout.fragment_profile;

		this.preloadClasses.add(LoginFragment.class);
		this.preloadClasses.add(PersonalDetailsFragment.class);
		this.preloadClasses.add(AddressBookFragment.class);
		this.preloadClasses.add(UpdatePasswordFragment.class);
		this.preloadClasses.add(PaymentOptionsFragment.class);
		this.preloadClasses.add(NotificationSettingsFragment.class);
		this.preloadClasses.add(HistoryListFragment.class);
		this.preloadClasses.add(FeedbackFragment.class);
	}

	private Animation slideInAnimation, slideOutAnimation;
	private LinearInterpolator interpolator;

	@Override
	protected void loadAnimations() {
		// load slide in and out animation
		slideInAnimation = loadAnimationWithListener(R.anim.slide_in_from_left);
		slideOutAnimation = loadAnimation(R.anim.slide_out_to_left);
		interpolator = new LinearInterpolator();
	}

	@Override
	public void startEnterAnimation() {
		// Slides in only when the previous fragment also sits in a TransitionBackgroundFragment.
		if (this.app.previousFragment.parentFragment instanceof TransitionBackgroundFragment) {
			runAnimation(slideInAnimation);
		}
	}

	@Override
	public void startExitAnimation() {
		// Going to LoginFragment uses the flip. Other targets in a TransitionBackgroundFragment
		// get the slide, and all remaining targets get no exit animation.
		if (this.app.lastShownFragment instanceof LoginFragment) {
			runFlipTransition();
		} else if (this.app.lastShownFragment.parentFragment instanceof TransitionBackgroundFragment) {
			runAnimation(slideOutAnimation);
		}
	}

	@Override
	protected void attachView() {
		super.attachView();

		// initialise
		padding = this.app.getResources().getDimensionPixelSize(R.dimen.plain_card_padding);
		logoutButtonWidth = this.app.getResources().getDimensionPixelSize(R.dimen.log_out_button_width);

		// bind views
		loggedInText = (TextView) this.fragmentView.findViewById(R.id.userTextView);
		logoutButton = this.fragmentView.findViewById(R.id.logoutButton);
		personalDetailsText = this.fragmentView.findViewById(R.id.personalDetailsTextView);
		manageAddressBookText = this.fragmentView.findViewById(R.id.manageAddressBookTextView);
		updatePasswordText = this.fragmentView.findViewById(R.id.updatePasswordTextView);
		managePaymentOptionsText = this.fragmentView.findViewById(R.id.managePaymentOptionsTextView);
		manageNotificationsText = this.fragmentView.findViewById(R.id.manageNotificationsTextView);
		orderHistoryText = this.fragmentView.findViewById(R.id.orderHistoryTextView);
		feedbackText = this.fragmentView.findViewById(R.id.feedbackTextView);

		// set onClick listeners
		personalDetailsText.setOnClickListener(this);
		manageAddressBookText.setOnClickListener(this);
		updatePasswordText.setOnClickListener(this);
		managePaymentOptionsText.setOnClickListener(this);
		manageNotificationsText.setOnClickListener(this);
		orderHistoryText.setOnClickListener(this);
		feedbackText.setOnClickListener(this);

		setupLogoutButton();
		logoutLayoutListener = new LineCountLayoutListener(loggedInText, logoutButton, logoutButtonWidth);
	}

	@Override
	public void onClick(View view) {
		// Taps during a transition are ignored, so no highlight is left behind and no second
		// navigation starts.
		if (!this.app.isTransitionInProgress()) {
			// highlight the selected view
			selectedView = view;
			view.setBackgroundResource(R.drawable.asset_red_inner_glow);
			view.setPadding(padding, padding, padding, padding);

			if (view == personalDetailsText) {
				this.app.showFragment(PersonalDetailsFragment.class);
			} else if (view == manageAddressBookText) {
				this.app.showFragment(AddressBookFragment.class);
			} else if (view == updatePasswordText) {
				this.app.showFragment(UpdatePasswordFragment.class);
			} else if (view == managePaymentOptionsText) {
				this.app.showFragment(PaymentOptionsFragment.class);
			} else if (view == manageNotificationsText) {
				this.app.showFragment(NotificationSettingsFragment.class);
			} else if (view == orderHistoryText) {
				this.app.showFragment(HistoryListFragment.class);
			} else if (view == feedbackText) {
				this.app.showFragment(FeedbackFragment.class);
			}
		}
	}

	private void setupLogoutButton() {
		logoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// log out user
				app.model.setCurrentUser(null);
				app.model.previousOrders = null;
				app.removeRestaurantsWithMenus();
				app.model.cart.clear();
				app.model.voucherCode = "";
				getFooterTabBarFragment().updateBadge();

				getRestaurantsFragment().closeOpenPanel();
				app.markFragmentsStale();

				// reset footer bar
				getFooterTabBarFragment().resetSearchTarget();
				getFooterButtonFragment().setLabelAndTarget(app.getResources().getString(R.string.find_restaurants), RestaurantsFragment.class);
				app.model.selectedRestaurant = null;
				getCheckoutFragment().setResetPending(false);

				// switch to the login and welcome fragments
				app.showFragmentInternal(LoginFragment.class, false);
				app.clearBackStack();
				app.pushBackStack(WelcomeFragment.class);
			}
		});
	}

	private CheckoutFragment getCheckoutFragment() {
		if (this.checkout == null) {
			this.checkout = (CheckoutFragment) this.app.getFragment(CheckoutFragment.class);
		}
		return this.checkout;
	}

	@Override
	protected void updateBackLabel() {
		super.updateBackLabel();
		// With no logged-in user, neither the name text nor the layout listener is set up.
		if (this.app.model.getCurrentUser() != null) {
			// update model
			this.app.model.currentProfileFragmentClass = ProfileFragment.class;

			// listen for layout changes of the user text view
			loggedInText.getViewTreeObserver().addOnGlobalLayoutListener(logoutLayoutListener);

			// display user's name on screen
			User user = this.app.model.getCurrentUser();
			String firstName = user.getFirstname();
			String lastName = user.getSurname();
			// The first name and surname are joined with a single space after the fixed prefix.
			loggedInText.setText("Logged in as " + firstName + " " + lastName);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// remove the layout listener of the user text view
		loggedInText.getViewTreeObserver().removeGlobalOnLayoutListener(logoutLayoutListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (selectedView != null) {
			// The highlight from onClick is undone when the user returns to this screen, and
			// padding is reapplied for the same reason as in onClick.
			selectedView.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.background_white_with_red_border));
			selectedView.setPadding(padding, padding, padding, padding);
			selectedView = null;
		}
	}

	private RestaurantsFragment getRestaurantsFragment() {
		if (restaurantsFragment == null) {
			this.restaurantsFragment = (RestaurantsFragment) this.app.getFragment(RestaurantsFragment.class);
		}
		return this.restaurantsFragment;
	}

	private FooterButtonFragment getFooterButtonFragment() {
		if (this.footerButtonFragment == null) {
			this.footerButtonFragment = (FooterButtonFragment) this.app.getFragment(FooterButtonFragment.class);
		}
		return this.footerButtonFragment;
	}

	private FooterTabBarFragment getFooterTabBarFragment() {
		if (this.footerTabBarFragment == null) {
			this.footerTabBarFragment = (FooterTabBarFragment) this.app.getFragment(FooterTabBarFragment.class);
		}
		return this.footerTabBarFragment;
	}

	private void runFlipTransition() {
		if (loginFragment == null) {
			loginFragment = (LoginFragment) this.app.getFragment(LoginFragment.class);
		}
		final TransitionBackgroundFragment background = (TransitionBackgroundFragment) this.app.getFragment(TransitionBackgroundFragment.class);
		// The drawing cache turns each fragment's current view into a bitmap that can be drawn on
		// the background's animation views while the fragments themselves change.
		fragmentView.setDrawingCacheEnabled(true);
		background.firstAnimationView.setBackgroundDrawable(new BitmapDrawable(fragmentView.getDrawingCache()));
		loginFragment.fragmentView.setDrawingCacheEnabled(true);
		background.secondAnimationView.setBackgroundDrawable(new BitmapDrawable(loginFragment.fragmentView.getDrawingCache()));

		// Each half of the flip takes half the long animation duration. For example, with 600 ms:
		// the flip-out runs 0 to 300 ms, and the flip-in runs 300 to 600 ms because its start
		// offset equals the duration.
		int duration = this.app.getResources().getInteger(R.integer.long_animation_duration) / 2;
		// The pivot is the view's centre; for a 720 by 1280 view it is (360, 640).
		float centerX = fragmentView.getWidth() / 2.0f;
		float centerY = fragmentView.getHeight() / 2.0f;
		Animation flipOutAnimation = createFlipOutAnimation(background, duration, centerX, centerY);
		background.firstAnimationView.startAnimation(flipOutAnimation);
		Animation flipInAnimation = createFlipInAnimation(background, loginFragment, duration, centerX, centerY);
		background.secondAnimationView.startAnimation(flipInAnimation);
		background.animationBackgroundView.setVisibility(View.VISIBLE);
		background.firstAnimationView.setVisibility(View.VISIBLE);
		background.secondAnimationView.setVisibility(View.VISIBLE);
	}

	private Animation createFlipInAnimation(final TransitionBackgroundFragment background, final BaseFragment menu, int duration, float centerX, float centerY) {
		Animation animation = new FlipAnimation(-90.0f, 0.0f, centerX, centerY, 0.75f, FlipAnimation.FlipDirection.SCALE_UP);
		animation.setDuration(duration);
		animation.setInterpolator(interpolator);
		// The start offset delays the flip-in until the flip-out has finished.
		animation.setStartOffset(duration);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Only the second half's end hides the overlay views, ends the transition and
				// schedules the finish on the login fragment. The whole flip therefore counts as
				// one transition.
				background.animationBackgroundView.setVisibility(View.GONE);
				background.secondAnimationView.setVisibility(View.GONE);
				app.endTransition();
				menu.scheduleFinish();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		return animation;
	}

	private Animation createFlipOutAnimation(final TransitionBackgroundFragment background, int duration, float centerX, float centerY) {
		// Turns the snapshot of this screen from 0 to 90 degrees, edge-on at the end, so the
		// flip-in can start from -90 degrees.
		Animation animation = new FlipAnimation(0.0f, 90.0f, centerX, centerY, 0.75f, FlipAnimation.FlipDirection.SCALE_DOWN);
		animation.setDuration(duration);
		animation.setInterpolator(interpolator);
		animation.setAnimationListener(new AnimationListener() {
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
		return animation;
	}

}
