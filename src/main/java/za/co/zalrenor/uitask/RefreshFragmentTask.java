/*
 * A queued UI task that shows a fragment again and holds the queue until its root view reports
 * that rendering is done. When a pending update is due and the fragment's orientation differs from
 * the app's, the task runs again after 100 ms instead of releasing the queue, and it releases the
 * queue only once the orientation matches.
 */
package za.co.zalrenor.uitask;

import android.os.Handler;

import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.main.Logger;
import za.co.zalrenor.widget.RenderCompleteListener;
import za.co.zalrenor.widget.RenderListenerHost;

public class RefreshFragmentTask extends UiTask implements RenderCompleteListener {

    private Class fragmentClass = null;
    private BaseFragment fragment = null;
    private RenderListenerHost fragmentView = null;

    public RefreshFragmentTask(Class fragmentClass) {
        this.fragmentClass = fragmentClass;
        // Disabled so the queue moves on only from onRenderComplete, the disabled-fragment
        // shortcut or the fallback branch.
        enabled = false; // override default behaviour
    }

    @Override
    public void execute() {
        // Logs fragment.toString() right after, so a null result here would throw.
        fragment = app.resolveFragment(fragmentClass, false);
        Logger.logDebugWithTag("RefreshFragment", "execute", fragment.toString());

        // Disabled fragments are skipped and the queue moves on straight away.
        if (!fragment.enabled) {
            proceedToNextTask();
            return;
        }
        if (fragment.fragmentView instanceof RenderListenerHost) {
            fragmentView = (RenderListenerHost) fragment.fragmentView;
            // The listener is set before the fragment is shown so that a render started by showing
            // it is reported to this task.
            fragmentView.setOnRenderCompleteListener(this);
            fragment.showFromParent();
        } else {
            app.backend.logError("RefreshFragmentTask", "execute", "ERROR", "Root view of fragment does not implement FragmentView: " + fragment.toString());
            proceedToNextTask();
        }
    }

    private void postRefresh() {
        // The Handler is bound to the looper of the thread that calls postRefresh.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        }, 100);
    }

    @Override
    public void onRenderComplete() {
        Logger.logDebug("[RefreshFragment:onRenderComplete]" + fragment.toString());
        fragmentView.clearRenderListener();
        if (fragment != app.currentFragment) { // the current fragment is not hidden
            fragment.hideFromParent();
        }
        // Releases nothing on this path, so the queue stays held until a re-run ends in the else
        // branch.
        if (fragment.needsUpdate && (app.isLandscape != fragment.isLandscape())) { // The fragment
            // needs to be rotated.
            postRefresh();
        }
        else {
            // Pending flags are cleared only when no re-run is needed.
            fragment.clearPendingFlags();
            proceedToNextTask();
        }
    }
}
