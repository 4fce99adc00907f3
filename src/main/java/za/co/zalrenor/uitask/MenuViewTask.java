package za.co.zalrenor.uitask;

import za.co.zalrenor.fragment.TermsAndConditionsFragment;

/**
 * Task that shows all the terms views when run.
 */
public class MenuViewTask extends UiTask {

    private TermsAndConditionsFragment view = null;

    public MenuViewTask(TermsAndConditionsFragment view) {
        this.view = view;
    }

    @Override
    public void execute() {
        view.showAllTerms();
    }

}
