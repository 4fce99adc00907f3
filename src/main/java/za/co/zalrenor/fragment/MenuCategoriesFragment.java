/*
 * Menu-categories screen for the selected restaurant, placed under LowViewFragment. The
 * constructor sets its parent, layout, one child and two preloaded screens. The enter and exit
 * hooks pick a slide or a fade by checking the app's previous or last-shown fragment, so the
 * direction follows the neighbouring screen. Each refresh of the back label puts the selected
 * restaurant's name in the header, and entering logs an activity code.
 */
package za.co.zalrenor.fragment;

import android.view.animation.Animation;

import com.appetite.conclude.co.za.R;

public class MenuCategoriesFragment extends AbstractGatedFragment {

    private Animation slideInLeftAnimation;
    private Animation slideInRightAnimation;
    private Animation slideOutLeftAnimation;
    private Animation slideOutRightAnimation;
    private Animation fadeOutAnimation;
    private Animation fadeInAnimation;

    public MenuCategoriesFragment() {
        this.parentClass = LowViewFragment.class;
        this.layoutResId = R.layout.fragment_menu_categories;
        this.showBackLabel = false;
        this.childClasses.add(ScreenCallback.class);
        this.preloadClasses.add(MenuItemsContainerFragment.class);
        this.preloadClasses.add(RestaurantFragment.class);
    }

    /**
     * Only the three enter animations are loaded with a listener; the exit ones use the plain
     * loader.
     */
    @Override
    protected void loadAnimations() {
        this.slideInLeftAnimation = this.loadAnimationWithListener(R.anim.slide_in_from_left);
        this.slideInRightAnimation = this.loadAnimationWithListener(R.anim.slide_in_from_right);
        this.slideOutLeftAnimation = this.loadAnimation(R.anim.slide_out_to_left);
        this.slideOutRightAnimation = this.loadAnimation(R.anim.slide_out_to_right);
        this.fadeInAnimation = this.loadAnimationWithListener(R.anim.fade_in);
        this.fadeOutAnimation = this.loadAnimation(R.anim.fade_out);
    }

    @Override
    public void initialize(boolean canResume) {
        super.initialize(canResume);
    }

    /**
     * The previous fragment picks the animation. Coming from RestaurantFragment slides in from the
     * right, and from MenuItemsContainerFragment from the left. Any other screen under
     * LowViewFragment fades in, and anything else runs no animation. The two class checks come
     * first, so those screens slide even when their parent is LowViewFragment too.
     */
    @Override
    public void startEnterAnimation() {
        if (this.app.previousFragment instanceof RestaurantFragment) {
            this.runAnimation(this.slideInRightAnimation);
        } else if (this.app.previousFragment instanceof MenuItemsContainerFragment) {
            this.runAnimation(this.slideInLeftAnimation);
        } else if (this.app.previousFragment.parentFragment instanceof LowViewFragment) {
            this.runAnimation(this.fadeInAnimation);
        }
    }

    /**
     * Mirrors the enter logic, checked against the fragment being shown next.
     */
    @Override
    public void startExitAnimation() {
        if (this.app.lastShownFragment instanceof RestaurantFragment) {
            this.runAnimation(this.slideOutRightAnimation);
        } else if (this.app.lastShownFragment instanceof MenuItemsContainerFragment) {
            this.runAnimation(this.slideOutLeftAnimation);
        } else if (this.app.lastShownFragment.parentFragment instanceof LowViewFragment) {
            this.runAnimation(this.fadeOutAnimation);
        }
    }

    /**
     * The header is read from the model on every refresh, so selectedRestaurant must be set before
     * this screen appears.
     */
    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();
        this.headerBar.setHeaderLabel(this.app.model.selectedRestaurant.getName());
    }

    @Override
    protected void preEnter() {
        super.preEnter();
        this.app.backend.logActivity("5");
    }

    @Override
    public String getTitle() {
        return this.app.getResources().getString(R.string.menu);
    }
}
