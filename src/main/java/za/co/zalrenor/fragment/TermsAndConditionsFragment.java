/*
 * Shows the terms and conditions as a list of text views. It adds them in two stages: the first 20
 * views, then the rest. currentPage tracks the stage: 0 means nothing shown, 1 means the first 20
 * and 2 means all. setTermsViews and finishExit use that stage to decide which UI tasks to post
 * next. Attaching the view starts the terms task, and each show triggers a terms sync with the
 * backend.
 */
package za.co.zalrenor.fragment;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.util.List;

public class TermsAndConditionsFragment extends AbstractAnimatedFragment {

    /*
     * App fields
     */
    
    public RelativeLayout termsLayout;

    /*
     * Local Fields
     */
    
    private int currentPage = 0;
    /**
     * Null until setTermsViews is called; finishExit posts nothing while it is null.
     */
    private List<TextView> termsViews = null;

    /*
     * App constructor
     */
    
    public TermsAndConditionsFragment() {
        parentClass = TransitionBackgroundFragment.class;
        layoutResId = R.layout.fragment_terms_and_conditions;
        enterAnimResId = R.anim.slide_in_from_right;
        exitAnimResId = R.anim.slide_out_to_right;
        showBackLabel = false;
        preloadClasses.add(RegisterFragment.class);
    }

    /*
     * Public API
     */

    public void setTermsViews(List<TextView> termsViews) {
        // When active, page 0 posts both the view and task stages, and later pages post only the
        // menu task view. When inactive, page 2 posts just a prioritised task view; otherwise the
        // view is reposted and the fragment refreshed.
        this.termsViews = termsViews;
        if (active) {
            if (currentPage == 0) {
                app.uiTaskLauncher.postView(this);
                app.uiTaskLauncher.postTaskView(this);
            } else {
                app.uiTaskLauncher.postMenuTaskView(this);
            }
        } else if (currentPage == 2) {
            app.uiTaskLauncher.postTaskViewWithPriority(this, 0);
        } else {
            app.uiTaskLauncher.postViewWithPriority(this, 0);
            app.uiTaskLauncher.refreshFragment(getClass());
        }
    }

    /*
     * BaseFragment overrides
     */
    
    @Override
    public void attachView() {
        super.attachView();
        termsLayout = (RelativeLayout) fragmentView
                .findViewById(R.id.relativeLayout);
        app.taskScheduler.runTermsTask();
    }

    @Override
    public void show() {
        super.show();
        app.backend.syncTermsAndConditions();
    }

    @Override
    protected void finishExit() {
        if (termsViews != null) {
            // Re-posts the stages not yet shown: page 1 still needs the remaining terms, and page
            // 0 needs both. Page 2 posts nothing.
            if (currentPage == 1) {
                app.uiTaskLauncher.postTaskView(this);
            } else if (currentPage == 0) {
                app.uiTaskLauncher.postView(this);
                app.uiTaskLauncher.postTaskView(this);
            }
        }
        super.finishExit();
    }

    /*
     * App methods
     */
    
    public void showFirstPage() {
        // Requires at least 20 views; fewer makes get throw IndexOutOfBoundsException.
        termsLayout.removeAllViewsInLayout();
        for (int i = 0; i < 20; ++i) {
            View child = termsViews.get(i);
            termsLayout.addView(child);
        }
        currentPage = 1;
    }

    /**
     * Appends indices 20 onward without clearing the layout, so it assumes showFirstPage ran
     * first. A list of exactly 20 adds nothing but still marks page 2.
     */
    public void showRemainingTerms() {
        int count = termsViews.size();
        for (int i = 20; i < count; ++i) {
            View child = termsViews.get(i);
            termsLayout.addView(child);
        }
        currentPage = 2;
        enabled = false;
    }
    
    public void showAllTerms() {
        // Replaces everything with the full list in one pass and ends in the same state as
        // showRemainingTerms.
        termsLayout.removeAllViewsInLayout();
        for (TextView value : termsViews) {
            termsLayout.addView(value);
        }
        currentPage = 2;
        enabled = false;
    }

    @Override
    public String getTitle() {
        return app.getResources().getString(R.string.terms_and_conditions_heading);
    }
}
