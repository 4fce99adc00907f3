/*
 * Reuses MenuItemFragment's item editor for a menu item taken from a past order. It reads the item
 * from app.model.selectedOrderItem and adds it to the cart under the restaurant of
 * app.model.selectedOrderGroup. The footer-button fragment's view is moved between its own
 * container and scrollContent through the two footer hooks. An AddressNavigator built in
 * attachView answers the hide, animate and open-screen questions, so those overrides depend on
 * attachView having run first.
 */
package za.co.zalrenor.fragment;

import android.view.View;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.model.MenuItem;
import za.co.zalrenor.navigation.AddressNavigator;

/**
 * Edits one menu item taken from an order in the history, reached from HistoryDetailFragment. Add
 * to cart uses the restaurant of app.model.selectedOrderGroup.
 */
public class ProfileAddressFragment extends MenuItemFragment {
    /**
     * Both flags are reset to false on every show in updateBackLabel.
     */
    private boolean quantityChanged = false;
    private boolean noteChanged = false;
    private BaseFragment headerLayout = null;
    private boolean optionsSelected = false;
    private BaseFragment footerButtonFragment = null;
    private AddressNavigator presenter = null;

    public ProfileAddressFragment() {
        super();

        parentClass = TransitionBackgroundFragment.class;
    }

    @Override
    protected void attachView() {
        super.attachView();

        footerButtonFragment = app.getFragment(FooterButtonFragment.class);
        // shouldHideOnExit, canAnimate and updateBackLabel all call into this object, so none of
        // them may run before attachView.
        presenter = new AddressNavigator(this);
        showBackLabel = false;

        preloadClasses.add(HistoryDetailFragment.class);
        preloadClasses.add(CardFragment.class);
    }

    /**
     * Moves the footer button fragment's view from the content layout back to its own container.
     */
    @Override
    protected void moveFooterViewsBack() {
        // The view is removed from scrollContent first, because Android rejects adding a view that
        // still has a parent.
        scrollContent.removeView(footerButtonFragment.fragmentView);
        footerButtonFragment.container.addView(footerButtonFragment.fragmentView);
        super.moveFooterViewsBack();
    }

    /**
     * Moves the footer button fragment's view from its own container into the content layout.
     */
    @Override
    protected void moveFooterViewsIntoScroll() {
        super.moveFooterViewsIntoScroll();
        // The parent check makes the move safe to repeat. A second call finds the view already in
        // scrollContent and leaves it alone.
        if (footerButtonFragment.fragmentView.getParent() != scrollContent) {
            footerButtonFragment.container.removeView(footerButtonFragment.fragmentView);
            scrollContent.addView(footerButtonFragment.fragmentView);
        }
    }

    @Override
    protected boolean shouldHideOnExit() {
        return presenter.isUnderMap();
    }

    @Override
    protected boolean canAnimate() {
        return presenter.isCurrentMap();
    }

    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();
        updateHeaderLabel();
        app.model.currentProfileFragmentClass = ProfileAddressFragment.class;
        // Each show reopens the navigator's current screen and resets the change flags for the new
        // editing session.
        presenter.openCurrentScreen();
        headerBar.setNeverShowProfileButton(true);
        quantityChanged = false;
        noteChanged = false;
    }

    @Override
    public void startEnterAnimation() {
        // Running the animation
        if (app.previousFragment instanceof HistoryDetailFragment) {
            runAnimation(slideInAnimation);
        }
    }

    @Override
    public void startExitAnimation() {
        // Running the animation
        if (app.lastShownFragment instanceof HistoryDetailFragment) {
            runAnimation(slideOutAnimation);
        }
    }

    @Override
    protected boolean canNavigateTo(BaseFragment fragment, boolean addToBackStack) {
        // Navigation away from this editor is never blocked.
        return true;
    }

    @Override
    protected MenuItem getSelectedMenuItem() {
        // Depends on HistoryDetailFragment having set app.model.selectedOrderItem before showing
        // this screen.
        return app.model.selectedOrderItem.getMenuItem();
    }

    /**
     * Sets the header label to the order history title.
     */
    @Override
    protected void updateHeaderLabel() {
        headerBar.setHeaderLabel(app.getResources().getString(R.string.order_history));
    }

    @Override
    protected void setBackLabelToCategory() {
        headerBar.setBackLabel(app.getResources().getString(R.string.back));
    }

    @Override
    protected void setupAddToCartButton() {
        addToCartButton.setText(app.getResources().getString(R.string.add_to_cart));

        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int qty = howManySection.getQuantity();
                // The note is written to the menu item before any check, so it is kept even when
                // the tap is rejected.
                menuItem.setNote(noteEditText.getText().toString().trim());

                // Checks run in order: quantity first, then required options. For example, a
                // quantity of 0 shows the incomplete dialog and never checks options. A quantity
                // of 2 with a missing option shows that option's message. Only when both pass is
                // the quantity set and the item added.
                if (qty <= 0) {
                    showIncompleteDialog();
                }
                else {
                    // Quantity is fine, so do the options match?
                    String missingOptionMessage = findMissingOptionMessage();
                    if (missingOptionMessage != null) {
                        app.alertPresenter.showAlert(app.getString(R.string.incomplete), missingOptionMessage);
                    }
                    else {
                        menuItem.setQuantity(qty);
                        app.dataLoader.addItemToCart(app.model.selectedOrderGroup.getOrder().getRestaurantFromRestaurantIdentifier(), menuItem);
                    }
                }
            }
        });
    }

    @Override
    public void onQuantityChanged(int quantity) {
        super.onQuantityChanged(quantity);
        // The footer badge is refreshed after the base class has handled the new quantity.
        footer.updateBadge();
    }
}
