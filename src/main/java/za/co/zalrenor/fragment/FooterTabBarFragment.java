/*
 * Runs a three-tab footer bar for search, order and share. Touching a tab highlights it and asks
 * app to show the screen that tab remembers. selectTabForPage keeps the highlight and the
 * remembered screens in step with the screen being shown. The bar also restyles the tabs and the
 * cart badge when the orientation changes, and updateBadge shows the cart item count. attachView
 * must run first, because it finds the views and fills tabViews, whose indexes 0, 1 and 2 the
 * touch and select logic depend on.
 */
package za.co.zalrenor.fragment;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.math.BigDecimal;
import java.util.ArrayList;

import za.co.zalrenor.main.BaseActivity;
import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.model.MenuItem;

public class FooterTabBarFragment extends BaseFragment implements View.OnTouchListener, BaseActivity.OnOrientationChangeListener {

  // instance fields.
  private Class searchTarget = RestaurantsFragment.class, orderTarget = CartFragment.class;
  private LinearLayout searchView = null, orderView = null, shareView = null;
  private View searchSeparatorView = null, orderSeparatorView = null, shareSeparatorView = null;
  /**
   * attachView fixes the order as index 0 search, 1 order, 2 share; selectedIndex, indexOfTab and
   * the branches in onTouch all rely on these positions.
   */
  private ArrayList<LinearLayout> tabViews = new ArrayList<LinearLayout>();
  /**
   * These are pixel sizes read in attachView; the layout param getters below copy them only when
   * they first build their params.
   */
  private int landscapeFooterHeight = 0, portraitFooterHeight = 0, portraitBadgeBottomMargin = 0, portraitBadgeLeftMargin = 0,  landscapeBadgeBottomMargin = 0,  landscapeBadgeRightMargin = 0;
  /**
   * Each param set is built on first use by its getter and then reused for every later orientation
   * change.
   */
  private LinearLayout.LayoutParams landscapeFooterParams = null, portraitFooterParams = null, landscapeBadgeParams = null, portraitBadgeParams = null;
  private Drawable selectedTabBackground = null, unselectedTabBackground = null;
  private TextView badgeTextView = null;
  /**
   * It starts at 0, so the search tab counts as selected until highlightTab moves it; a first
   * touch on the search tab therefore shows nothing new.
   */
  private int selectedIndex = 0;


  // constructor.
  public FooterTabBarFragment() {
    super();
    parentClass = AnimatedFooterFragment.class;
    viewId = R.id.footerTabBar;
    bringToFrontOnShow = false;
  }


  @Override
  protected void attachView() {
    super.attachView();
    selectedTabBackground = app.getResources().getDrawable(R.drawable.tab_bar_button_selected);
    unselectedTabBackground = app.getResources().getDrawable(R.drawable.tab_bar_button_unselected);

    landscapeFooterHeight = app.getResources().getDimensionPixelSize(R.dimen.footer_tab_bar_landscape_height);
    portraitFooterHeight = app.getResources().getDimensionPixelSize(R.dimen.footer_tab_bar_portrait_height);

    portraitBadgeBottomMargin = app.getResources().getDimensionPixelSize(R.dimen.badge_portrait_margin_bottom);
    portraitBadgeLeftMargin = app.getResources().getDimensionPixelSize(R.dimen.badge_portrait_margin_left);
    landscapeBadgeBottomMargin = app.getResources().getDimensionPixelSize(R.dimen.badge_landscape_margin_bottom);
    landscapeBadgeRightMargin = app.getResources().getDimensionPixelSize(R.dimen.badge_landscape_margin_right);

    searchView = (LinearLayout)fragmentView.findViewById(R.id.searchView);
    orderView = (LinearLayout)fragmentView.findViewById(R.id.orderView);
    shareView = (LinearLayout)fragmentView.findViewById(R.id.shareView);

    searchSeparatorView = fragmentView.findViewById(R.id.searchSeparatorView);
    orderSeparatorView = fragmentView.findViewById(R.id.orderSeparatorView);
    shareSeparatorView = fragmentView.findViewById(R.id.shareSeparatorView);

    badgeTextView = (TextView)fragmentView.findViewById(R.id.badgeTextView);
    // The add order sets the tab indexes, so it must match the i == 0/1/2 checks in onTouch and
    // the selectTab calls in selectTabForPage.
    tabViews.add(searchView);
    tabViews.add(orderView);
    tabViews.add(shareView);

    searchView.setOnTouchListener(this);
    orderView.setOnTouchListener(this);
    shareView.setOnTouchListener(this);
  }


  /**
   * Only ACTION_DOWN is acted on. Every event returns true, so the tabs consume all touches,
   * including those ignored while a transition runs.
   */
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    
    // ignore touch if transition is in progress.
    if(app.isTransitionInProgress()) return true;

    // handle touch down.
    if(event.getAction() == MotionEvent.ACTION_DOWN) {
      // indexOfTab falls back to 0 for a view that is not a tab.
      int i = indexOfTab(view);

      // check if new tab has been selected.
      if(i != selectedIndex) {
        highlightTab(i);

        // show the appropriate screen on the stack.
        app.removeCurrentFromStack = true;

        if(i == 0) {
          app.showFragment(searchTarget);
        }
        else if(i == 1) {
          // For the deeper order screens, checkout and cart item, CartFragment is handed to
          // pushPendingClass before the target is shown. When the target is CartFragment itself,
          // nothing is pushed.
          if(orderTarget == CheckoutFragment.class || orderTarget == CartItemFragment.class) app.pushPendingClass(CartFragment.class);
          app.showFragment(orderTarget);
        }
        else if(i == 2) {
          app.showFragment(ShareFragment.class);
        }
      }
    }
    return true;
  }


  /**
   * orderTarget and searchTarget hold the screen each tab opens. They start as CartFragment and
   * RestaurantsFragment, selectTabForPage updates them from app.currentFragment, and
   * resetOrderTarget and resetSearchTarget put them back to those defaults.
   */
  public void setOrderTarget(Class orderTarget) {
    this.orderTarget = orderTarget;
  }


  // select the tab for the given screen.
  public void selectTabForPage(BaseFragment fragment) {
    // Share is checked first, then order, then search. The remembered target is the class of
    // app.currentFragment, not of the argument. A fragment outside all three groups leaves both
    // the highlight and the targets unchanged.
    if(fragment instanceof ShareFragment) {
      selectTab(2);
    }
    else if(isOrderPage(fragment)) {
      orderTarget = app.currentFragment.getClass();
      selectTab(1);
    }
    else if(isSearchPage(fragment)) {
      searchTarget = app.currentFragment.getClass();
      selectTab(0);
    }
  }

  // select the tab with the given index.
  private void selectTab(int index) {
    // The highlight is only redrawn when the index actually changes.
    if(index != selectedIndex) highlightTab(index);
  }


  // highlight the tab with the given index.
  private void highlightTab(int index) {
    // The old tab is unselected before the new one is selected, so passing the current index still
    // leaves that tab with the selected background.
    tabViews.get(selectedIndex).setBackgroundDrawable(unselectedTabBackground);
    tabViews.get(index).setBackgroundDrawable(selectedTabBackground);
    selectedIndex = index;
  }


  // see if the given screen falls under the search tab.
  private boolean isSearchPage(BaseFragment fragment) {
    // These five screens count as part of the search flow; any of them becomes the search tab's
    // target in selectTabForPage.
    return fragment instanceof RestaurantsFragment
      || fragment instanceof RestaurantFragment
      || fragment instanceof MenuCategoriesFragment
      || fragment instanceof MenuItemsContainerFragment
      || fragment instanceof MenuItemFragment;
  }


  // see if the given screen falls under the order tab.
  private boolean isOrderPage(BaseFragment fragment) {
    return fragment instanceof CartFragment || fragment instanceof CheckoutFragment || fragment instanceof CartItemFragment;
  }


  // reset the search tab to the restaurants screen.
  public void resetSearchTarget() {
    searchTarget = RestaurantsFragment.class;
  }


  public void setSearchTarget(Class target) {
    this.searchTarget = target;
  }


  public void resetOrderTarget() {
    orderTarget = CartFragment.class;
  }


  @Override
  public void show() {
    // The orientation listener is added only while active is false, so it is not added again on a
    // show while active; hide removes it unconditionally.
    if(!active) app.addOrientationListener(this);
    super.show();
  }


  @Override
  public void hide() {
    app.removeOrientationListener(this);
    super.hide();
  }


  // update tabs to match the device orientation.
  @Override
  public void onOrientationChanged(boolean isLandscape) {
    // Landscape uses the landscape footer height, lays each tab's content out horizontally and
    // shows the separators. Portrait stacks the content vertically and hides the separators. The
    // badge is moved only while it is visible, so a badge that appears later keeps its old params
    // until the next orientation change.
    if(isLandscape) {
      if(badgeTextView.getVisibility() == View.VISIBLE) badgeTextView.setLayoutParams(getLandscapeBadgeParams());
      fragmentView.setLayoutParams(getLandscapeFooterParams());
      setTabOrientation(LinearLayout.HORIZONTAL);
      searchSeparatorView.setVisibility(View.VISIBLE);
      orderSeparatorView.setVisibility(View.VISIBLE);
      shareSeparatorView.setVisibility(View.VISIBLE);
    }
    else {
      if(badgeTextView.getVisibility() == View.VISIBLE) badgeTextView.setLayoutParams(getPortraitBadgeParams());
      fragmentView.setLayoutParams(getPortraitFooterParams());
      setTabOrientation(LinearLayout.VERTICAL);
      searchSeparatorView.setVisibility(View.GONE);
      orderSeparatorView.setVisibility(View.GONE);
      shareSeparatorView.setVisibility(View.GONE);
    }
  }


  // update the item count and order total on the badge.
  public void updateBadge() {
    // Quantities and subtotals are summed over app.model.cart. For example, items with quantities
    // 2 and 1 give badge text "3". An empty cart hides the badge but still sets its text to "0".
    // The BigDecimal total goes to discountCalculator.applyDiscount, and every update resets the
    // order tab's target to CartFragment.
    int itemCount = 0;
    BigDecimal total = new BigDecimal(0);

    for(MenuItem item : app.model.cart) {
      itemCount += item.getQuantity();
      total = total.add(item.getSubTotal());
    }
    badgeTextView.setVisibility(itemCount == 0 ? View.GONE : View.VISIBLE);
    badgeTextView.setText(String.valueOf(itemCount));
    app.discountCalculator.applyDiscount(total);

    resetOrderTarget();
  }


  // toggle between horizontal and vertical orientation.
  private void setTabOrientation(int orientation) {
    for(LinearLayout view : tabViews) view.setOrientation(orientation);
  }


  // find the index of the given tab view, defaulting to the first tab.
  private int indexOfTab(View view) {
    // Views are compared by identity, not by equals.
    int index = 0;
    for(int i = 0; i < tabViews.size(); i++) {
      if(view == tabViews.get(i)) {
        index = i;
        break;
      }
    }
    return index;
  }


  // get or create the footer params for landscape orientation.
  private LinearLayout.LayoutParams getLandscapeFooterParams() {
    // The height field is read when the params are first built, so they hold the value attachView
    // loaded only if first requested after attachView.
    if(landscapeFooterParams == null) landscapeFooterParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, landscapeFooterHeight);
    return landscapeFooterParams;
  }


  // get or create the footer params for portrait orientation.
  private LinearLayout.LayoutParams getPortraitFooterParams() {
    if(portraitFooterParams == null) portraitFooterParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, portraitFooterHeight);
    return portraitFooterParams;
  }


  // get or create the badge params for landscape orientation.
  private LinearLayout.LayoutParams getLandscapeBadgeParams() {
    if(landscapeBadgeParams == null) {
      landscapeBadgeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      // setMargins takes left, top, right, bottom, so the landscape badge gets only right and
      // bottom margins.
      landscapeBadgeParams.setMargins(0, 0, landscapeBadgeRightMargin, landscapeBadgeBottomMargin);
    }
    return landscapeBadgeParams;
  }


  // get or create the badge params for portrait orientation.
  private LinearLayout.LayoutParams getPortraitBadgeParams() {
    if(portraitBadgeParams == null) {
      portraitBadgeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      // The portrait badge gets only left and bottom margins, mirroring the landscape side.
      portraitBadgeParams.setMargins(portraitBadgeLeftMargin, 0, 0, portraitBadgeBottomMargin);
    }
    return portraitBadgeParams;
  }
}
