/*
 * A queued UI task that calls onReady on one fragment; enabled stays true, so run() moves the
 * queue on right after.
 */
package za.co.zalrenor.uitask;

import za.co.zalrenor.main.BaseFragment;

public class FragmentRenderTask extends UiTask {

    private BaseFragment fragment = null;

    public FragmentRenderTask(BaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void execute() {
        fragment.onReady();
    }

}
