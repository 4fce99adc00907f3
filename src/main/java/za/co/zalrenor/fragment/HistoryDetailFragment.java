/*
 * Displays the items of the selected order group and lets all of them be put back in the cart. The
 * constructor chooses between inflating a standalone layout hosted by TransitionBackgroundFragment
 * and binding to an existing view inside OrderHistoryFragment, and getParentContainer makes the
 * same choice. loadOrderItems resolves each OrderItem against the loaded restaurant menus through
 * findMenuItem. On success it stores the list on the order and shows the add-to-cart button.
 * OrderItemAdapter reads app.model.selectedOrderGroup on every call, so notifyDataSetChanged is
 * all that is needed to redraw. updateBackLabel refills the header on each show and restores the
 * scroll position that onPause saved.
 */
package za.co.zalrenor.fragment;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.listener.LineCountLayoutListener;
import za.co.zalrenor.model.Category;
import za.co.zalrenor.model.Menu;
import za.co.zalrenor.model.MenuItem;
import za.co.zalrenor.model.OrderGroup;
import za.co.zalrenor.model.OrderItem;
import za.co.zalrenor.model.Restaurant;

/**
 * Shows the items of app.model.selectedOrderGroup. On phones it is a full screen with slide
 * animations; in call-centre mode (tablets) it is a pane inside OrderHistoryFragment. Tapping an item on phones opens
 * ProfileAddressFragment.
 */
public class HistoryDetailFragment extends AbstractAnimatedFragment {
    private ListView listView = null;
    private TextView totalTextView = null;
    private LinearLayout subHeaderView = null;
    private OrderItemAdapter adapter = null;
    private View addToCartButton = null;
    /**
     * Pixel width of the add-to-cart button, handed to LineCountLayoutListener along with the
     * restaurant label and the button.
     */
    private int addToCartWidth = 0;
    /**
     * Card highlighted by the most recent tap on a phone; onResume restores its normal look and
     * clears this field.
     */
    private View selectedView = null;
    private int cardPadding = 0;
    private TextView restaurantTextView = null;
    /**
     * Scroll state captured in onPause and reapplied after the adapter refresh in updateBackLabel.
     */
    private Parcelable listState = null;
    private Restaurant restaurant = null;
    private View totalsFooter = null;
    private LineCountLayoutListener layoutListener = null;

    private Animation slideOutLeft;
    private Animation slideOutRight;
    private Animation slideInLeft;
    private Animation slideInRight;

    public HistoryDetailFragment() {
        super();

        // On phones the fragment inflates its own layout. In call-centre mode it binds to a view
        // id that already exists in the order history pane, and it is neither brought to front nor
        // hidden when another fragment shows.
        if (!app.isCallCentreMode()) {
            parentClass = TransitionBackgroundFragment.class;
            layoutResId = R.layout.fragment_order_items;
        }
        else {
            viewId = R.id.orderItemsFragment;
            bringToFrontOnShow = false;
            hideOnExit = false;
        }

        showBackLabel = false;
        // The two screens this one slides between: the list it comes from and the item editor it
        // opens.
        preloadClasses.add(HistoryListFragment.class);
        preloadClasses.add(ProfileAddressFragment.class);
    }

    @Override
    protected ViewGroup getParentContainer() {
        // This must match the mode test in the constructor, because only one of layoutResId and
        // viewId is set for each mode.
        return (ViewGroup) ((app.isCallCentreMode()) ? app.getFragment(OrderHistoryFragment.class).fragmentView :
            app.getFragment(TransitionBackgroundFragment.class).fragmentView);
    }

    @Override
    protected void loadAnimations() {
        // Only the two enter animations are loaded with loadAnimationWithListener; the exit
        // animations use plain loadAnimation.
        slideInLeft = loadAnimationWithListener(R.anim.slide_in_from_left);
        slideInRight = loadAnimationWithListener(R.anim.slide_in_from_right);
        slideOutLeft = loadAnimation(R.anim.slide_out_to_left);
        slideOutRight = loadAnimation(R.anim.slide_out_to_right);
    }

    @Override
    public void startEnterAnimation() {
        // Running the animation
        if (app.previousFragment instanceof HistoryListFragment) {
            runAnimation(slideInRight);
        }
        else if (app.previousFragment instanceof ProfileAddressFragment) {
            runAnimation(slideInLeft);
        }
    }

    @Override
    public void startExitAnimation() {
        // Running the animation
        if (app.nextFragment instanceof HistoryListFragment) {
            runAnimation(slideOutRight);
        }
        else if (app.nextFragment instanceof ProfileAddressFragment) {
            runAnimation(slideOutLeft);
        }
    }

    @Override
    protected void attachView() {
        super.attachView();

        // Setting a background drawable on an Android view applies the drawable's own padding, so
        // this value is reapplied after each background change to keep the card the same size.
        cardPadding = app.getResources().getDimensionPixelSize(R.dimen.card_padding);
        addToCartWidth = app.getResources().getDimensionPixelSize(R.dimen.add_to_cart_button_width);

        restaurantTextView = (TextView) fragmentView.findViewById(R.id.restaurantTextView);
        addToCartButton = fragmentView.findViewById(R.id.addToCartButton);
        totalTextView = (TextView) fragmentView.findViewById(R.id.totalTextView);
        subHeaderView = (LinearLayout) fragmentView.findViewById(R.id.subHeaderView);
        totalsFooter = fragmentView.findViewById(R.id.totalsFooter);

        listView = (ListView) fragmentView.findViewById(R.id.listView);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        adapter = new OrderItemAdapter();
        listView.setAdapter(adapter);

        // The add-to-cart handler is set once here. It reads app.model.selectedOrderGroup at click
        // time, so it follows whichever order is selected later.
        setupAddToCartClick();

        // This listener is added in updateBackLabel and removed in onPause. Every add needs
        // a matching remove, or repeated shows would stack up copies.
        layoutListener = new LineCountLayoutListener(restaurantTextView, addToCartButton, addToCartWidth);
    }

    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();
        // In call-centre mode the sub-header and totals footer are hidden. On phones the header
        // bar is forced visible.
        if (app.isCallCentreMode()) {
            subHeaderView.setVisibility(View.GONE);
            totalsFooter.setVisibility(View.GONE);
        }
        else {
            headerBar.setVisibility(View.VISIBLE);
        }
        app.model.currentProfileFragmentClass = HistoryDetailFragment.class;

        restaurantTextView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // With no selected group the labels are hidden and the adapter reports zero rows.
        if (app.model.selectedOrderGroup == null) {
            restaurantTextView.setVisibility(View.GONE);
            totalTextView.setVisibility(View.GONE);
        }
        else {
            restaurantTextView.setText(app.model.selectedOrderGroup.getOrder().getRestaurantIdentifier().getName());
            totalTextView.setText(app.model.selectedOrderGroup.getFormattedTotal());
        }

        // The adapter is refreshed before the saved scroll state is restored, so the position
        // applies to the current rows.
        adapter.notifyDataSetChanged();
        if (listState != null) {
            listView.onRestoreInstanceState(listState);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        restaurantTextView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        // The saved state is applied on the next updateBackLabel.
        listState = listView.onSaveInstanceState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (selectedView != null) {
            // The card tapped before opening the editor gets its plain bordered background back,
            // with padding reapplied because the background change replaces it.
            selectedView.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.background_white_with_red_border));
            selectedView.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
            selectedView = null;
        }
    }

    /**
     * Returns true if the order's restaurant is supported and all the menu items are present,
     * so the calling code can determine if it can proceed.
     * Synchronous
     */
    public boolean loadOrderItems(OrderGroup orderGroup) {
        boolean notAllMenuItemsFound = false;

        // This id is used both for the support check and for every menu lookup below.
        int restaurantId = orderGroup.getOrder().getRestaurantIdentifier().getIdRestaurant();

        // Unsupported restaurant: an alert is shown, the button is hidden, and false is returned
        // without touching the order's stored items.
        if (!app.dataLoader.hasRestaurant(restaurantId)) {
            String caption = "Not available";
            String message =
                    "It is currently only possible to see details of orders that " +
                    "were placed at restaurants supported by the call centre.";
            app.alertPresenter.showAlert(caption, message);
            addToCartButton.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            return false;
        }

        ArrayList<OrderItem> list = OrderItem.findByIdOrder2(orderGroup.getOrder().getIdOrder());

        // When the lookup yields null, no matching is done and the method continues as if every
        // item had been found.
        if (list != null) {
            for (OrderItem orderItem : list) {
                // Matching stops at the first miss. For example, with three items whose second
                // menu item is absent, only the first item gets a MenuItem, and the list is not
                // stored on the order.
                MenuItem menuItem = findMenuItem(restaurantId, orderItem.getIdMenuItem().intValue());
                if (menuItem != null) {
                    menuItem.initializeOptionsStringAndFormattedSubTotalIfNecessary();
                    // Links the order item to the MenuItem object that findMenuItem returned from
                    // the restaurant's menu.
                    orderItem.setMenuItem(menuItem);
                }
                else {
                    notAllMenuItemsFound = true;
                    break;
                }
            }
        }

        // On a miss the button is hidden and the order keeps its previous items. On success the
        // list replaces them. The adapter is refreshed in both cases.
        if (notAllMenuItemsFound) {
            app.alertPresenter.showAlert("Error", "There was a problem finding the matching menu items for this order. Perhaps the menu for this restaurant is still loading. Please try again.");
            addToCartButton.setVisibility(View.GONE);
        }
        else {
            orderGroup.getOrder().setOrderItems(list);
            addToCartButton.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();

        return !notAllMenuItemsFound;
    }

    /**
     * Linear search over every restaurant with the given id, then its categories, then their
     * items. It returns the first item with a matching id. It returns null when the restaurant is
     * absent, its menu or categories are null, or no item matches.
     */
    private MenuItem findMenuItem(int idRestaurant, int idMenuItem) {
        // The restaurants list is iterated under its own lock. Code that changes
        // app.model.allRestaurants must lock the same object for this to hold.
        synchronized (app.model.allRestaurants) {
            for (Restaurant restaurant : app.model.allRestaurants) {
                if (restaurant.getIdRestaurant() == idRestaurant) {
                    Menu menu = restaurant.getMenu();
                    if (menu != null && menu.getCategories() != null) {
                        for (Category category : menu.getCategories()) {
                            ArrayList<MenuItem> menuItems = category.getMenuItems();
                            if (menuItems != null) {
                                for (MenuItem menuItem : menuItems) {
                                    if (menuItem.getIdMenuItem() == idMenuItem) {
                                        return menuItem;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private void setupAddToCartClick() {
        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects each order item's MenuItem in order and adds them all under the order's
                // restaurant in one call. The items must already be linked, which loadOrderItems
                // does before it makes the button visible.
                ArrayList<MenuItem> list = new ArrayList<>();
                for (OrderItem orderItem : app.model.selectedOrderGroup.getOrder().getOrderItems()) {
                    list.add(orderItem.getMenuItem());
                }
                app.dataLoader.addItemsToCart(app.model.selectedOrderGroup.getOrder().getRestaurantFromRestaurantIdentifier(), list);
            }
        });
    }

    /**
     * Rows come straight from the selected order's item list. getItem and getItemId are
     * placeholders, and isEnabled returning false turns off ListView selection and item clicks, so
     * taps reach only the click listener set on each row view.
     */
    class OrderItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (app.model.selectedOrderGroup == null) {
                return 0;
            }
            return app.model.selectedOrderGroup.getOrder().getOrderItems().size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final OrderItem orderItem = app.model.selectedOrderGroup.getOrder().getOrderItems().get(position);
            View view;

            if (convertView != null) {
                view = convertView;
            }
            else {
                // A fresh card is inflated only when the ListView has no recycled view to hand
                // back.
                view = app.layoutInflater.inflate(R.layout.view_cart_item_card, null);
            }

            TextView textView = (TextView) view.findViewById(R.id.nameTextView);
            textView.setText(orderItem.getName());
            textView = (TextView) view.findViewById(R.id.priceTextView);
            textView.setText(orderItem.getFormattedSubTotal());
            TextView optionsTextView = (TextView) view.findViewById(R.id.optionsTextView);
            String optionsString = orderItem.getOptionsString();
            textView = (TextView) view.findViewById(R.id.quantityTextView);
            textView.setText(String.valueOf(orderItem.getQuantity()));

            // The options line is hidden when the string is null or empty. Because both branches
            // set visibility, a recycled row never keeps another item's options.
            if (optionsString != null && optionsString.length() != 0) {
                optionsTextView.setText(optionsString);
                optionsTextView.setVisibility(View.VISIBLE);
            }
            else {
                optionsTextView.setVisibility(View.GONE);
            }

            final View linearLayout = view.findViewById(R.id.linearLayout);

            int padding = app.getResources().getDimensionPixelSize(R.dimen.restaurant_card_padding);
            // Only the first card gets top padding, so cards are spaced by a single padding. For
            // example, with a padding of 8, the first card has 8 on every side and each later card
            // has 0 on top, giving an 8 pixel gap under the card above.
            if (position == 0) {
                view.setPadding(padding, padding, padding, padding);
            }
            else {
                view.setPadding(padding, 0, padding, padding);
            }

            // The listener is replaced on every bind so that a recycled view captures the current
            // orderItem and linearLayout.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignore if a different view is being animated, or in call-centre mode
                    if (app.isTransitionInProgress() || app.isCallCentreMode()) {
                        return;
                    }

                    // The editor reads app.model.selectedOrderItem, so it is set before the
                    // fragment is shown. The highlight stays until onResume runs on return.
                    app.model.selectedOrderItem = orderItem;
                    selectedView = linearLayout;
                    linearLayout.setBackgroundResource(R.drawable.asset_red_inner_glow);
                    linearLayout.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
                    app.showFragment(ProfileAddressFragment.class);
                }
            });

            return view;
        }
    }
}
