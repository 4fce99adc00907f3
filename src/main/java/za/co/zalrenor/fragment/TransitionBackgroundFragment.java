/*
 * Background fragment bound to the highView id under HighViewFragment. It exposes the root's
 * animation views as public fields and resists hiding: the first hide request is skipped, and
 * later ones apply only when SplashFragment or a child of LowViewFragment was last shown. It never
 * allows back navigation.
 */
package za.co.zalrenor.fragment;

import android.view.View;
import android.view.ViewGroup;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.main.BaseFragment;

public class TransitionBackgroundFragment extends BaseFragment {

  // instance fields.
  public View animationBackgroundView, firstAnimationView, secondAnimationView;
  public boolean firstEntry = true;


  // constructor.
  public TransitionBackgroundFragment() {
    super();
    parentClass = HighViewFragment.class;
    viewId = R.id.highView;
    bringToFrontOnShow = false;
    hideOnExit = false;
    hasHeaderBar = false;
  }


  @Override
  protected void attachView() {
    super.attachView();
    // The animation views are looked up in the parent of fragmentView, not inside fragmentView
    // itself.
    ViewGroup rootView = (ViewGroup)fragmentView.getParent();
    animationBackgroundView = rootView.findViewById(R.id.animationBackgroundView);
    firstAnimationView = rootView.findViewById(R.id.firstAnimationView);
    secondAnimationView = rootView.findViewById(R.id.secondAnimationView);
    ((ViewGroup)fragmentView).requestTransparentRegion(fragmentView);
  }


  @Override
  public void hide() {
    // the first hide request is skipped.
    if(firstEntry) {
      // firstEntry is public and starts true; only the first call is consumed here.
      firstEntry = false;
    }
    else if(app.lastShownFragment instanceof SplashFragment || app.lastShownFragment.parentFragment instanceof LowViewFragment) {
      super.hide();
    }
  }


  // hides the background; clearing firstEntry first means this hide is not skipped.
  public void resetNavigation() {
    // Hiding still requires the last-shown condition in hide; if that fails, only firstEntry
    // changes.
    firstEntry = false;
    hide();
  }


  @Override
  public boolean allowsBack() {
    return false;
  }
}
