/*
 * Base fragment whose hide and animate decisions come from its own NavigationState, created with
 * the instance: it hides on exit when under home and animates when home is current.
 */
package za.co.zalrenor.fragment;

import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.navigation.NavigationState;

public abstract class AbstractGatedFragment extends BaseFragment {

  // fields.
  private NavigationState navigationState = new NavigationState();


  @Override
  protected boolean shouldHideOnExit() {
    return navigationState.isUnderHome();
  }


  @Override
  protected boolean canAnimate() {
    return navigationState.isCurrentHome();
  }
}
