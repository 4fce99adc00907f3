/*
 * Edits one cart item, app.model.selectedCartMenuItem, on the menu item screen inherited from
 * MenuItemFragment; the add button is relabelled Update and a Remove button is shown. Each show
 * snapshots the item into originalSelectedCartMenuItem. Update keeps the edits and goes back, and
 * Remove drops the item from the cart. Any other way out passes through canNavigateTo, which
 * compares the item with the snapshot and asks whether to keep the changes.
 */
package za.co.zalrenor.fragment;

import android.view.View;

import com.appetite.conclude.co.za.R;

import java.util.Iterator;

import za.co.zalrenor.main.AlertDialogPresenter;
import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.model.MenuItem;

/**
 * Edits an item already in the cart. Changes apply to the cart's own item, and the copy taken in
 * updateBackLabel is what allows them to be undone.
 */
public class CartItemFragment extends MenuItemFragment {

	/**
	 * Set by the Update button, so that leaving afterwards skips the comparison.
	 */
	private boolean updated = false;
	/**
	 * Set when the dialog opens, so the replayed navigation passes canNavigateTo.
	 */
	private boolean confirmationShown = false;
	/**
	 * Navigation target held while the dialog is open, then replayed by saveChangesListener
	 * together with its back-stack flag.
	 */
	private BaseFragment pendingScreen = null;
	private boolean pendingAddToBackStack = false;

	private AlertDialogPresenter.ClickListener saveChangesListener = new AlertDialogPresenter.ClickListener() {
		public void onButtonClicked(int dialogOption) {
			// discard the changes by restoring the copy taken when the item was shown
			if (dialogOption == 8) {
				// The snapshot's values are restored into the existing object and the model's
				// reference is not reassigned, so the item held in the cart is the one restored.
				app.model.selectedCartMenuItem.copy(app.model.originalSelectedCartMenuItem);
				app.model.selectedCartMenuItem.clearOptionsStringAndCartSubTotal();
				app.model.selectedCartMenuItem.resetFlag = true;
				app.model.selectedCartMenuItem.resetRecursiveMenuItemOptionSections();
			}
			// Runs for either button, then performs the held navigation.
			footer.updateBadge();
			app.showFragmentInternal(pendingScreen.getClass(), pendingAddToBackStack);
		}
	};

	@Override
	protected void attachView() {
		super.attachView();
		setupRemoveButton();
	}

	@Override
	protected void updateBackLabel() {
		super.updateBackLabel();
		// The snapshot and both flags are reset on each show, so nothing from an earlier visit
		// carries over.
		app.model.originalSelectedCartMenuItem = app.model.selectedCartMenuItem.copy();
		updated = false;
		confirmationShown = false;
	}

	protected boolean isPreviousPanelMenuItems() {
		return app.previousFragment instanceof CartFragment;
	}

	protected boolean isNextPanelMenuItems() {
		return app.lastShownFragment instanceof CartFragment;
	}

	protected MenuItem getSelectedMenuItem() {
		return app.model.selectedCartMenuItem;
	}

	protected void setBackLabelToCategory() {
		headerBar.setBackLabel(app.getResources().getString(R.string.cart));
	}

	protected int getAddToCartButtonWidth() {
		return app.getResources().getDimensionPixelSize(R.dimen.update_button_width);
	}

	/**
	 * Rejects a zero or negative quantity, and any missing required option, before writing
	 * anything. On success it clears the cached options text and subtotal so they rebuild,
	 * refreshes the badge and goes back.
	 */
	protected void setupAddToCartButton() {
		addToCartButton.setText(app.getResources().getString(R.string.update));
		addToCartButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int quantity = howManySection.getQuantity();
				menuItem.setNote(noteEditText.getText().toString().trim());
				if (quantity <= 0) {
					showIncompleteDialog();
				} else {
					final String message = findMissingOptionMessage();
					if (message != null) {
						app.alertPresenter.showAlert(app.getString(R.string.incomplete), message);
					} else {
						app.model.selectedCartMenuItem.setQuantity(quantity);
						app.model.selectedCartMenuItem.clearOptionsStringAndCartSubTotal();
						footer.updateBadge();
						updated = true;
						app.goBack();
					}
				}
			}
		});
	}

	public void onQuantityChanged(int quantity) {
		super.onQuantityChanged(quantity);
		footer.updateBadge();
	}

	/**
	 * Returns false once to hold navigation while the save-changes dialog is open. The dialog
	 * listener then replays the stored target and back-stack flag.
	 */
	protected boolean canNavigateTo(BaseFragment nextLowerFragment, boolean addToBackStack) {
		if (updated || confirmationShown) {
			return true;
		} else {
			// The derived text is rebuilt first, so the equals comparison sees current values.
			app.model.selectedCartMenuItem.initializeOptionsStringAndFormattedSubTotal();
			if (!app.model.selectedCartMenuItem.equals(app.model.originalSelectedCartMenuItem)) {
				confirmationShown = true;
				app.alertPresenter.showAlertWithButtons(
						app.getResources().getString(R.string.update),
						app.getResources().getString(R.string.save_changes),
						12,
						saveChangesListener);
				pendingScreen = nextLowerFragment;
				pendingAddToBackStack = addToBackStack;
				return false;
			}
		}
		return true;
	}

	private void setupRemoveButton() {
		removeButton.setVisibility(View.VISIBLE);
		removeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removeFromCart();
				footer.updateBadge();
				app.goBack();
			}
		});
	}

	/**
	 * Matches by identity, not equals, so an equal item elsewhere in the cart is kept; the loop
	 * stops after the first match.
	 */
	private void removeFromCart() {
		for (Iterator<MenuItem> iter = app.model.cart.iterator(); iter.hasNext();) {
			if (iter.next() == app.model.selectedCartMenuItem) {
				iter.remove();
				break;
			}
		}
	}

}
