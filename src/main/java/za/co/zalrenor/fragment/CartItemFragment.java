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

	private boolean updated = false;
	private boolean confirmationShown = false;
	private BaseFragment pendingScreen = null;
	private boolean pendingFlag = false;

	/**
	 * Any option other than discard keeps the edits. Either way, the navigation held back by
	 * canNavigateTo is replayed afterwards.
	 */
	private AlertDialogPresenter.ClickListener saveChangesListener = new AlertDialogPresenter.ClickListener() {
		public void onButtonClicked(int dialogOption) {
			// discard the changes by restoring the copy taken when the item was shown
			if (dialogOption == 8) {
				app2.model.selectedCartMenuItem.copy(app2.model.originalSelectedCartMenuItem);
				app2.model.selectedCartMenuItem.clearOptionsStringAndCartSubTotal();
				app2.model.selectedCartMenuItem.resetFlag = true;
				app2.model.selectedCartMenuItem.resetRecursiveMenuItemOptionSections();
			}
			footer.updateBadge();
			app2.showFragmentInternal(pendingScreen.getClass(), pendingFlag);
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
		// A fresh snapshot is taken on every show, and both flags reset so the unsaved-changes
		// check runs again.
		app2.model.originalSelectedCartMenuItem = app2.model.selectedCartMenuItem.copy();
		updated = false;
		confirmationShown = false;
	}

	protected boolean isPreviousPanelMenuItems() {
		return app2.previousFragment instanceof CartFragment;
	}

	protected boolean isNextPanelMenuItems() {
		return app2.lastShownFragment instanceof CartFragment;
	}

	protected MenuItem getSelectedMenuItem() {
		return app2.model.selectedCartMenuItem;
	}

	protected void setBackLabelToCategory() {
		headerBar.setBackLabel(app2.getResources().getString(R.string.cart));
	}

	protected int getAddToCartButtonWidth() {
		return app2.getResources().getDimensionPixelSize(R.dimen.update_button_width);
	}

	protected void setupAddToCartButton() {
		addToCartButton.setText(app2.getResources().getString(R.string.update));
		addToCartButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int quantity = howManySection.getQuantity();
				menuItem.setNote(noteEditText.getText().toString().trim());
				// A quantity of zero or less is refused here; taking an item out goes through the
				// remove button.
				if (quantity <= 0) {
					showIncompleteDialog();
				} else {
					final String message = findMissingOptionMessage();
					if (message != null) {
						app2.alertPresenter.showAlert(app2.getString(R.string.incomplete), message);
					} else {
						app2.model.selectedCartMenuItem.setQuantity(quantity);
						app2.model.selectedCartMenuItem.clearOptionsStringAndCartSubTotal();
						footer.updateBadge();
						updated = true;
						app2.goBack();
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
	 * listener then replays the stored target and animate flag.
	 */
	protected boolean canNavigateTo(BaseFragment nextLowerFragment, boolean animate) {
		if (updated || confirmationShown) {
			return true;
		} else {
			// Derived strings and the subtotal are rebuilt first, so equality against the snapshot
			// compares current values.
			app2.model.selectedCartMenuItem.initializeOptionsStringAndFormattedSubTotal();
			if (!app2.model.selectedCartMenuItem.equals(app2.model.originalSelectedCartMenuItem)) {
				confirmationShown = true;
				app2.alertPresenter.showAlertWithButtons(
						app2.getResources().getString(R.string.update),
						app2.getResources().getString(R.string.save_changes),
						12,
						saveChangesListener);
				pendingScreen = nextLowerFragment;
				pendingFlag = animate;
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
				app2.goBack();
			}
		});
	}

	private void removeFromCart() {
		for (Iterator<MenuItem> iter = app2.model.cart.iterator(); iter.hasNext();) {
			// Matches by identity and removes only the first match.
			if (iter.next() == app2.model.selectedCartMenuItem) {
				iter.remove();
				break;
			}
		}
	}

}
