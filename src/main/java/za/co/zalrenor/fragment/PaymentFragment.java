/*
 * Runs the card payment in an embedded WebView that loads the model's secureUrl each time the
 * screen is shown. Page loads drive the loading dialog. The final page's URL decides the outcome:
 * text in it sets paymentSucceeded and shows the header bar's done label. Tapping done then either
 * goes to the restaurants list and resets the order data, or returns to checkout. A load error
 * raises an alert whose dismissal also returns to checkout.
 */
package za.co.zalrenor.fragment;

import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.main.AlertDialogPresenter;
import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.widget.SimpleHeaderBar;

public class PaymentFragment extends BaseFragment {

	// instance attributes
	private WebView webView = null;
	private SimpleHeaderBar simpleHeaderBar = null;
	/**
	 * Written only in onPageFinished and read when done is tapped.
	 */
	private boolean paymentSucceeded = false;

	public PaymentFragment() {
		this.layoutResId = R.layout.fragment_payment;
		this.enterAnimResId = R.anim.slide_in_from_right;
		this.exitAnimResId = R.anim.slide_out_to_right;
	}

	@Override
	protected void attachView() {
		super.attachView();
		this.simpleHeaderBar = (SimpleHeaderBar) this.fragmentView.findViewById(R.id.simpleHeaderBar);
		this.webView = (WebView) this.fragmentView.findViewById(R.id.webView);
		attachDoneListener();
		setupWebView();
	}

	private void setupWebView() {
		this.webView.getSettings().setJavaScriptEnabled(true);
		// Caching is turned off so each visit fetches the payment pages fresh.
		this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// listen for page loads
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				app.loadingDialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				app.loadingDialog.hide();

				// "Success" is checked first, so a URL containing both it and a failure word
				// counts as a success. A URL matching none of the words leaves the done label and
				// the flag unchanged.
				if (url.contains("Success")) {
					simpleHeaderBar.setShowDoneLabel(true);
					paymentSucceeded = true;
				} else if ((url.contains("Insufficient")) || (url.contains("Failure"))) {
					simpleHeaderBar.setShowDoneLabel(true);
					paymentSucceeded = false;
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Dismissing this alert returns to checkout, dropping this screen from the back stack.
				app.alertPresenter.showAlert(app.getResources().getString(R.string.error), app.getResources().getString(R.string.web_view_error), dismissListener);
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				// A form resubmission is always resent without asking the user.
				resend.sendToTarget();
			}
		});
	}

	private void returnToCheckout() {
    	// The flag is set before showFragment so that this payment screen is removed from the back
    	// stack as the next screen is shown.
    	app.removeCurrentFromStack = true;
        this.app.showFragment(CheckoutFragment.class);
	}

	private AlertDialogPresenter.ClickListener dismissListener = new AlertDialogPresenter.ClickListener() {
		@Override
		public void onButtonClicked(int resultCode) {
			returnToCheckout();
		}
	};

	private void showRestaurants() {
    	app.removeCurrentFromStack = true;
        this.app.showFragment(RestaurantsFragment.class);
    }

	private void attachDoneListener() {
		this.simpleHeaderBar.setOnDoneListener(new za.co.zalrenor.widget.SimpleHeaderBar.OnDoneListener() {
			@Override
			public void onDone() {
				if (paymentSucceeded) {
					showRestaurants();
					// The order data is reset only after a successful payment; a failed one
					// returns to checkout with its state kept.
					app.dataLoader.resetAfterOrder();
				} else {
					returnToCheckout();
				}
			}
		});
	}

	@Override
	protected void updateBackLabel() {
		super.updateBackLabel();
		// The done label is hidden again on each visit, so the user cannot finish until a result
		// page has loaded.
		this.simpleHeaderBar.setShowDoneLabel(false);
		this.webView.loadUrl(this.app.model.secureUrl);
	}

}
