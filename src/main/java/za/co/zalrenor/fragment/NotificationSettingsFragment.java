/*
 * Lets the user turn six notification types on or off and sends the choice to the backend.
 * updateBackLabel copies the current user's notification ids into initialSelections and sets the
 * six YesNoChoice widgets to match. hasChanges compares the widgets against that copy. Saving
 * builds a blank user holding only the user id and the selected notifications; the save callback
 * stores them in the model and leaves. Leaving with unsaved changes is held in pendingFragment
 * while a dialog asks whether to save, and the saving and confirmationShown flags stop that
 * question being asked twice.
 */
package za.co.zalrenor.fragment;

import android.view.View;
import android.view.animation.Animation;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.main.AlertDialogPresenter;
import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.model.Notification;
import za.co.zalrenor.model.User;
import za.co.zalrenor.tasks2.ResultListener;
import za.co.zalrenor.tasks2.ServerResponse;
import za.co.zalrenor.widget.YesNoChoice;

public class NotificationSettingsFragment extends OverlayFragment {

    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    private View updateButton = null;
    private boolean saving = false;
    private boolean confirmationShown = false;
    private BaseFragment pendingFragment = null;
    private boolean pendingAddToBackStack = false;

    private YesNoChoice newRestaurantsChoice = null;
    private YesNoChoice specialsChoice = null;
    private YesNoChoice systemAvailabilityChoice = null;
    private YesNoChoice appetiteMarketingChoice = null;
    private YesNoChoice competitionsAndRewardsChoice = null;
    private YesNoChoice orderUpdatesChoice = null;

    // Indexed by notification id; slot 0 is unused.
    private YesNoChoice[] choices = new YesNoChoice[7];
    /**
     * Selections as loaded from the user, indexed the same way as choices; only hasChanges
     * compares against them.
     */
    private boolean[] initialSelections = new boolean[7];

    /**
     * Notifications sent by the last save, kept so the success callback stores exactly the list
     * that was sent.
     */
    private ArrayList<Notification> pendingNotifications = null;

    public NotificationSettingsFragment() {
        this.parentClass = TransitionBackgroundFragment.class;
        this.layoutResId = R.layout.fragment_manage_notifications;
        this.showBackLabel = false;
        this.preloadClasses.add(ProfileFragment.class);
    }

    @Override
    protected void loadAnimations() {
        this.slideInAnimation = this.loadAnimationWithListener(R.anim.slide_in_from_right);
        this.slideOutAnimation = this.loadAnimation(R.anim.slide_out_to_right);
    }

    @Override
    protected void attachView() {
        super.attachView();
        this.updateButton = this.fragmentView.findViewById(R.id.updateButton);
        this.newRestaurantsChoice = (YesNoChoice) this.fragmentView.findViewById(R.id.newRestaurantsChoice);
        this.specialsChoice = (YesNoChoice) this.fragmentView.findViewById(R.id.specialsChoice);
        this.systemAvailabilityChoice = (YesNoChoice) this.fragmentView.findViewById(R.id.systemAvailabilityChoice);
        this.appetiteMarketingChoice = (YesNoChoice) this.fragmentView.findViewById(R.id.appetiteMarketingChoice);
        this.competitionsAndRewardsChoice = (YesNoChoice) this.fragmentView.findViewById(R.id.competitionsAndRewardsChoice);
        this.orderUpdatesChoice = (YesNoChoice) this.fragmentView.findViewById(R.id.orderUpdatesChoice);

        // The slot number is the notification id: the loops run from 1 to 6, and buildUser creates
        // Notification(i) from it.
        this.choices[1] = this.newRestaurantsChoice;
        this.choices[2] = this.specialsChoice;
        this.choices[3] = this.systemAvailabilityChoice;
        this.choices[4] = this.appetiteMarketingChoice;
        this.choices[5] = this.competitionsAndRewardsChoice;
        this.choices[6] = this.orderUpdatesChoice;

        this.attachListeners();
    }

    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();

        // Records this screen as the current profile sub-screen; the save and discard paths set it
        // back to ProfileFragment.
        this.app.model.currentProfileFragmentClass = NotificationSettingsFragment.class;

        // Clears every slot first so only ids present on the user end up selected. Example: a user
        // holding ids 2 and 5 leaves slots 2 and 5 true and the other four false. Each id must lie
        // in 1 to 6 or the array access throws.
        for (int i = 1; i <= 6; ++i) {
            this.initialSelections[i] = false;
            this.choices[i].setSelected(false);
        }

        for (Notification notification : this.app.model.getCurrentUser().getNotifications()) {
            int idNotification = notification.getIdNotification();
            this.initialSelections[idNotification] = true;
            this.choices[idNotification].setSelected(true);
        }

        // Resets the navigation state on each refresh, so an earlier prompt or failed save does
        // not carry over.
        this.pendingFragment = null;
        this.saving = false;
        this.confirmationShown = false;
    }

    /**
     * Returning false stops the navigation and stores its target, so it can resume from the dialog
     * or after a save. Once saving has started or the prompt has been shown, later calls let
     * navigation through.
     */
    @Override
    protected boolean canNavigateTo(BaseFragment screen, boolean addToBackStack) {
        // Ask once whether to save unsaved changes before leaving.
        if (!this.saving && !this.confirmationShown && this.hasChanges()) {
            this.confirmationShown = true;
            this.app.alertPresenter.showAlertWithButtons(this.app.getResources().getString(R.string.update), this.app.getResources().getString(R.string.save_changes), 12, this.dialogListener);
            this.pendingFragment = screen;
            this.pendingAddToBackStack = addToBackStack;
            return false;
        }
        return true;
    }

    /**
     * With no stored target, as after pressing the update button directly, it returns to
     * ProfileFragment without adding to the back stack.
     */
    private void navigateBack() {
        if (this.pendingFragment == null) {
            this.app.showFragmentInternal(ProfileFragment.class, false);
        } else {
            this.app.showFragmentInternal(this.pendingFragment.getClass(), this.pendingAddToBackStack);
        }
    }

    private void attachListeners() {
        this.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    /**
     * When offline it shows an alert, sends nothing and leaves saving false. With no changes the
     * screen just leaves. With changes, saving is set before the request so canNavigateTo lets
     * navigation through while the request is out.
     */
    private void save() {
        if (this.app.isNetworkConnected()) {
            if (this.hasChanges()) {
                User user = this.buildUser();
                this.saving = true;
                this.app.backend.sendUserObject(user, this.saveCallback);
            } else {
                this.navigateBack();
            }
        } else {
            this.app.alertPresenter.showOffline();
        }
    }

    /**
     * Example: with ids 2 and 5 stored, turning on choice 3 returns true at i = 3; turning 3 off
     * again makes it false again.
     */
    private boolean hasChanges() {
        for (int i = 1; i <= 6; ++i) {
            if (this.initialSelections[i] != this.choices[i].isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the user id and notification list are set on the blank user. Example: choices 2, 3 and
     * 5 selected give notifications 2, 3 and 5, in ascending order.
     */
    private User buildUser() {
        User user = User.createBlankUser();
        this.pendingNotifications = new ArrayList<Notification>();
        user.setIdUser(this.app.model.getCurrentUser().getIdUser());

        for (int i = 1; i <= 6; ++i) {
            if (this.choices[i].isSelected()) {
                this.pendingNotifications.add(new Notification(i));
            }
        }

        user.setNotifications(this.pendingNotifications);

        return user;
    }

    @Override
    public void startEnterAnimation() {
        if (this.app.previousFragment instanceof ProfileFragment) {
            this.runAnimation(this.slideInAnimation);
        }
    }

    @Override
    public void startExitAnimation() {
        if (this.app.lastShownFragment instanceof ProfileFragment) {
            this.runAnimation(this.slideOutAnimation);
        }
    }

    /**
     * Button code 4 saves, through the same network and change checks as the update button; any
     * other code drops the changes and goes to the stored target.
     */
    private AlertDialogPresenter.ClickListener dialogListener = new AlertDialogPresenter.ClickListener() {
        @Override
        public void onButtonClicked(int i) {
            if (i == 4) {
                save();
            } else {
                app.showFragmentInternal(pendingFragment.getClass(), pendingAddToBackStack);
                app.model.currentProfileFragmentClass = ProfileFragment.class;
            }
        }
    };

    private ResultListener saveCallback = new ResultListener() {
        @Override
        public void onResult(String s) {
            // Error code "0" counts as success, and only then does the model take
            // pendingNotifications. Any other code clears the flags and the stored target, so the
            // next attempt to leave asks again.
            ServerResponse response = app.gson.fromJson(s, ServerResponse.class);
            if (response.errorCode.equals("0")) {
                app.model.getCurrentUser().setNotifications(pendingNotifications);
                app.model.currentProfileFragmentClass = ProfileFragment.class;
                navigateBack();
            } else {
                saving = false;
                confirmationShown = false;
                pendingFragment = null;
            }
        }
    };
}
