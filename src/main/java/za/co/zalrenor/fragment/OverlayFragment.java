package za.co.zalrenor.fragment;

import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.main.KeyboardFragment;
import za.co.zalrenor.navigation.AddressNavigator;

public class OverlayFragment extends KeyboardFragment {

  // fields.
  private BaseFragment hostFragment = null;
  private AddressNavigator transitionHelper = null;


  @Override
  protected void attachView() {
    super.attachView();
    hostFragment = app.getFragment(FooterButtonFragment.class);
    transitionHelper = new AddressNavigator(this);
  }


  @Override
  protected void moveFooterViewsBack() {
    try {
      scrollContent.removeView(hostFragment.fragmentView);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    hostFragment.container.addView(hostFragment.fragmentView);
    super.moveFooterViewsBack();
  }


  @Override
  protected void moveFooterViewsIntoScroll() {
    super.moveFooterViewsIntoScroll();
    hostFragment.container.removeView(hostFragment.fragmentView);
    try {
      scrollContent.addView(hostFragment.fragmentView);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }


  @Override
  protected boolean shouldHideOnExit() {
    return transitionHelper.isUnderMap();
  }


  @Override
  protected boolean canAnimate() {
    return transitionHelper.isCurrentMap();
  }


  @Override
  protected void updateBackLabel() {
    super.updateBackLabel();
    transitionHelper.openCurrentScreen();
  }
}
