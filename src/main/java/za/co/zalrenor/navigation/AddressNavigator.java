/*
 * Sets the footer button's label and target from the current screen and reports whether the
 * current or next screen sits under the transition background. openCurrentScreen acts only when
 * the current screen's parent is the low view. The label is then the selected restaurant's name
 * for restaurant and menu screens, and the screen's own title otherwise. The footer fragment is
 * looked up from the app once and cached.
 */
package za.co.zalrenor.navigation;

import za.co.zalrenor.fragment.MenuCategoriesFragment;
import za.co.zalrenor.fragment.MenuItemFragment;
import za.co.zalrenor.fragment.MenuItemsContainerFragment;
import za.co.zalrenor.fragment.RestaurantFragment;
import za.co.zalrenor.fragment.FooterButtonFragment;
import za.co.zalrenor.fragment.TransitionBackgroundFragment;
import za.co.zalrenor.fragment.LowViewFragment;
import za.co.zalrenor.main.App;
import za.co.zalrenor.main.BaseFragment;

public class AddressNavigator {


    /***********************************************************/
    /**                 Private Fields                        **/
    /***********************************************************/

    private BaseFragment owner = null;
    /**
     * Filled by getNavigator on first use.
     */
    private FooterButtonFragment navigator = null;
    /**
     * The app singleton, read when the navigator is constructed.
     */
    private App app = App.getInstance();


    /***********************************************************/
    /**                   Construction                        **/
    /***********************************************************/

    public AddressNavigator(BaseFragment owner) {
        this.owner = owner;
    }


    /***********************************************************/
    /**                   Public Methods                      **/
    /***********************************************************/

    public boolean isUnderMap() {
        // app.nextFragment must be non-null here, as must app.currentFragment in isCurrentMap.
        return app.nextFragment.parentFragment instanceof TransitionBackgroundFragment;
    }

    public boolean isCurrentMap() {
        return app.currentFragment.parentFragment instanceof TransitionBackgroundFragment;
    }

    public void openCurrentScreen() {
        // A null current screen, or one whose parent is not the low view, leaves the footer
        // unchanged.
        if ((app.currentFragment != null) &&
                (app.currentFragment.parentFragment instanceof LowViewFragment)) {

            if (app.currentFragment.parentFragment instanceof LowViewFragment) {
                getNavigator().setLabelAndTarget(getScreenTitle(),
                        app.currentFragment.getClass());
            }
        }
    }


    /***********************************************************/
    /**                    Private Methods                    **/
    /***********************************************************/

    private FooterButtonFragment getNavigator() {
        if (navigator == null) {
            navigator = (FooterButtonFragment)app.getFragment(FooterButtonFragment.class);
        }
        return navigator;
    }

    private String getScreenTitle() {
        String result;
        // Restaurant and menu screens are labelled with the selected restaurant's name, so
        // model.selectedRestaurant must be set while they are current. Every other screen uses
        // its own title.
        if (isRestaurantScreen(app.currentFragment)) {
            result = app.model.selectedRestaurant.getName();
        } else {
            result = app.currentFragment.getTitle();
        }
        return result;
    }

    private boolean isRestaurantScreen(BaseFragment fragment) {
        return (app.currentFragment instanceof RestaurantFragment) ||
                (app.currentFragment instanceof RestaurantFragment) ||
                (app.currentFragment instanceof MenuCategoriesFragment) ||
                (app.currentFragment instanceof MenuItemsContainerFragment) ||
                (app.currentFragment instanceof MenuItemFragment);
    }
}
