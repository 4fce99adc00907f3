/*
 * Container screen with the high-view-with-footer layout and no header bar, which picks its enter
 * and exit animation from the previously shown fragment. When cached it looks up
 * FooterButtonFragment and then shows it on each back-label update. After it exits, it resets
 * WelcomeFragment's background and asks the current fragment for a deferred update.
 */
package za.co.zalrenor.fragment;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.main.BaseFragment;

public class HighViewFragment extends SizedFragment {

  // instance fields.
  private BaseFragment highViewHost = null;
  private Animation fadeInAnimation = null, fadeOutAnimation = null;


  // constructor.
  public HighViewFragment() {
    super();
    layoutResId = R.layout.fragment_high_view_with_footer;
    hasHeaderBar = false;
  }


  @Override
  protected void loadAnimations() {
    fadeInAnimation = loadAnimationWithListener(R.anim.fade_in);
  }


  @Override
  public void onCached() {
    // highViewHost starts null and is set only here, so onCached must run before updateBackLabel.
    highViewHost = app.getOrCreateFragment(FooterButtonFragment.class);
  }


  @Override
  protected void updateBackLabel() {
    super.updateBackLabel();
    highViewHost.show();
  }


  @Override
  public void startEnterAnimation() {

    // fade in after the splash screen, otherwise slide down.
    if(app.previousFragment instanceof SplashFragment) {
      runAnimation(fadeInAnimation);
    }
    else if(app.previousFragment.parentFragment instanceof LowViewFragment) {
      TranslateAnimation animation = new TranslateAnimation(0, 0, getContentHeight() * -1, 0);
      animation.setDuration(app.getResources().getInteger(R.integer.long_animation_duration));
      attachAnimationListener(animation);
      runAnimation(animation);
    }
  }


  @Override
  public void startExitAnimation() {
    // It slides up by one content height unless the previous fragment is
    // TransitionBackgroundFragment. Unlike the enter slide, no listener is attached to this
    // animation.
    if(!(app.previousFragment instanceof TransitionBackgroundFragment)) {
      TranslateAnimation animation = new TranslateAnimation(0, 0, 0, getContentHeight() * -1);
      animation.setDuration(app.getResources().getInteger(R.integer.long_animation_duration));
      runAnimation(animation);
    }
  }


  @Override
  protected void finishExit() {
    super.finishExit();
    app.getFragment(WelcomeFragment.class).fragmentView.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.background_repeat));
    app.currentFragment.scheduleDeferredUpdate();
  }
}
