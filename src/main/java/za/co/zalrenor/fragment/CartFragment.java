/*
 * Shows the cart screen: a restaurant line, the embedded item list, optional voucher entry,
 * subtotal, discount and total rows, and a checkout button. On each show, updateBackLabel rebuilds
 * this layout from app.model.cart and from the selected restaurant's special. Callers push amounts
 * in through setTotal, setSubTotal and setDiscount, then call updateSubTotalVisibility. Checkout
 * goes straight to CheckoutFragment for a signed-in user. Otherwise it logs in silently with
 * stored credentials in kiosk mode, or raises an alert that leads to login or registration.
 * attachView must have run before a setter writes, since the setters use views found there.
 */
package za.co.zalrenor.fragment;

import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.math.BigDecimal;

import za.co.zalrenor.listener.LineCountLayoutListener;
import za.co.zalrenor.main.AlertDialogPresenter;
import za.co.zalrenor.model.Role;
import za.co.zalrenor.model.Special;
import za.co.zalrenor.model.User;
import za.co.zalrenor.model.fragment.LoginModel;
import za.co.zalrenor.tasks2.JsonNodeHolder;
import za.co.zalrenor.tasks2.ResultListener;
import za.co.zalrenor.util.StringUtil;
import za.co.zalrenor.widget.ClearableEditText;

public class CartFragment extends FooterFragment {

	/**
	 * These are the last amounts shown. The set methods compare against them, so an unchanged
	 * amount does not rewrite its TextView.
	 */
	private BigDecimal total = new BigDecimal(0);
	private BigDecimal subTotal = new BigDecimal(0);
	private BigDecimal discount = new BigDecimal(0);

	private View checkoutButton = null;
	private String cartTitle = null;
	/**
	 * Pixel width read from dimens in attachView and handed to the line-count layout listener,
	 * together with the restaurant label and the checkout button.
	 */
	private int checkoutButtonWidth = 0;
	private TextView totalTextView = null;
	private TextView restaurantTextView = null;
	/**
	 * Cache for getFooterButton, which looks the fragment up from the app only on first use.
	 */
	private FooterButtonFragment navigator = null;
	private LineCountLayoutListener checkoutLayoutListener = null;
	private LinearLayout voucherLayout = null;
	private LinearLayout subTotalLayout = null;
	private ClearableEditText voucherEditText = null;

	private TextView subTotalTextView = null;
	private TextView discountTextView = null;
	/**
	 * Set in updateBackLabel only when the cart has items; it decides whether the voucher row
	 * shows.
	 */
	private Special special = null;
	private Animation slideInAnimation;
	private Animation slideOutAnimation;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;

	/**
	 * Handles the reply to the kiosk auto-login. The loading dialog is hidden first on every path.
	 * A reply that does not parse to a JSON object shows a generic error and logs the raw reply
	 * base64-encoded. A reply that parses to an inactive user ends with nothing more shown.
	 */
	private ResultListener loginCallback = new ResultListener() {
		public void onResult(String resultString) {
			app.loadingDialog.hide();
			JsonNodeHolder node = app.gson.fromJson(resultString, JsonNodeHolder.class);
			if (node == null || node.jsonNode == null || !node.jsonNode.isJsonObject()) {
				app.alertPresenter.showErrorAlert();
				resultString = "\\n*resultString:* " + StringUtil.base64Encode(resultString);
				app.backend.logError("CartFragment", "handleBackendResult", "ERROR",
						"Kiosk user was not able to login.\\n" + resultString);
				return;
			}
			User user = app.gson.fromJson(node.jsonNode, User.class);
			// Only an active user is stored. It then gets its kiosk flags from its roles and is
			// saved as the most recent user, and only after all of that does the screen move on to
			// checkout.
			if (user.isActive()) {
				app.model.setCurrentUser(user);
				app.setBrowserKioskMode(user.hasRole(Role.BROWSER_KIOSK));
				app.setKioskMode(user.hasRole(Role.KIOSK_MODE));
				app.markLoginSuccessful();
				app.saveMostRecentUser(String.valueOf(user.getIdUser()), user.getFullName());
				app.removeRestaurantsWithMenus();
				app.showFragment(CheckoutFragment.class);
			}
		}
	};

	/**
	 * Both prompt listeners point the footer button back at the cart before they open the next
	 * screen, whichever dialog button was pressed.
	 */
	private AlertDialogPresenter.ClickListener loginRequiredListener = new AlertDialogPresenter.ClickListener() {
		public void onButtonClicked(int dialogOption) {
			updateFooter();
			app.showFragment(LoginFragment.class);
		}
	};

	private AlertDialogPresenter.ClickListener registerRequiredListener = new AlertDialogPresenter.ClickListener() {
		public void onButtonClicked(int dialogOption) {
			updateFooter();
			app.showFragment(RegisterFragment.class);
		}
	};

	public CartFragment() {
		super();
		this.parentClass = LowViewFragment.class;
		this.layoutResId = R.layout.fragment_cart;
		childClasses.add(CartListFragment.class);
		preloadClasses.add(ProfileFragment.class);
		preloadClasses.add(CheckoutFragment.class);
	}

	/**
	 * Labels the shared footer button with the cart title and targets this class with it;
	 * cartTitle is only loaded in attachView.
	 */
	private void updateFooter() {
		FooterButtonFragment footer = getFooterButton();
		footer.setLabelAndTarget(cartTitle, CartFragment.class);
	}

	private FooterButtonFragment getFooterButton() {
		if (navigator == null) {
			navigator = (FooterButtonFragment) app.getFragment(FooterButtonFragment.class);
		}
		return navigator;
	}

	@Override
	protected void loadAnimations() {
		slideInAnimation = loadAnimationWithListener(R.anim.slide_in_from_left);
		slideOutAnimation = loadAnimation(R.anim.slide_out_to_left);
		fadeInAnimation = loadAnimationWithListener(R.anim.fade_in);
		fadeOutAnimation = loadAnimation(R.anim.fade_out);
	}

	/**
	 * Slides in when arriving from checkout or the item editor. Fades in when the previous
	 * screen's parent is a LowViewFragment. In any other case it runs no animation.
	 */
	@Override
	public void startEnterAnimation() {
		if (isComingFromCheckout()) {
			runAnimation(slideInAnimation);
		} else if (app.previousFragment.parentFragment instanceof LowViewFragment) {
			runAnimation(fadeInAnimation);
		}
	}

	private boolean isComingFromCheckout() {
		return app.previousFragment instanceof CheckoutFragment
				|| app.previousFragment instanceof CartItemFragment;
	}

	/**
	 * Mirrors startEnterAnimation, but keyed on the screen being shown next rather than the one
	 * left.
	 */
	@Override
	public void startExitAnimation() {
		if (isReturningToCheckout()) {
			runAnimation(slideOutAnimation);
		} else if (app.lastShownFragment.parentFragment instanceof LowViewFragment) {
			runAnimation(fadeOutAnimation);
		}
	}

	private boolean isReturningToCheckout() {
		return app.lastShownFragment instanceof CheckoutFragment
				|| app.lastShownFragment instanceof CartItemFragment;
	}

	/**
	 * The two listener setups below need the views found just above, so the lookups must come
	 * first.
	 */
	@Override
	protected void attachView() {
		super.attachView();
		checkoutButtonWidth = app.getResources().getDimensionPixelSize(
				R.dimen.checkout_button_width);
		cartTitle = app.getResources().getString(R.string.cart);
		voucherLayout = (LinearLayout) fragmentView.findViewById(R.id.voucherLinearLayout);
		voucherEditText = (ClearableEditText) fragmentView.findViewById(R.id.voucherEditText);
		subTotalLayout = (LinearLayout) fragmentView.findViewById(R.id.subTotalLinearLayout);
		subTotalTextView = (TextView) fragmentView.findViewById(R.id.subTotalTextView);
		discountTextView = (TextView) fragmentView.findViewById(R.id.discountTextView);
		restaurantTextView = (TextView) fragmentView.findViewById(R.id.restaurantTextView);
		checkoutButton = fragmentView.findViewById(R.id.checkoutButton);
		totalTextView = (TextView) fragmentView.findViewById(R.id.totalTextView);
		setCheckoutClickListener();
		setVoucherListeners();
		// Created here, but attached in updateBackLabel and removed in onPause, so it only reacts while the
		// screen is showing.
		checkoutLayoutListener = new LineCountLayoutListener(restaurantTextView, checkoutButton,
				checkoutButtonWidth);
	}

	/**
	 * When focus leaves the field, the trimmed code is stored and the discount is recalculated
	 * from the pre-discount subtotal before the code is checked. A non-empty code that fails the
	 * check raises an alert and empties the field. An empty code skips the check, so blanking the
	 * field only recalculates.
	 */
	private void setVoucherListeners() {
		voucherEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String code = voucherEditText.getText().toString().trim();
					app.model.voucherCode = code;
					app.discountCalculator.applyDiscount(app.model.currentSubTotalBeforeDiscount);
					if (code.length() > 0 && !app.discountCalculator.isVoucherValid(code)) {
						app.alertPresenter.showAlert(app.getString(R.string.invalid),
								app.getString(R.string.please_enter_valid_voucher));
						voucherEditText.setText("");
					}
				}
			}
		});
		// The widget's clear control resets the stored code to empty and recalculates, without any
		// alert.
		voucherEditText.setOnClearListener(new ClearableEditText.ClearListener() {
			public void onClear() {
				app.model.voucherCode = "";
				app.discountCalculator.applyDiscount(app.model.currentSubTotalBeforeDiscount);
			}
		});
	}

	@Override
	protected void updateBackLabel() {
		super.updateBackLabel();
		headerBar.setBackLabel(app.getTopFragmentTitle());
		restaurantTextView.getViewTreeObserver().addOnGlobalLayoutListener(checkoutLayoutListener);
		// With an empty cart only the centred empty-cart message remains; the checkout, voucher
		// and subtotal rows are hidden.
		if (app.model.cart.size() == 0) {
			checkoutButton.setVisibility(View.GONE);
			voucherLayout.setVisibility(View.GONE);
			restaurantTextView.setGravity(Gravity.CENTER);
			restaurantTextView.setText(app.getResources().getString(R.string.cart_empty));
			subTotalLayout.setVisibility(View.GONE);
		} else {
			// The subtotal row is not made visible here; updateSubTotalVisibility decides that.
			checkoutButton.setVisibility(View.VISIBLE);
			restaurantTextView.setGravity(Gravity.LEFT);
			if (app.model.selectedRestaurant != null) {
				restaurantTextView.setText(app.model.selectedRestaurant.getName());
			} else {
				restaurantTextView.setText("");
			}
			special = findSpecial();
			// The voucher row shows only for a valid special that has a voucher. Otherwise any
			// code typed earlier is wiped from the field.
			if (special == null || !special.getHasVoucher()) {
				voucherLayout.setVisibility(View.GONE);
				voucherEditText.setText("");
			} else {
				voucherLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns null when no restaurant is selected.
	 */
	private Special findSpecial() {
		if (app.model.selectedRestaurant != null) {
			return app.model.selectedRestaurant.getValidSpecial();
		}
		return null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		restaurantTextView.getViewTreeObserver().removeGlobalOnLayoutListener(
				checkoutLayoutListener);
	}

	/**
	 * Formats with two decimals after an "R " prefix, e.g. 45.5 shows as "R 45.50".
	 * BigDecimal.setScale(2) with no rounding mode throws ArithmeticException for a value with
	 * more than two decimals, so callers must pass at most two. BigDecimal.equals counts scale, so
	 * 45.5 and 45.50 count as different and rewrite the text.
	 */
	public void setTotal(BigDecimal total) {
		if (!total.equals(this.total)) {
			this.total = total;
			String s = String.valueOf(this.total.setScale(2));
			totalTextView.setText("R " + s);
		}
	}

	public void setSubTotal(BigDecimal subTotal) {
		if (!subTotal.equals(this.subTotal)) {
			this.subTotal = subTotal;
			String s = String.valueOf(this.subTotal.setScale(2));
			subTotalTextView.setText("R " + s);
		}
	}

	/**
	 * Follows the same rules as setTotal, but shows a leading minus, e.g. 10 shows as "- R 10.00".
	 */
	public void setDiscount(BigDecimal discount) {
		if (!discount.equals(this.discount)) {
			this.discount = discount;
			String s = String.valueOf(this.discount.setScale(2));
			discountTextView.setText("- R " + s);
		}
	}

	/**
	 * Uses equals, scale included. The row shows when the last total and subtotal differ, e.g.
	 * total 90.00 against subtotal 100.00. It hides when they match, as with both starting at
	 * zero.
	 */
	public void updateSubTotalVisibility() {
		if (total.equals(subTotal)) {
			subTotalLayout.setVisibility(View.GONE);
		} else {
			subTotalLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A signed-in user goes straight to checkout. Without a user, kiosk mode first checks the
	 * network, then checks that credentials are stored, and only then logs in; the reply goes to
	 * loginCallback. Outside kiosk mode the alert asks the user to log in if a login has ever
	 * succeeded or credentials are stored, and to register otherwise.
	 */
	private void setCheckoutClickListener() {
		checkoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (app.model.getCurrentUser() == null) {
					LoginModel loginModel = LoginModel.find();
					boolean doesLoginCredentialsExist = LoginModel
							.loginCredentialsExist(loginModel);
					if (app.isKioskMode()) {
						if (!app.isNetworkConnected()) {
							app.alertPresenter.showConnectionTrouble();
						} else if (!doesLoginCredentialsExist) {
							logMissingCredentials();
						} else {
							// loginCallback hides this dialog again on every path.
							app.loadingDialog.show();
							app.backend.login(loginModel.getEmail(), loginModel.getPassword(),
									loginCallback);
						}
					} else {
						if (app.hasSuccessfulLogin() || doesLoginCredentialsExist) {
							app.alertPresenter.showAlert(
									app.getResources().getString(R.string.login),
									app.getResources().getString(
											R.string.login_before_you_can_checkout),
									loginRequiredListener);
						} else {
							app.alertPresenter.showAlert(
									app.getResources().getString(R.string.login),
									app.getResources().getString(
											R.string.register_before_you_can_checkout),
									registerRequiredListener);
						}
					}
				} else {
					app.showFragment(CheckoutFragment.class);
				}
			}
		});
	}

	/**
	 * Shows the generic error and logs the case, adding the most recent user when one is saved.
	 */
	private void logMissingCredentials() {
		app.alertPresenter.showErrorAlert();
		String mostRecentUser = app.getMostRecentUser();
		StringBuilder sb = new StringBuilder();
		sb.append("Login credentials do not exist for an app in Kiosk mode");
		if (mostRecentUser != null) {
			sb.append(": ");
			sb.append(mostRecentUser);
		}
		app.backend.logError("CartFragment", "initializeCheckoutButton", "ERROR", sb.toString());
	}

}
