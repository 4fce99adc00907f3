/*
 * Base fragment that hands its hide-on-exit and animation decisions to an AddressNavigator and
 * opens the current screen through it after each back-label update. The helper starts null and is
 * built in attachView, so all three overrides rely on attachView having run first.
 */
package za.co.zalrenor.fragment;

import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.navigation.AddressNavigator;

public abstract class AbstractAnimatedFragment extends BaseFragment {

  // fields.
  private AddressNavigator transitionHelper = null;


  @Override
  protected boolean shouldHideOnExit() {
    return transitionHelper.isUnderMap();
  }


  @Override
  protected boolean canAnimate() {
    return transitionHelper.isCurrentMap();
  }


  @Override
  protected void attachView() {
    super.attachView();
    transitionHelper = new AddressNavigator(this);
  }


  @Override
  protected void updateBackLabel() {
    super.updateBackLabel();
    transitionHelper.openCurrentScreen();
  }
}
