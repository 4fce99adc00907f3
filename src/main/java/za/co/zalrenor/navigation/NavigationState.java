/*
 * Reports whether the next or current screen sits under the low view, reading the app singleton's
 * fragment fields; the fragment read must be non-null when called.
 */
package za.co.zalrenor.navigation;

import za.co.zalrenor.fragment.LowViewFragment;
import za.co.zalrenor.main.App;

public class NavigationState {


    /***********************************************************/
    /**                 Private Fields                        **/
    /***********************************************************/

    private App app = App.getInstance();


    /***********************************************************/
    /**                   Public Methods                      **/
    /***********************************************************/

    public boolean isUnderHome() {
        return app.nextFragment.parentFragment instanceof LowViewFragment;
    }

    public boolean isCurrentHome() {
        return app.currentFragment.parentFragment instanceof LowViewFragment;
    }


}
