/*
 * Fragment base that keeps form controls reachable while the soft keyboard is open. attachView
 * splits the root container's children into header views before the ScrollView and footer views
 * after it; when the keyboard opens the footers, and in landscape also the headers, move into the
 * scroll content, and they move back when it closes. Listener registration with the activity lasts
 * from show to hide, and taps on non-interactive views hide the keyboard.
 */
package za.co.zalrenor.main;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import za.co.zalrenor.widget.SmartPanelHeader;

public abstract class KeyboardFragment extends BaseFragment implements BaseActivity.OnOrientationChangeListener, BaseActivity.OnKeyboardStateListener {

	protected ViewGroup scrollContent = null;
	protected boolean listenForKeyboard = true;

	private ArrayList<View> headerViews = new ArrayList<>();
	private ArrayList<View> footerViews = new ArrayList<>();
	private ViewGroup rootContainer = null;
	private boolean headerInScroll = false;
	private boolean footerInScroll = false;

	/**
	 * fragmentView must be a ViewGroup; it is made clickable so taps on its empty area reach the
	 * hide-keyboard listener.
	 */
	protected void attachView() {
		super.attachView();
		rootContainer = (ViewGroup) fragmentView;
		fragmentView.setClickable(true);

		collectHeaderAndFooterViews();
		setupClearFocusOnTap(fragmentView);
	}

	public void show() {
		// listenForKeyboard must not change between show and hide, or a listener is left
		// registered or never added.
		if (listenForKeyboard) {
			app.addKeyboardListener(this);
			app.addOrientationListener(this);
		}
		super.show();
	}

	public void hide() {
		if (listenForKeyboard) {
			app.removeKeyboardListener(this);
			app.removeOrientationListener(this);
		}

		super.hide();
	}

	@Override
	public void onOrientationChanged(boolean isLandscape) {
		if (app.isKeyboardShown) {
			if (isLandscape) {
				moveHeaderViewsIntoScroll();
			}
			else {
				moveHeaderViewsBack();
			}
		}
	}

	@Override
	public void onKeyboardStateChanged(boolean isOpen) {
		if (isOpen) {
			moveViewsIntoScroll();
		}
		else {
			moveViewsBack();
		}
	}

	private void moveViewsIntoScroll() {
		if (app.isLandscape) {
			moveHeaderViewsIntoScroll();
		}
		moveFooterViewsIntoScroll();
	}

	private void moveViewsBack() {
		if (app.isLandscape) {
			moveHeaderViewsBack();
		}
		moveFooterViewsBack();
		// Gives focus back to the fragment root once the footers return.
		fragmentView.requestFocus();
	}

	protected void moveHeaderViewsBack() {
		if (headerInScroll && scrollContent != null) {
			try {
				View child;
				// Walking backwards while inserting at index 0 keeps the original order. Example:
				// headers [H1, H2]: H2 goes in first, then H1, giving [H1, H2] at the top.
				for (int j = headerViews.size() - 1; j >= 0; j--) {
					child = headerViews.get(j);
					scrollContent.removeView(child);
					rootContainer.addView(child, 0);
				}
			}
			catch (Exception e) {
				app.backend.logErrorWithStackTrace("KeyboardFragment", "moveHeaderViewsIntoRootLinearLayout",
						"WARNING", e.getMessage(), Log.getStackTraceString(e));
				e.printStackTrace();
			}
			headerInScroll = false;
		}
	}

	protected void moveHeaderViewsIntoScroll() {
		if (!headerInScroll && scrollContent != null) {
			View view;
			for (int j = headerViews.size() - 1; j >= 0; j--) {
				view = headerViews.get(j);
				rootContainer.removeView(view);
				scrollContent.addView(view, 0);
			}
			headerInScroll = true;
		}
	}

	protected void moveFooterViewsBack() {
		if (footerInScroll && scrollContent != null) {
			View view;
			// Footers are appended in order at the end, so they return below the ScrollView in
			// their first order.
			for (int i = 0; i < footerViews.size(); i++) {
				view = footerViews.get(i);
				scrollContent.removeView(view);
				rootContainer.addView(view);
			}
			footerInScroll = false;
		}
	}

	protected void moveFooterViewsIntoScroll() {
		if (!footerInScroll && canMoveFooterViews() && scrollContent != null) {
			View view;
			for (int i = 0; i < footerViews.size(); i++) {
				view = footerViews.get(i);
				rootContainer.removeView(view);
				scrollContent.addView(view);
			}
			footerInScroll = true;
		}
	}

	/**
	 * Example: root [Title, ScrollView, Button] gives headers [Title] and footers [Button], and
	 * scrollContent is the ScrollView's first child. With no ScrollView every child is a header
	 * and scrollContent stays null, so the move methods do nothing.
	 */
	private void collectHeaderAndFooterViews() {
		View child;
		boolean isHeaderView = true;

		for (int i = 0; i < rootContainer.getChildCount(); i++) {
			child = rootContainer.getChildAt(i);

			if (child instanceof ScrollView) {
				scrollContent = (ViewGroup) ((ScrollView) child).getChildAt(0);
				isHeaderView = false;
			}
			else {
				if (isHeaderView) {
					headerViews.add(child);
				}
				else {
					footerViews.add(child);
				}
			}
		}
	}

	/**
	 * Walks the whole tree; each view not excluded, layouts included, gets a listener that hides
	 * the keyboard.
	 */
	private void setupClearFocusOnTap(View view) {
		if (shouldClearFocusOn(view)) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					app.hideKeyboard();
				}
			});
		}

		if (view instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) view;
			for (int i = 0; i < parent.getChildCount(); i++) {
				setupClearFocusOnTap(parent.getChildAt(i));
			}
		}

	}

	private boolean shouldClearFocusOn(View view) {
		// EditText, CheckBox and Button all extend TextView, so the TextView test alone already
		// excludes them.
		return !(view instanceof EditText
				|| view instanceof CheckBox
				|| view instanceof Button
				|| view instanceof TextView
				|| view instanceof ListView
				|| view instanceof SmartPanelHeader
				|| view instanceof ImageView);
	}

	/**
	 * Always true here, so footers move whenever scroll content exists.
	 */
	private boolean canMoveFooterViews() {
		return true;
	}

}
