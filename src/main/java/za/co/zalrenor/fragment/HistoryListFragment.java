/*
 * Lists the previous orders held in app.model.previousOrders and routes a tap to that order's
 * detail. preEnter fills the list only while it is null: in call-centre mode it loads
 * synchronously from OrderGroup.findSummary2, and on phones it asks the backend, whose result
 * listener here only logs. A tap sets app.model.selectedOrderGroup. On phones it opens
 * HistoryDetailFragment. In call-centre mode it calls that fragment's loadOrderItems directly and
 * shows or hides OrderHistoryFragment's add-order button based on the result. selectedView tracks
 * the highlighted card so that clearSelectedView can undo it.
 */
package za.co.zalrenor.fragment;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.main.Logger;
import za.co.zalrenor.model.OrderGroup;
import za.co.zalrenor.tasks2.ResultListener;
import za.co.zalrenor.util.DateUtil;

/**
 * Shows the user's previous orders. On phones it is a full screen inside
 * TransitionBackgroundFragment with slide animations. In call-centre mode (tablets) it is a pane inside
 * OrderHistoryFragment.
 */
public class HistoryListFragment extends AbstractAnimatedFragment {
    private ListView listView = null;
    private OrderGroupAdapter adapter = null;
    /**
     * Card currently shown with the highlight background, or null.
     */
    private View selectedView = null;
    private View noResultsView = null;
    private View subHeaderView = null;
    private int cardPadding = 0;
    private TextView titleView = null;
    /**
     * Scroll position saved in onPause and restored in updateBackLabel.
     */
    private Parcelable listState = null;

    private Animation slideOutLeft;
    private Animation slideOutRight;
    private Animation slideInLeft;
    private Animation slideInRight;

    public HistoryListFragment() {
        super();
        showBackLabel = false;

        // Phones inflate a standalone layout. Call-centre mode binds to an existing view id and
        // stays in place when other fragments show.
        if (!app.isCallCentreMode()) {
            parentClass = TransitionBackgroundFragment.class;
            layoutResId = R.layout.fragment_order_history;
        }
        else {
            viewId = R.id.orderHistoryFragment;
            bringToFrontOnShow = false;
            hideOnExit = false;
        }

        // The two neighbours this screen slides between: the profile screen behind it and the
        // detail screen ahead.
        preloadClasses.add(ProfileFragment.class);
        preloadClasses.add(HistoryDetailFragment.class);
    }

    /**
     * Returns the view that this fragment will be added to.
     */
    @Override
    protected ViewGroup getParentContainer() {
        return (ViewGroup) ((app.isCallCentreMode()) ? app.getFragment(OrderHistoryFragment.class).fragmentView :
            app.getFragment(TransitionBackgroundFragment.class).fragmentView);
    }

    /**
     * Call this method to refresh your orderhistory.
     * Checks if there are results, and handles notification of adapter.
     */
    public void refreshOrderHistory() {
        updateNoResultsVisibility();
        adapter.notifyDataSetChanged();
        // Both load paths end here, so the loading dialog is hidden whether or not it was shown.
        app.loadingDialog.hide();
    }

    @Override
    protected void loadAnimations() {
        slideInLeft = loadAnimationWithListener(R.anim.slide_in_from_left);
        slideInRight = loadAnimationWithListener(R.anim.slide_in_from_right);
        slideOutLeft = loadAnimation(R.anim.slide_out_to_left);
        slideOutRight = loadAnimation(R.anim.slide_out_to_right);
    }

    @Override
    public void startEnterAnimation() {
        // Running the animation
        if (app.previousFragment instanceof ProfileFragment) {
            runAnimation(slideInRight);
        }
        else if (app.previousFragment instanceof HistoryDetailFragment) {
            runAnimation(slideInLeft);
        }
    }

    @Override
    public void startExitAnimation() {
        // Running the animation
        if (app.nextFragment instanceof ProfileFragment) {
            runAnimation(slideOutRight);
        }
        else if (app.nextFragment instanceof HistoryDetailFragment) {
            runAnimation(slideOutLeft);
        }
    }

    @Override
    protected void attachView() {
        super.attachView();
        cardPadding = app.getResources().getDimensionPixelSize(R.dimen.card_padding);

        listView = (ListView) fragmentView.findViewById(R.id.listView);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        noResultsView = fragmentView.findViewById(R.id.noResultsTextView);
        subHeaderView = fragmentView.findViewById(R.id.subHeaderLinearLayout);
        adapter = new OrderGroupAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();
        if (app.isCallCentreMode()) {
            subHeaderView.setVisibility(View.GONE);
        }
        else {
            headerBar.setVisibility(View.VISIBLE);
        }
        app.model.currentProfileFragmentClass = HistoryListFragment.class;

        // A null list means nothing has been loaded yet, so the empty message is hidden instead of
        // being shown as zero orders.
        if (app.model.previousOrders == null) {
            noResultsView.setVisibility(View.GONE);
        }
        else {
            updateNoResultsVisibility();
        }

        if (listState != null) {
            listView.onRestoreInstanceState(listState);
        }
    }

    @Override
    protected void preEnter() {
        super.preEnter();

        // Loading the data if it hasn't already been fetched
        if (app.model.previousOrders == null) {

            if (app.isCallCentreMode()) {
                // Call-centre mode loads synchronously for the selected customer and records which user the
                // cached list belongs to.
                int idUser = app.dataLoader.getUser().getIdUser();
                // This is stored next to the list so the cached orders can be matched to the
                // customer they were loaded for.
                app.model.idUserForPreviousOrders = idUser;
                app.model.previousOrders = OrderGroup.findSummary2(idUser);
                refreshOrderHistory();
            }
            else {
                // When offline, the list stays null, so the next preEnter tries to load it again.
                if (app.isNetworkConnected()) {
                    // The listener passed here only logs the result string; it does not fill
                    // previousOrders.
                    app.backend.fetchPreviousOrders(resultListener);
                }
                else {
                    app.alertPresenter.showOffline();
                }
            }
        }
    }


    private void updateNoResultsVisibility() {
        // The empty message needs both zero orders and a connection. For example, zero orders
        // while offline leaves it hidden, because an empty list may simply not have loaded.
        if (app.model.getNumberOfPreviousOrders() == 0 && app.isNetworkConnected()) {
            noResultsView.setVisibility(View.VISIBLE);
        }
        else {
            noResultsView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        listState = listView.onSaveInstanceState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Phones clear the highlight on return from the detail screen. In call-centre mode the
        // click handler manages it instead.
        if (!app.isCallCentreMode()) {
            clearSelectedView();
        }
    }

    /**
     * getCount uses getNumberOfPreviousOrders while getView indexes previousOrders directly, so
     * both must describe the same list. isEnabled returning false leaves taps to each row's own
     * click listener.
     */
    class OrderGroupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return app.model.getNumberOfPreviousOrders();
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
            final OrderGroup orderGroup = app.model.previousOrders.get(position);
            View view;

            if (convertView != null) {
                view = convertView;
            }
            else {
                view = app.layoutInflater.inflate(R.layout.view_order_group_item_card, null);
            }

            TextView textView = (TextView) view.findViewById(R.id.dateTextView);
            // Only the first ten characters of the formatted timestamp are shown, so formatDate
            // must return at least ten characters.
            textView.setText(DateUtil.formatDate(orderGroup.getTimestamp(), DateUtil.defaultZone).substring(0, 10));
            textView = (TextView) view.findViewById(R.id.totalTextView);
            textView.setText(orderGroup.getFormattedTotal());
            textView = (TextView) view.findViewById(R.id.orderNumberTextView);
            textView.setText(orderGroup.getFormattedOrderNumber());
            textView = (TextView) view.findViewById(R.id.restaurantTextView);
            textView.setText(orderGroup.getOrder().getRestaurantIdentifier().getName());

            final View linearLayout = view.findViewById(R.id.linearLayout);

            int padding = app.getResources().getDimensionPixelSize(R.dimen.restaurant_card_padding);
            // The first card gets top padding and later cards get none, so the space between cards
            // is one padding rather than two.
            if (position == 0) {
                view.setPadding(padding, padding, padding, padding);
            }
            else {
                view.setPadding(padding, 0, padding, padding);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignore if a different view is being animated
                    if (!app.isTransitionInProgress()) {
                        // The selection is recorded before any mode check, so it stays set even if
                        // loading the items fails below.
                        app.model.selectedOrderGroup = orderGroup;

                        // In call-centre mode the previous highlight is cleared straight away; on phones
                        // onResume clears it.
                        if (app.isCallCentreMode()) {
                            clearSelectedView();
                        }

                        selectedView = linearLayout;

                        linearLayout.setBackgroundResource(R.drawable.asset_red_inner_glow);
                        linearLayout.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);

                        // Call-centre mode fills the detail pane synchronously. If loadOrderItems
                        // returns false, the card loses its highlight and the add-order button is
                        // hidden, but app.model.selectedOrderGroup still points to this order.
                        if (app.isCallCentreMode()) {
                            // Show the add order button only if the order's items could be loaded
                            boolean itemsLoaded = app.getHistoryDetailFragment().loadOrderItems(orderGroup);
                            if (itemsLoaded) {
                                app.getOrderHistoryFragment().showAddOrderButton();
                            }
                            else {
                                clearSelectedView();
                                app.getOrderHistoryFragment().hideAddOrderButton();
                            }
                        }
                        else {
                            app.showFragment(HistoryDetailFragment.class);
                        }
                    }
                }
            });

            return view;
        }
    }

    /**
     * Receives the backend reply for fetchPreviousOrders and only writes it to the debug log.
     */
    private ResultListener resultListener = new ResultListener() {
        @Override
        public void onResult(String resultString) {
            Logger.logDebug("resultString: " + resultString);
        }
    };

    /**
     * Restores the plain bordered background, reapplies padding that the background change
     * replaced, and forgets the card. It does nothing when no card is highlighted.
     */
    private void clearSelectedView() {
        if (selectedView != null) {
            selectedView.setBackgroundResource(R.drawable.background_white_with_red_border);
            selectedView.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
            selectedView = null;
        }
    }
}
