/*
 * Shows a non-cancelable spinner dialog while work runs, building it on first show and reusing it
 * after. The spinner shows the selected or most recent restaurant's progress image, or a bundled
 * drawable. In kiosk mode the dialog is fullscreen and fades in and out, and the end of the
 * fade-out dismisses it; otherwise it is dismissed at once. The showing flag turns repeated show
 * or hide calls into no-ops.
 */
package za.co.zalrenor.main;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.model.Restaurant;

public class LoadingDialog {

	private Dialog dialog = null;
	private ImageView spinnerImage = null;
	private View backgroundView = null;
	private Animation rotateAnimation = null;
	private Animation fadeInAnimation = null;
	private Animation fadeOutAnimation = null;
	private boolean showing = false;
	private App app;

	public LoadingDialog() {
		app = App.getInstance();
	}

	public void show() {
		if (!showing) {
			showing = true;

			if (dialog == null) {
				createDialog();
			}

			Bitmap progressBitmap = getProgressBitmap();
			if (progressBitmap != null) {
				spinnerImage.setImageBitmap(progressBitmap);
			}
			else {
				spinnerImage.setImageResource(R.drawable.asset_pizza_on_board);
			}

			dialog.show();
			// A kiosk hide leaves the spinner invisible, so show makes it visible again before
			// rotating it.
			if (app.isKioskMode()) {
				backgroundView.startAnimation(fadeInAnimation);
				spinnerImage.setVisibility(View.VISIBLE);
				spinnerImage.startAnimation(rotateAnimation);
			}
			else {
				spinnerImage.startAnimation(rotateAnimation);
			}
		}
	}

	public void hide() {
		if (showing) {
			showing = false;
			// The dialog stays up until the fade-out ends and its listener dismisses it.
			if (app.isKioskMode()) {
				spinnerImage.clearAnimation();
				spinnerImage.setVisibility(View.INVISIBLE);
				backgroundView.startAnimation(fadeOutAnimation);
			}
			else {
				dialog.dismiss();
				spinnerImage.clearAnimation();
			}
		}
	}

	public boolean isShowing() {
		return showing;
	}

	private Bitmap getProgressBitmap() {
		Restaurant restInfo = app.model.selectedRestaurant;

		int lastId = app.getMostRecentRestaurantId();
		// Falls back to the most recent restaurant only when none is selected and the stored id is
		// positive.
		if (restInfo == null && lastId > 0) {
			restInfo = app.model.findRestaurant(lastId);
		}

		return (restInfo != null) ? restInfo.getProgressImage() : null;
	}

	private void createDialog() {
		if (app.isKioskMode()) {
			dialog = new Dialog(app, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		}
		else {
			dialog = new Dialog(app);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		if (app.isKioskMode()) {
			dialog.setContentView(R.layout.dialog_progress_kiosk);
		}
		else {
			dialog.setContentView(R.layout.dialog_progress);
		}

		spinnerImage = (ImageView) dialog.findViewById(R.id.imageView);
		backgroundView = dialog.findViewById(R.id.backgroundView);
		rotateAnimation = AnimationUtils.loadAnimation(app, R.anim.rotate);
		fadeInAnimation = AnimationUtils.loadAnimation(app, R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(app, R.anim.fade_out);

		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				dialog.dismiss();
			}
		});
		// The kiosk dialog is made non-focusable and copies the activity's system UI visibility,
		// so showing it keeps the activity's system bar settings.
		if (app.isKioskMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			dialog.getWindow().getDecorView().setSystemUiVisibility(
					app.getWindow().getDecorView().getSystemUiVisibility());
		}
	}

}
