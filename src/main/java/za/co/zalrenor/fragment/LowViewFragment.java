/*
 * View fragment hosted by AnimatedFooterFragment that stays visible through most transitions: hide
 * takes effect only when the last shown fragment is PaymentFragment, SplashFragment, or a child of
 * TransitionBackgroundFragment.
 */
package za.co.zalrenor.fragment;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.main.BaseFragment;

public class LowViewFragment extends BaseFragment {

  public LowViewFragment() {
    super();
    parentClass = AnimatedFooterFragment.class;
    viewId = R.id.lowView;
    bringToFrontOnShow = false;
    hideOnExit = false;
  }


  @Override
  public void hide() {
    if(app.lastShownFragment instanceof PaymentFragment || app.lastShownFragment instanceof SplashFragment || app.lastShownFragment.parentFragment instanceof TransitionBackgroundFragment) {
      super.hide();
    }
  }
}
