/*
 * Base for screens shown with a footer tab bar: the constructor picks the dispatcher or normal
 * layout, and onCached fetches the matching footer fragment. updateBackLabel shows that footer,
 * hiding its view in call-centre mode. Entry and exit slide sideways next to payment and otherwise
 * move the content vertically by its height; finishExit then triggers the new current screen's
 * deferred update.
 */
package za.co.zalrenor.fragment;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.main.BaseFragment;

public class AnimatedFooterFragment extends SizedFragment {

    private Animation slideInLeft;
    private Animation slideOutLeft;
    private Animation fadeIn;

    private BaseFragment footerTabs = null;


    public AnimatedFooterFragment() {
        super();
        if (app.isDispatcherMode())
            layoutResId = R.layout.fragment_low_view_with_dispatcher_footer;
        else
            layoutResId = R.layout.fragment_low_view_with_footer;
    }


    @Override
    public void onCached() {
        // onCached must run before updateBackLabel, which calls footerTabs.show() without a null
        // check.
        if (app.isDispatcherMode())
            footerTabs = app.getFragment(FooterTabFragment.class);
        else
            footerTabs = app.getFragment(FooterTabBarFragment.class);
    }


    @Override
    protected void loadAnimations() {
        slideInLeft = loadAnimationWithListener(R.anim.slide_in_from_left);
        slideOutLeft = loadAnimation(R.anim.slide_out_to_left);
        fadeIn = loadAnimationWithListener(R.anim.fade_in);
    }


    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();
        footerTabs.show();
        // In call-centre mode the footer view is set to GONE right after show(), so it stays
        // hidden and takes no space.
        if (app.isCallCentreMode()) {
            footerTabs.fragmentView.setVisibility(View.GONE);
        } else {
            footerTabs.show();
        }
    }


    @Override
    public void startEnterAnimation() {
        // Entry depends on the previous fragment: splash fades in, payment slides in from the left,
        // anything else rises from the bottom.
        if (app.previousFragment instanceof SplashFragment)
            runAnimation(fadeIn);
        else if (app.previousFragment instanceof PaymentFragment)
            runAnimation(slideInLeft);
        else {
            // Starts one content height below and moves to 0, so with a height of 800 px the view
            // rises from an offset of 800 to its place.
            Animation animation = new TranslateAnimation(0, 0, getContentHeight(), 0);
            animation.setDuration(app.getResources().getInteger(R.integer.long_animation_duration));
            attachAnimationListener(animation);
            runAnimation(animation);
        }
    }


    @Override
    public void startExitAnimation() {
        if (app.currentFragment instanceof PaymentFragment)
            runAnimation(slideOutLeft);
        else {
            // Exit mirrors the rise, from 0 down to the content height, with no listener attached,
            // unlike the entry animation.
            Animation animation = new TranslateAnimation(0, 0, 0, getContentHeight());
            animation.setDuration(app.getResources().getInteger(R.integer.long_animation_duration));
            runAnimation(animation);
        }
    }


    @Override
    protected void finishExit() {
        super.finishExit();
        // The current screen's deferred update runs only after the parent's exit handling has
        // finished.
        app.currentFragment.scheduleDeferredUpdate();
    }

}
