/*
 * Order history screen holding HistoryListFragment and HistoryDetailFragment as children. Its
 * header shows the user's full name, and it has an add-order button. The button collects the menu
 * items of the order in app.model.selectedOrderGroup and passes them, with that order's
 * restaurant, to dataLoader.addItemsToCart. showAddOrderButton and hideAddOrderButton toggle the
 * button's visibility.
 */
package za.co.zalrenor.fragment;

import android.view.View;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.model.MenuItem;
import za.co.zalrenor.model.OrderItem;
import za.co.zalrenor.widget.HeaderBar;

public class OrderHistoryFragment extends AbstractAnimatedFragment {

  // instance fields.
  private HeaderBar historyHeaderBar = null;
  private View addOrderButton = null;


  // constructor.
  public OrderHistoryFragment() {
    super();
    parentClass = TransitionBackgroundFragment.class;
    layoutResId = R.layout.fragment_history;
    showBackLabel = false;
    childClasses.add(HistoryListFragment.class);
    childClasses.add(HistoryDetailFragment.class);
    preloadClasses.add(CheckoutFragment.class);
  }


  @Override
  protected void attachView() {
    super.attachView();
    historyHeaderBar = (HeaderBar)fragmentView.findViewById(R.id.historyHeaderBar);
    initAddOrderButton();
  }


  @Override
  protected void updateBackLabel() {
    // The header label is refreshed from dataLoader's user on every back-label update, after the
    // parent opens the current screen.
    super.updateBackLabel();
    historyHeaderBar.setHeaderLabel(app.dataLoader.getUser().getFullName());
  }


  public void showAddOrderButton() {
    // addOrderButton is assigned during attachView, so both visibility methods need attachView to
    // have run.
    addOrderButton.setVisibility(View.VISIBLE);
  }


  public void hideAddOrderButton() {
    addOrderButton.setVisibility(View.GONE);
  }


  private void initAddOrderButton() {
    addOrderButton = fragmentView.findViewById(R.id.addOrderToCartButton);
    addOrderButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();

        // selectedOrderGroup is read at click time, so the items added belong to whichever order
        // is selected then, one menu item per order item and in the same order.
        for(OrderItem orderItem : app.model.selectedOrderGroup.getOrder().getOrderItems()) {
          items.add(orderItem.getMenuItem());
        }
        app.dataLoader.addItemsToCart(app.model.selectedOrderGroup.getOrder().getRestaurantFromRestaurantIdentifier(), items);
      }
    });
  }
}
