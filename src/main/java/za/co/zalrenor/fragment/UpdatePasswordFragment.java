/*
 * Overlay form for changing the password through two fields, with an unsaved-changes prompt when
 * the user leaves. canNavigateTo blocks navigation while either field has text. It then shows a
 * prompt, and its button handler either submits or continues to the stored destination.
 * submitPassword validates the fields, checks the network and sends the request. The server
 * callback either stores the new password for remember-me and navigates back, or resets the flags
 * and reports failure. Each time the back label updates, the fields and all flags reset for a
 * fresh start.
 */
package za.co.zalrenor.fragment;

import android.view.View;
import android.view.animation.Animation;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.main.AlertDialogPresenter;
import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.tasks2.ResultListener;
import za.co.zalrenor.tasks2.ServerResponse;
import za.co.zalrenor.widget.SmartEditText;

public class UpdatePasswordFragment extends OverlayFragment {

    /*
     * App fields
     */
    
    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    /*
     * Local fields
     */

    private View updateButton = null;
    /**
     * True once a request is sent; while set, canNavigateTo lets navigation through without
     * prompting.
     */
    private boolean submitting = false;
    /**
     * True while the unsaved-changes prompt is up, so a second navigation attempt passes instead
     * of stacking prompts.
     */
    private boolean awaitingResponse = false;
    /**
     * Destination held back by canNavigateTo; navigateBack falls back to ProfileFragment when it
     * is null.
     */
    private BaseFragment returnFragment = null;
    private boolean returnAddToBackStack = false;
    private SmartEditText passwordField = null;
    private SmartEditText confirmPasswordField = null;
    private ArrayList<SmartEditText> passwordFields = new ArrayList<SmartEditText>();

    /*
     * Listeners
     */
    
    private AlertDialogPresenter.ClickListener alertListener = new AlertDialogPresenter.ClickListener() {

        @Override
        public void onButtonClicked(int index) {
            // Button index 4 submits the form. Any other index continues to the destination that
            // was held back.
            if (index == 4) {
                submitPassword();
            } else {
                app.showFragmentInternal(returnFragment.getClass(), returnAddToBackStack);
                app.model.currentProfileFragmentClass = ProfileFragment.class;
            }
        }
    };

    private ResultListener passwordCallback = new ResultListener() {
        @Override
        public void onResult(String resultString) {
            ServerResponse result = app.gson.fromJson(resultString,
                    ServerResponse.class);
            // Only error code "0" counts as success. On any other code, an alert is shown and the
            // flags are cleared, so the next attempt to leave prompts again.
            if (result.errorCode.equals("0")) {
                LoginFragment loginFragment = (LoginFragment) app
                                .getFragment(LoginFragment.class);
                // The saved login password is updated only when remember-me is checked, so the
                // stored credentials match the new password.
                if (loginFragment.isRememberMeChecked()) {
                    loginFragment.setPassword(passwordField.getValue());
                }
                app.model.currentProfileFragmentClass = ProfileFragment.class;
                navigateBack();
            } else {
                submitting = false;
                returnFragment = null;
                awaitingResponse = false;
                app.alertPresenter.showAlert(app.getResources().getString(R.string.update),
                        "Your password could not be updated. Please try again.");
            }
        }
    };

    /*
     * App constructor
     */

    public UpdatePasswordFragment() {
        parentClass = TransitionBackgroundFragment.class;
        layoutResId = R.layout.fragment_update_password;
        showBackLabel = false;
        preloadClasses.add(ProfileFragment.class);
    }

    /*
     * BaseFragment overrides
     */
    
    @Override
    protected void loadAnimations() {
        // Only the slide-in is loaded with a listener; the slide-out is loaded plainly.
        slideInAnimation = loadAnimationWithListener(R.anim.slide_in_from_right);
        slideOutAnimation = loadAnimation(R.anim.slide_out_to_right);
    }

    @Override
    protected void attachView() {
        super.attachView();
        updateButton = fragmentView.findViewById(R.id.updateButton);
        passwordField = (SmartEditText) fragmentView
                .findViewById(R.id.passwordEditText);
        confirmPasswordField = (SmartEditText) fragmentView
                .findViewById(R.id.confirmPasswordEditText);
        passwordFields.add(passwordField);
        passwordFields.add(confirmPasswordField);
        attachUpdateListener();
    }

    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();
        // Marks this form as the current profile screen until a success or leave path resets it to
        // ProfileFragment.
        app.model.currentProfileFragmentClass = UpdatePasswordFragment.class;
        passwordField.setValue("");
        confirmPasswordField.setValue("");
        passwordField.applyDefaultStyle();
        confirmPasswordField.applyDefaultStyle();
        returnFragment = null;
        submitting = false;
        awaitingResponse = false;
    }

    @Override
    protected boolean canNavigateTo(BaseFragment targetFragment, boolean addToBackStack) {
        // Ask to save unsaved changes before leaving
        if (!submitting && !awaitingResponse && hasInput()) {
            awaitingResponse = true;
            app.alertPresenter.showAlertWithButtons(app.getResources()
                    .getString(R.string.update), app.getResources()
                    .getString(R.string.save_changes),
                    12,
                    alertListener);
            // The destination is stored after the prompt is requested; the prompt's button handler
            // reads it when clicked.
            returnFragment = targetFragment;
            returnAddToBackStack = addToBackStack;
            return false;
        }
        return true;
    }

    /*
     * App methods
     */

    private boolean hasInput() {
        // True if either field has text; this decides both whether to prompt on leaving and
        // whether a submit sends a request.
        return !passwordField.isEmpty() || !confirmPasswordField.isEmpty();
    }

    private void navigateBack() {
        if (returnFragment == null) {
            app.showFragmentInternal(ProfileFragment.class, false);
        } else {
            app.showFragmentInternal(returnFragment.getClass(), returnAddToBackStack);
        }
    }

    private void attachUpdateListener() {
        updateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });
    }

    private void submitPassword() {
        if (validateFields(passwordFields)) {
            if (app.isNetworkConnected()) {
                // Valid but empty fields send nothing and just navigate back.
                if (hasInput()) {
                    submitting = true;
                    app.backend.updatePassword(passwordField.getValue(),
                            passwordCallback);
                } else {
                    navigateBack();
                }
            } else {
                app.alertPresenter.showOffline();
            }
        } else {
            app.alertPresenter.showAlert("Incomplete", app.getResources()
                            .getString(R.string.please_enter_valid_values));
            // Clearing these lets the next navigation attempt prompt again.
            returnFragment = null;
            awaitingResponse = false;
        }
    }

    /*
     * OverlayFragment implementation
     */
    
    @Override
    public void startEnterAnimation() {
        // Slides in only when arriving from ProfileFragment; from anywhere else the overlay
        // appears without this animation.
        if (app.previousFragment instanceof ProfileFragment) {
            runAnimation(slideInAnimation);
        }
    }

    @Override
    public void startExitAnimation() {
        // Slides out only when heading to ProfileFragment.
        if (app.lastShownFragment instanceof ProfileFragment) {
            runAnimation(slideOutAnimation);
        }
    }
}
