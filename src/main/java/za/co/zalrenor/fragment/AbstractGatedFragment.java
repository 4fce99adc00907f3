package za.co.zalrenor.fragment;

import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.navigation.NavigationState;

public abstract class AbstractGatedFragment extends BaseFragment {

  // fields.
  private NavigationState loginGate = new NavigationState();


  @Override
  protected boolean shouldHideOnExit() {
    return loginGate.isUnderHome();
  }


  @Override
  protected boolean canAnimate() {
    return loginGate.isCurrentHome();
  }
}
