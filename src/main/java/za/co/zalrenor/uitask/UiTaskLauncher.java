/*
 * Posts UI tasks to the app's task queue. Attach and refresh requests get a new task on each call,
 * while the three terms-view tasks are each created on their first call and reused, so later calls
 * post the same task object again.
 */
package za.co.zalrenor.uitask;

import za.co.zalrenor.fragment.TermsAndConditionsFragment;
import za.co.zalrenor.main.App;
import za.co.zalrenor.main.BaseFragment;

public class UiTaskLauncher {

    // Tasks
    private HomeViewTask homeViewTask = null;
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
        // Fragment render tasks are posted with priority 1.
        app.postUiTaskWithPriority(new FragmentRenderTask(fragment), 1);
    }

    public void postView(TermsAndConditionsFragment view) {
        postViewWithPriority(view, 1);
    }

    /**
     * priority goes through as the second argument of postUiTaskWithPriority, the slot
     * postFragment fills with 1.
     */
    public void postViewWithPriority(TermsAndConditionsFragment view, int priority) {
        // The task is built from the view given on the first call; later calls repost it with that
        // first view and ignore the view passed in.
        if (homeViewTask == null) {
            homeViewTask = new HomeViewTask(view);
        }
        app.postUiTaskWithPriority(homeViewTask, priority);
    }

    /**
     * Posts the task that calls showRemainingTerms, always with priority 1; as above, only the
     * first view passed is kept.
     */
    public void postTaskView(TermsAndConditionsFragment view) {
        if (cartTask == null) {
            cartTask = new CartViewTask(view);
        }
        app.postUiTaskWithPriority(cartTask, 1);
    }

    /**
     * Posts the task that calls showAllTerms, with priority 1.
     */
    public void postMenuTaskView(TermsAndConditionsFragment view) {
        postTaskViewWithPriority(view, 1);
    }

    public void postTaskViewWithPriority(TermsAndConditionsFragment view, int priority) {
        // Only the first view passed here or to postMenuTaskView is kept, because later calls
        // reuse the same task.
        if (menuViewTask == null) {
            menuViewTask = new MenuViewTask(view);
        }
        app.postUiTaskWithPriority(menuViewTask, priority);
    }

}
