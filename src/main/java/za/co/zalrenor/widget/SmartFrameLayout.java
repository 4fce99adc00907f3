/*
 * Runs on each measure of a frame layout that wraps the whole app. It records the status bar
 * height once, reports keyboard visibility changes to App, and stores the first portrait and first
 * landscape size seen in app.model.dimensions.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import za.co.zalrenor.main.App;

public class SmartFrameLayout extends FrameLayout {

	private boolean sizeRecorded = false;
	private int statusBarHeight = 0;
	private boolean portraitRecorded = false;
	private boolean landscapeRecorded = false;
	private App app = App.getInstance();

	private boolean keyboardVisible = false;

	public SmartFrameLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		//record size
		//since this layout encloses the entire app
		//this gives us the available screen size
		//excluding window decorations like action and status bars

		//calculate and store the status bar height
		if(statusBarHeight == 0) {
			final Rect appRect = new Rect();
			app.getWindow().getDecorView().getWindowVisibleDisplayFrame(appRect);
			statusBarHeight = appRect.top;
			app.setStatusBarHeight(statusBarHeight);
		}

		if(app.hasKeyboardListeners) {
			boolean shownNow = isKeyboardShown(heightMeasureSpec);
			// App is told only when the state flips, not on every measure.
			if(keyboardVisible != shownNow) {
				keyboardVisible = shownNow;
				app.setKeyboardShown(keyboardVisible);
			}
		}

		if(!sizeRecorded) {
			int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
			int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

			// A square size matches neither branch. Each orientation is recorded once, and only
			// while app.model exists.
			if(!portraitRecorded && (app.model != null)) {
				if(measuredHeight > measuredWidth) {
					app.model.dimensions.portraitScreenHeight = measuredHeight;
					app.model.dimensions.portraitScreenWidth = measuredWidth;
					portraitRecorded = true;
				}
			}
			if(!landscapeRecorded && (app.model != null)) {
				if(measuredHeight < measuredWidth) {
					app.model.dimensions.landscapeScreenHeight = measuredHeight;
					app.model.dimensions.landscapeScreenWidth = measuredWidth;
					landscapeRecorded = true;
				}
			}

			if(portraitRecorded && landscapeRecorded) {
				sizeRecorded = true;
			}
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	private boolean isKeyboardShown(int heightMeasureSpec) {

		int windowHeight = MeasureSpec.getSize(heightMeasureSpec);

		int screenHeight = app.getWindowManager().getDefaultDisplay().getHeight();

		// Example: screen 1920, status bar 72, measured height 1848 gives a bound of 0, so the
		// keyboard is hidden. If a keyboard cuts the measured height to 1048, the bound is 800,
		// which is over 128 pixels, so it is shown.
		int bound = screenHeight - statusBarHeight - windowHeight;
		return (bound > 128);
	}

}
