/*
 * A queued UI task that shows the first page of the terms fragment, after which run() moves the
 * queue on.
 */
package za.co.zalrenor.uitask;

import za.co.zalrenor.fragment.TermsAndConditionsFragment;

public class HomeViewTask extends UiTask {

    private TermsAndConditionsFragment view = null;

    public HomeViewTask(TermsAndConditionsFragment view) {
        this.view = view;
    }

    @Override
    public void execute() {
        view.showFirstPage();
    }

}
