package za.co.zalrenor.uitask;

import za.co.zalrenor.fragment.TermsAndConditionsFragment;
import za.co.zalrenor.main.App;
import za.co.zalrenor.main.BaseFragment;

/**
 * Queues UI tasks on the app. Each view task is created once with the first view passed and reused
 * afterwards.
 */
public class UiTaskLauncher {

    // Tasks
    private HomeViewTask menuTask = null;
    private CartViewTask cartTask = null;
    private MenuViewTask menuViewTask = null;

    // Helpers
    private App app = App.getInstance();

    public void attachFragment(Class fragmentClass) {
        app.postUiTask(new AttachFragmentTask(fragmentClass));
    }

    public void refreshFragment(Class fragmentClass) {
        app.postUiTask(new RefreshFragmentTask(fragmentClass));
    }

    public void postFragment(BaseFragment fragment) {
        // Priority 1, the same value postView and postMenuTaskView pass by default.
        app.postUiTaskWithPriority(new FragmentRenderTask(fragment), 1);
    }

    public void postView(TermsAndConditionsFragment view) {
        postViewDelayed(view, 1);
    }

    /**
     * execDelay goes through as the second argument of postUiTaskWithPriority, the slot
     * postFragment fills with 1.
     */
    public void postViewDelayed(TermsAndConditionsFragment view, int execDelay) {
        if (menuTask == null) {
            menuTask = new HomeViewTask(view);
        }
        app.postUiTaskWithPriority(menuTask, execDelay);
    }

    public void postTaskView(TermsAndConditionsFragment view) {
        if (cartTask == null) {
            cartTask = new CartViewTask(view);
        }
        app.postUiTaskWithPriority(cartTask, 1);
    }

    public void postMenuTaskView(TermsAndConditionsFragment view) {
        postTaskViewDelayed(view, 1);
    }

    public void postTaskViewDelayed(TermsAndConditionsFragment view, int execDelay) {
        if (menuViewTask == null) {
            menuViewTask = new MenuViewTask(view);
        }
        app.postUiTaskWithPriority(menuViewTask, execDelay);
    }

}
