package za.co.zalrenor.uitask;

import za.co.zalrenor.fragment.TermsAndConditionsFragment;

/**
 * Task that adds the remaining terms views when run.
 */
public class CartViewTask extends UiTask {

    private TermsAndConditionsFragment view = null;

    public CartViewTask(TermsAndConditionsFragment view) {
        this.view = view;
    }

    @Override
    public void execute() {
        view.showRemainingTerms();
    }

}
