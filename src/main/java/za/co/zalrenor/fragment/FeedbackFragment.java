/*
 * Feedback screen where the user picks a feedback category and types comments, then sends them to
 * the backend. Sending needs non-blank text and a network connection; otherwise an alert is shown.
 * On a reply with error code "0" the form is reset and the app goes back. Slide animations run
 * only when moving to or from ProfileFragment.
 */
package za.co.zalrenor.fragment;

import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.model.Feedback;
import za.co.zalrenor.tasks2.ResultListener;
import za.co.zalrenor.tasks2.ServerResponse;
import za.co.zalrenor.widget.VerticalChoice;

public class FeedbackFragment extends OverlayFragment {

    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    private EditText commentsInput = null;
    private VerticalChoice feedbackTypeChoice = null;
    private View sendButton = null;

    public FeedbackFragment() {
        super();
        parentClass = TransitionBackgroundFragment.class;
        layoutResId = R.layout.fragment_feedback;
        showBackLabel = false;
        // ProfileFragment is listed for preloading.
        preloadClasses.add(ProfileFragment.class);
    }

    @Override
    protected void loadAnimations() {
        // Replaces the base animation loading with right-side slides. The enter slide is loaded
        // with the base helper that attaches a listener.
        slideInAnimation = loadAnimationWithListener(R.anim.slide_in_from_right);
        slideOutAnimation = loadAnimation(R.anim.slide_out_to_right);
    }

    @Override
    protected void attachView() {
        super.attachView();
        sendButton = fragmentView.findViewById(R.id.sendButton);
        commentsInput = (EditText) fragmentView
                .findViewById(R.id.commentsEditText);
        feedbackTypeChoice = (VerticalChoice) fragmentView
                .findViewById(R.id.feedbackTypeChoice);
        ArrayList<String> labels = new ArrayList<String>();
        labels.add("Restaurant");
        labels.add("Menu");
        labels.add("Order");
        labels.add("App");
        // The category labels are fixed here, and index 0 is selected by default; the chosen label
        // text goes into the Feedback sent to the backend.
        feedbackTypeChoice.setLabels(labels);
        feedbackTypeChoice.setSelectedIndex(0);
        attachSendListener();
    }

    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();
        // Records this screen as the current one within the profile area of the model.
        app.model.currentProfileFragmentClass = FeedbackFragment.class;
    }

    private void attachSendListener() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
    }

    private void submitFeedback() {
        // Text is trimmed first, so input made only of whitespace counts as empty and gets the
        // incomplete alert.
        String message = commentsInput.getText().toString().trim();
        if (message.length() > 0) {
            if (app.isNetworkConnected()) {
                Feedback feedback = new Feedback(
                        feedbackTypeChoice.getSelectedLabel(), message);
                app.backend.logActivity("10");
                app.backend.sendFeedback(feedback, feedbackListener);
            } else {
                app.alertPresenter.showOffline();
            }
        } else {
            app.alertPresenter.showAlert(
                    "Incomplete",
                    app.getResources().getString(R.string.please_enter_feedback));
        }

    }

    @Override
    public void startEnterAnimation() {
        // Without ProfileFragment as the previous screen, no enter animation is run.
        if (app.previousFragment instanceof ProfileFragment) {
            runAnimation(slideInAnimation);
        }
    }

    @Override
    public void startExitAnimation() {
        if (app.lastShownFragment instanceof ProfileFragment) {
            runAnimation(slideOutAnimation);
        }
    }

    private ResultListener feedbackListener = new ResultListener() {
        @Override
        public void onResult(String json) {
            ServerResponse response = app.gson.fromJson(json,
                    ServerResponse.class);
            // Only an error code of "0" clears the form and goes back; any other code leaves the
            // text in place and shows nothing here.
            if (response.errorCode.equals("0")) {
                feedbackTypeChoice.setSelectedIndex(0);
                commentsInput.setText("");
                app.goBack();
            }
        }
    };

}
