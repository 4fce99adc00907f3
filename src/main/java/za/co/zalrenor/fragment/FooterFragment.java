/*
 * Keyboard-aware screen that takes the shared FooterTabBarFragment view out of its container after
 * the base class moves footer views into the scroll, and re-adds it before they move back; a
 * NavigationState decides exit hiding and animation.
 */
package za.co.zalrenor.fragment;

import za.co.zalrenor.main.KeyboardFragment;
import za.co.zalrenor.navigation.NavigationState;

public class FooterFragment extends KeyboardFragment {

    protected FooterTabBarFragment footer = null;

    private NavigationState policy = new NavigationState();


    @Override
    protected void attachView() {
        super.attachView();
        footer = (FooterTabBarFragment) app.getFragment(FooterTabBarFragment.class);
    }


    @Override
    protected void moveFooterViewsBack() {
        footer.container.addView(footer.fragmentView);
        super.moveFooterViewsBack();
    }


    @Override
    protected void moveFooterViewsIntoScroll() {
        super.moveFooterViewsIntoScroll();
        footer.container.removeView(footer.fragmentView);
    }


    @Override
    protected boolean shouldHideOnExit() {
        return policy.isUnderHome();
    }


    @Override
    protected boolean canAnimate() {
        return policy.isCurrentHome();
    }

}
