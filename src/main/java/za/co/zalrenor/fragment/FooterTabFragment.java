/*
 * Two-tab footer that switches between the drivers screen (tab 0) and the dispatch screen (tab 1).
 * A touch on a tab highlights it and shows its screen. onScreenChanged moves the highlight when
 * the screen changes another way, such as with back navigation. selectedTabIndex is the one record
 * of which tab is highlighted, and selectTab keeps the backgrounds in step with it.
 */
package za.co.zalrenor.fragment;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.main.BaseFragment;

public class FooterTabFragment extends BaseFragment implements View.OnTouchListener {

    private Class lastFragmentClass = DispatchFragment.class;

    private LinearLayout driversTab = null;
    private LinearLayout ordersTab = null;

    private LinearLayout spareTab = null;

    private ArrayList<LinearLayout> tabs = new ArrayList<LinearLayout>();

    private LinearLayout.LayoutParams tabLayoutParams = null;

    private Drawable selectedBackground = null;
    private Drawable unselectedBackground = null;

    private int selectedTabIndex = 0;

    public FooterTabFragment() {
        super();
        parentClass = AnimatedFooterFragment.class;
        viewId = R.id.footerTabBar;
        bringToFrontOnShow = false;
    }

    @Override
    protected void attachView() {
        super.attachView();
        selectedBackground = app.getResources().getDrawable(R.drawable.tab_bar_button_selected);
        unselectedBackground = app.getResources().getDrawable(R.drawable.tab_bar_button_unselected);
        driversTab = (LinearLayout) fragmentView.findViewById(R.id.driversView);
        ordersTab = (LinearLayout) fragmentView.findViewById(R.id.ordersView);
        // The order of adding sets the tab indexes used in onTouch and onScreenChanged: drivers is
        // 0, orders is 1.
        tabs.add(driversTab);
        tabs.add(ordersTab);
        driversTab.setOnTouchListener(this);
        ordersTab.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the press-down action acts, and nothing happens during a screen transition.
        // Returning true consumes every touch on the tabs, so they take no other click handling.
        if ((!app.isTransitionInProgress()) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
            int index = indexOfTab(v);
            if (index != selectedTabIndex) {
                selectTab(index);
                // Tapping the tab that is already selected does nothing; only a real switch
                // replaces the current screen and drops it from the stack.
                app.removeCurrentFromStack = true;
                if (index == 0) {
                    app.showFragment(DriversFragment.class);
                } else if (index == 1) {
                    app.showFragment(DispatchFragment.class);
                }
            }
        }
        return true;
    }

    public void onScreenChanged(BaseFragment fragment) {
        if (isOrdersScreen(fragment)) {
            // Stores the class of the app's current fragment, which is not necessarily the
            // fragment passed in.
            lastFragmentClass = app.currentFragment.getClass();
            switchTo(1);
        } else if (fragment instanceof DriversFragment) {
            switchTo(0);
        }
    }

    private void switchTo(int index) {
        if (index != selectedTabIndex) {
            selectTab(index);
        }
    }

    private void selectTab(int index) {
        try {
            // Failures while setting backgrounds are printed and ignored, and selectedTabIndex is
            // still updated.
            tabs.get(selectedTabIndex).setBackgroundDrawable(unselectedBackground);
            tabs.get(index).setBackgroundDrawable(selectedBackground);
        } catch (Exception e) {
            e.printStackTrace();
        }
        selectedTabIndex = index;
    }

    private boolean isOrdersScreen(BaseFragment fragment) {
        return (fragment instanceof DispatchFragment);
    }

    private int indexOfTab(View v) {
        // A view that is not one of the tabs maps to index 0, the drivers tab.
        int index = 0;
        for (int i = 0; i < tabs.size(); i++) {
            if (v == tabs.get(i)) {
                index = i;
                break;
            }
        }
        return index;
    }

}
