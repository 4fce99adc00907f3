/*
 * Base for keyboard-aware overlay screens. It moves FooterButtonFragment's view between that
 * fragment's own container and this screen's scrollContent. Like AbstractAnimatedFragment, it
 * delegates hide-on-exit, animation and screen-opening decisions to an AddressNavigator built in
 * attachView, so attachView must run before those overrides.
 */
package za.co.zalrenor.fragment;

import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.main.KeyboardFragment;
import za.co.zalrenor.navigation.AddressNavigator;

public class OverlayFragment extends KeyboardFragment {

  // fields.
  private BaseFragment footerButtonFragment = null;
  private AddressNavigator transitionHelper = null;


  @Override
  protected void attachView() {
    super.attachView();
    footerButtonFragment = app.getFragment(FooterButtonFragment.class);
    transitionHelper = new AddressNavigator(this);
  }


  @Override
  protected void moveFooterViewsBack() {
    try {
      // Removal from scrollContent is attempted first and any exception is only printed, so
      // re-adding the view to the footer's own container still runs.
      scrollContent.removeView(footerButtonFragment.fragmentView);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    footerButtonFragment.container.addView(footerButtonFragment.fragmentView);
    super.moveFooterViewsBack();
  }


  @Override
  protected void moveFooterViewsIntoScroll() {
    super.moveFooterViewsIntoScroll();
    // The view is taken out of its container before being added to scrollContent, because an
    // Android view can have only one parent.
    footerButtonFragment.container.removeView(footerButtonFragment.fragmentView);
    try {
      scrollContent.addView(footerButtonFragment.fragmentView);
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
