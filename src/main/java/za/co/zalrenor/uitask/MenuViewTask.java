package za.co.zalrenor.uitask;

import za.co.zalrenor.fragment.TermsAndConditionsFragment;

/**
 * Task that hides the view's children when run.
 */
public class MenuViewTask extends UiTask {

    private TermsAndConditionsFragment view = null;

    public MenuViewTask(TermsAndConditionsFragment view) {
        this.view = view;
    }

    @Override
    public void execute() {
        view.hideChildren();
    }

}
