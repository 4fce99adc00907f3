/*
 * Keeps a local copy of the categories from app.model.selectedRestaurant's menu and feeds it to
 * CategoryAdapter. displayMenu rebuilds that copy only when the menu, the restaurant or the
 * restaurant's update flag has changed, then restores the menu's saved scroll position. preEnter
 * and updateBackLabel both call it. onMenuFetched calls it when a menu arrives after preEnter
 * found none. selectCategory writes app.model.selectedCategory and, in call-centre mode, forwards
 * it to the MenuItemsListFragment pane that getCategoryFragment caches.
 */
package za.co.zalrenor.fragment;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.main.Logger;
import za.co.zalrenor.model.Category;
import za.co.zalrenor.model.Menu;

/**
 * Lists the selected restaurant's menu categories as cards. Tapping a card selects that category.
 * In call-centre mode the items appear in the MenuItemsListFragment pane beside the list; otherwise
 * MenuItemsContainerFragment is opened.
 */
public class ScreenCallback extends AbstractGatedFragment {
    private CategoryAdapter adapter = null;
    private ListView listView = null;
    /**
     * Local copy of the shown menu's categories; the adapter reads only this list.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    private MenuItemsListFragment categoryFragment = null;
    /**
     * Set in preEnter when no menu was available and cleared by onMenuFetched.
     */
    private boolean waitingForMenu = false;
    /**
     * Card highlighted by the last tap, reset by clearSelectedView.
     */
    private View selectedView = null;
    private int cardPadding = 0;
    /**
     * The menu currently displayed. Together with restaurantId it lets displayMenu skip rebuilding
     * an unchanged list.
     */
    private Menu menu = null;
    private int restaurantId = 0;

    public ScreenCallback() {
        super();

        // Binds to an existing view id instead of inflating a layout, and stays in place when
        // other fragments show.
        viewId = R.id.menuListView;
        bringToFrontOnShow = false;
        showBackLabel = false;
        hideOnExit = false;

        preloadClasses.add(MenuItemsContainerFragment.class);
        preloadClasses.add(RestaurantFragment.class);
    }

    @Override
    protected ViewGroup getParentContainer() {
        // In call-centre mode this list sits inside OrderSummaryFragment's view; otherwise it sits inside
        // MenuCategoriesFragment's view.
        return (ViewGroup) ((app.isCallCentreMode()) ? app.getFragment(OrderSummaryFragment.class).fragmentView :
            app.getFragment(MenuCategoriesFragment.class).fragmentView);
    }

    @Override
    protected void attachView() {
        super.attachView();

        cardPadding = app.getResources().getDimensionPixelSize(R.dimen.plain_card_padding);

        listView = (ListView) fragmentView.findViewById(R.id.menuListView);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        adapter = new CategoryAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();
        // Coming back from the items screen keeps the current list, scroll and selection as they
        // are.
        if (app.previousFragment instanceof MenuItemsContainerFragment) {
            return;
        }

        Menu menu = app.model.selectedRestaurant.getMenu();
        Logger.logDebugWithTag("MenuListFragment", "onShowBeforeAnimation", "menu: " + menu);
        if (menu != null) {
            displayMenu(menu);
        }
        else {
            // With no menu the list, the selection and this.menu are all cleared, so the next menu
            // that arrives is always rebuilt.
            categories.clear();
            adapter.notifyDataSetChanged();
            selectCategory(null);
            this.menu = null;
        }
    }

    @Override
    protected void preEnter() {
        super.preEnter();

        app.backend.logActivity("5");

        // Only an empty category list triggers loading. A filled list is left for updateBackLabel
        // to refresh.
        if (categories.size() == 0) {
            Menu menu = app.model.selectedRestaurant.getMenu();
            if (menu != null) {
                displayMenu(menu);
            }
            else {
                // Getting the menu here.
                waitingForMenu = true;
                if (app.isNetworkConnected()) {
                    if (!app.model.selectedRestaurant.menuHasError) {
                        // Any entry in fetchMenuInProgressList counts as a fetch in progress, not
                        // only this restaurant's. If the restaurant is marked menuHasError,
                        // neither the dialog nor the alert is shown.
                        boolean fetchIsInProgress = app.model.fetchMenuInProgressList.size() > 0;
                        if (fetchIsInProgress) {
                            app.loadingDialog.show();
                        }
                        else {
                            app.alertPresenter.showAlert(app.getString(R.string.menu), "The menu of " + app.model.selectedRestaurant.getName() + " is not available at the moment.");
                        }
                    }
                }
                else {
                    app.alertPresenter.showOffline();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (menu != null) {
            // The scroll position is stored on the Menu object, so each menu restores its own
            // position the next time displayMenu shows it.
            menu.setScrollState(listView.onSaveInstanceState());
        }

        // The highlight is only cleared on phones. In call-centre mode the list stays on screen, so the
        // selected card keeps its highlight.
        if (!app.isCallCentreMode()) {
            clearSelectedView();
        }
    }

    public void onMenuFetched(Menu menu) {
        if (menu != null) {
            displayMenu(menu);
        }
        // The flag is cleared and the dialog hidden even when the menu is null, so a failed fetch
        // never leaves the spinner up.
        waitingForMenu = false;
        app.loadingDialog.hide();
    }

    public boolean isWaitingForMenu() {
        return waitingForMenu;
    }

    private void displayMenu(Menu menu) {
        // Rebuilds when no menu is shown, the menu id differs, the selected restaurant differs, or
        // the restaurant asks for an update. For example, the same menu id for the same restaurant
        // with the flag false leaves the list and its scroll untouched.
        if (this.menu == null || menu.getIdMenu() != this.menu.getIdMenu() ||
                restaurantId != app.model.selectedRestaurant.getIdRestaurant() ||
                app.model.selectedRestaurant.isUpdateMenuFlag()) {
            this.menu = menu;
            // The update flag is consumed here, so one request causes exactly one rebuild.
            app.model.selectedRestaurant.setUpdateMenuFlag(false);
            this.restaurantId = app.model.selectedRestaurant.getIdRestaurant();

            categories.clear();
            // The old selection is dropped before the new categories are added, so no stale
            // category stays selected.
            selectCategory(null);

            for (Category c : menu.getCategories()) {
                categories.add(c);
            }

            adapter.notifyDataSetChanged();

            Parcelable scrollState = menu.getScrollState();
            // A menu seen before returns to its saved scroll position; a new one starts at the
            // top.
            if (scrollState != null) {
                listView.onRestoreInstanceState(scrollState);
            }
            else {
                listView.setSelectionAfterHeaderView();
            }
        }
    }

    private void selectCategory(Category category) {
        // On phones, app.model.selectedCategory is the only effect of this call.
        app.model.selectedCategory = category;
        if (app.isCallCentreMode()) {
            MenuItemsListFragment categoryFragment = getCategoryFragment();
            if (categoryFragment != null) {
                categoryFragment.showCategory(category);
            }
        }
    }

    /**
     * Looks the pane fragment up once and reuses it afterwards; it stays null until the lookup
     * returns a fragment.
     */
    private MenuItemsListFragment getCategoryFragment() {
        if (categoryFragment == null) {
            categoryFragment = (MenuItemsListFragment) app.getFragment(MenuItemsListFragment.class);
        }
        return categoryFragment;
    }

    class CategoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return categories.size();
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
            final Category category = categories.get(position);
            View view;

            if (convertView != null) {
                view = convertView;
            }
            else {
                view = app.layoutInflater.inflate(R.layout.view_category_card, null);
            }

            final TextView textView = (TextView) view.findViewById(R.id.categoryTextView);
            textView.setText(category.getName());
            // The bound TextView is stored on the category object.
            category.view = textView;

            int padding = app.getResources().getDimensionPixelSize(R.dimen.restaurant_card_padding);
            // Only the first card gets top padding, so cards are spaced by a single padding.
            if (position == 0) {
                view.setPadding(padding, padding, padding, padding);
            }
            else {
                view.setPadding(padding, 0, padding, padding);
            }

            // Highlighting...
            if (app.isCallCentreMode()) {
                if (app.model.selectedCategory != null &&
                        app.model.selectedCategory.getIdCategory() == category.getIdCategory()) {
                    textView.setBackgroundResource(R.drawable.asset_red_inner_glow);
                    textView.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
                }
                else {
                    textView.setBackgroundResource(R.drawable.background_white_with_red_border);
                    textView.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
                }
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Ignore if a different view is being animated
                    if (!app.isTransitionInProgress()) {

                        // Records the category first; the phone branch then relies on
                        // app.model.selectedCategory when it opens the items screen.
                        selectCategory(category);

                        // Only when there are two screens, do we do this.
                        if (app.isCallCentreMode()) {
                            clearSelectedView();
                        }
                        selectedView = textView;

                        textView.setBackgroundResource(R.drawable.asset_red_inner_glow);
                        textView.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);

                        if (app.isCallCentreMode()) {
                            MenuItemsListFragment categoryFragment = getCategoryFragment();
                            categoryFragment.showCategory(category);
                        }
                        else {
                            app.showFragment(MenuItemsContainerFragment.class);
                        }
                    }
                }
            });

            return view;
        }
    }

    private void clearSelectedView() {
        if (selectedView != null) {
            // Restores the plain bordered background, reapplies the padding, and forgets the card.
            // It does nothing when no card is highlighted.
            selectedView.setBackgroundResource(R.drawable.background_white_with_red_border);
            selectedView.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
            selectedView = null;
        }
    }
}
