/*
 * A queued UI task that creates a cached fragment and holds the UI task queue until that
 * fragment's root view reports that rendering is done, or until a timer gives up waiting. The
 * render callback and the timer can both fire, so renderHandled lets only the first one hide the
 * fragment (unless it is the current one) and release the queue. A missing fragment or an
 * unsuitable root view releases the queue at once.
 */
package za.co.zalrenor.uitask;

import java.util.Timer;
import java.util.TimerTask;

import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.main.Logger;
import za.co.zalrenor.widget.RenderCompleteListener;
import za.co.zalrenor.widget.RenderListenerHost;

public class AttachFragmentTask extends UiTask implements RenderCompleteListener {

    /**
     * In milliseconds; used both as the first wait and as the repeat period of the timer.
     */
    private static int renderDelay = 5000;

    private Class fragmentClass = null;
    private BaseFragment fragment = null;
    private RenderListenerHost fragmentView = null;
    private Timer renderTimer = null;
    private boolean renderHandled = false;

    public AttachFragmentTask(Class fragmentClass) {
        this.fragmentClass = fragmentClass;
        // Stops run() from moving the queue on after execute; this task releases the queue itself
        // once rendering ends or the wait runs out.
        enabled = false; // override default behaviour
    }

    @Override
    public void execute() {
        Logger.logDebugWithTag("AttachFragmentTask", "execute", "fragmentClass: " + fragmentClass);
        fragment = app.createCachedFragment(fragmentClass, false);

        if (fragment  == null) {
            Logger.logWarningWithTag("AttachFragmentTask", "execute", "fragment is null: " + fragmentClass);
            proceedToNextTask();
            return;
        }

        if (fragment.fragmentView instanceof RenderListenerHost) {
            // Runs on the Timer's background thread, so the hide and the queue release are posted
            // to the UI thread, and the renderHandled check is made there.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    fragmentView.clearRenderListener();
                    cancelRenderTimer();
                    app.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (renderHandled) {
                                return;
                            }
                            renderHandled = true;
                            if (fragment != app.currentFragment) { // the current fragment is not hidden
                                fragment.hideFromParent();
                            }
                            proceedToNextTask();
                        }
                    });
                }
            };

            renderTimer = new Timer();
            // Repeats every renderDelay until cancelled; the timer task cancels it the first time
            // it runs.
            renderTimer.schedule(timerTask, renderDelay, renderDelay);
            Logger.logWarningWithTag("AttachFragmentTask", "execute", "setOnRenderCompleteListener to this... " + fragmentClass);
            fragmentView = (RenderListenerHost) fragment.fragmentView;
            fragmentView.setOnRenderCompleteListener(this);

        } else {
            // Both error branches still release the queue, so a bad fragment does not stall later
            // tasks.
            if (fragment.fragmentView == null) {
                app.backend.logError("AttachFragmentTask", "execute", "ERROR", "fragment.view is null: " + fragment.toString());
            } else {
                app.backend.logError("AttachFragmentTask", "execute", "ERROR", "Root view of fragment does not implement FragmentView: " + fragment.toString());
            }
            proceedToNextTask();
        }
    }

    @Override
    public void onRenderComplete() {
        Logger.logDebugWithTag("AttachFragmentTask", "onRenderComplete", "fragmentClass: " + fragmentClass);
        // Ignored if the timer already ended the wait.
        if (renderHandled) {
            return;
        }
        renderHandled = true;
        cancelRenderTimer();
        fragmentView.clearRenderListener();
        if (fragment != app.currentFragment) { // the current fragment is not hidden
            fragment.hideFromParent();
        }
        proceedToNextTask();
    }

    /**
     * cancel stops any further runs and purge removes the cancelled task from the timer's queue.
     */
    private void cancelRenderTimer() {
        renderTimer.cancel();
        renderTimer.purge();
    }

}
