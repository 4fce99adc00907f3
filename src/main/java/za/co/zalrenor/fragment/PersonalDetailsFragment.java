/*
 * Lets the logged-in user edit first name, surname, mobile and email, and guards leaving the
 * screen while edits are unsaved. When the fields differ from the model's current user,
 * canNavigateTo blocks navigation and shows a save dialog, remembering the target screen and its
 * back-stack flag. Saving validates the fields, sends updateProfile, and on success copies the
 * edits into the current user before going to the remembered target, or to ProfileFragment. Three
 * flags shape this flow: updating, saveDialogShown and pendingFragment. updateBackLabel resets all
 * three whenever the screen is shown.
 */
package za.co.zalrenor.fragment;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.main.AlertDialogPresenter;
import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.model.User;
import za.co.zalrenor.tasks2.ResultListener;
import za.co.zalrenor.tasks2.ServerResponse;
import za.co.zalrenor.widget.SmartEditText;

public class PersonalDetailsFragment extends OverlayFragment {

	// instance attributes
	private Animation slideInAnimation, slideOutAnimation;
	private View updateButton = null;
	private SmartEditText firstNameEdit = null, surnameEdit = null;
	private SmartEditText mobileEdit = null, emailEdit = null;
	/**
	 * Set to true once an update request is sent, so canNavigateTo lets the navigation that
	 * follows a successful save go through. It is reset on failure and on each new visit.
	 */
	private boolean updating = false;
	/**
	 * Once the save dialog has been shown, later navigation checks pass without prompting again.
	 * This lets the dialog's discard choice navigate away.
	 */
	private boolean saveDialogShown = false;
	/**
	 * The screen the user tried to reach when the save dialog appeared. When it is null,
	 * navigateBack goes to ProfileFragment.
	 */
	private BaseFragment pendingFragment = null;
	private boolean pendingAddToBackStack = false;
	private ArrayList<SmartEditText> editFields = new ArrayList<SmartEditText>();
	private User editedUser = null;

	public PersonalDetailsFragment() {
		this.parentClass = TransitionBackgroundFragment.class;
		this.layoutResId = R.layout.fragment_personal_details;
		this.showBackLabel = false;

		this.preloadClasses.add(ProfileFragment.class);
	}

	@Override
	protected void loadAnimations() {
		// load slide in and out animation
		slideInAnimation = loadAnimationWithListener(R.anim.slide_in_from_right);
		slideOutAnimation = loadAnimation(R.anim.slide_out_to_right);
	}

	@Override
	protected void attachView() {
		super.attachView();
		updateButton = this.fragmentView.findViewById(R.id.updateButton);
		bindFields();
		attachUpdateListener();
	}

	@Override
	protected void updateBackLabel() {
		super.updateBackLabel();
		// Records this screen as the current profile screen in the shared model. A successful save
		// or a discard sets it back to ProfileFragment.
		this.app.model.currentProfileFragmentClass = PersonalDetailsFragment.class;
		this.pendingFragment = null;
		this.updating = false;
		this.saveDialogShown = false;
		// The fields are refilled from the current user on every visit, so unsaved edits from an
		// earlier visit are dropped.
		this.firstNameEdit.setValue(this.app.model.getCurrentUser().getFirstname());
		this.surnameEdit.setValue(this.app.model.getCurrentUser().getSurname());
		this.mobileEdit.setValue(this.app.model.getCurrentUser().getMobile());
		this.emailEdit.setValue(this.app.model.getCurrentUser().getEmail());
	}

	@Override
	protected boolean canNavigateTo(BaseFragment pendingFragment, boolean addToBackStack) {
		// navigation is allowed while an update is in progress
		boolean result = false;
		if (this.updating) {
			result = true;
		} else {
			// check that dirty data has been processed
			if (this.saveDialogShown || matchesCurrentUser(buildUserFromFields())) {
				result = true;
			} else {
				this.saveDialogShown = true;
				this.app.alertPresenter.showAlertWithButtons(this.app.getResources().getString(R.string.update), this.app.getResources().getString(R.string.save_changes), 12, this.saveDialogListener);
				// The target is stored so the dialog's answer can continue to it later. Returning
				// false blocks this navigation for now.
				this.pendingFragment = pendingFragment;
				this.pendingAddToBackStack = addToBackStack;
			}
		}
		return result;
	}

	private void navigateBack() {
		if (this.pendingFragment == null) {
			// false is passed so ProfileFragment is shown without adding a back-stack entry.
			this.app.showFragmentInternal(ProfileFragment.class, false);
		} else {
			this.app.showFragmentInternal(this.pendingFragment.getClass(), this.pendingAddToBackStack);
		}
	}

	private void attachUpdateListener() {
		updateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private AlertDialogPresenter.ClickListener saveDialogListener = new AlertDialogPresenter.ClickListener() {
		@Override
		public void onButtonClicked(int resultCode) {
			// result code 4 saves the changes, any other discards them
			if (resultCode == 4) {
				save();
			} else {
				// Discarding goes straight to the stored target. saveDialogShown is still true, so
				// the navigation check lets it through.
				app.showFragmentInternal(pendingFragment.getClass(), pendingAddToBackStack);
				app.model.currentProfileFragmentClass = ProfileFragment.class;
			}
		}
	};

	private void save() {
		// All four fields in editFields must pass validation before anything is sent.
		if (validateFields(this.editFields)) {
			// validate text fields and send user update request if validated
			if (this.app.isNetworkConnected()) {
				this.editedUser = buildUserFromFields();
				// Unchanged values need no request: the screen navigates back at once.
				if (matchesCurrentUser(this.editedUser)) {
					navigateBack();
				} else {
					this.updating = true;
					this.app.backend.updateProfile(this.editedUser, this.updateListener);
				}
			} else {
				this.app.alertPresenter.showOffline();
			}
		} else {
			this.app.alertPresenter.showAlert("Incomplete", this.app.getResources().getString(R.string.please_enter_valid_values));
			// The pending target and the dialog flag are cleared, so a later attempt to leave
			// prompts again instead of resuming the old navigation.
			this.pendingFragment = null;
			this.saveDialogShown = false;
		}
	}

	private User buildUserFromFields() {
		// Builds a fresh User holding only the four edited fields; it is used for comparison and
		// as the update payload.
		User user = new User();
		user.setFirstname(this.firstNameEdit.getValue());
		user.setSurname(this.surnameEdit.getValue());
		user.setEmail(this.emailEdit.getValue());
		user.setMobile(this.mobileEdit.getValue());
		return user;
	}

	private boolean matchesCurrentUser(User user) {
		User currentUser = this.app.model.getCurrentUser();
		// Compares all four fields with equals, so any single changed character counts as a
		// change.
		return ((user.getFirstname().equals(currentUser.getFirstname())) && (user.getSurname().equals(currentUser.getSurname())) && (user.getEmail().equals(currentUser.getEmail())) && (user.getMobile().equals(currentUser.getMobile())));
	}

	private void bindFields() {
		this.firstNameEdit = (SmartEditText) this.fragmentView.findViewById(R.id.firstNameEditText);
		this.surnameEdit = (SmartEditText) this.fragmentView.findViewById(R.id.surnameEditText);
		this.mobileEdit = (SmartEditText) this.fragmentView.findViewById(R.id.mobileEditText);
		this.emailEdit = (SmartEditText) this.fragmentView.findViewById(R.id.emailEditText);

		// add validatable items to array list
		editFields.add(this.firstNameEdit);
		editFields.add(this.surnameEdit);
		editFields.add(this.mobileEdit);
		editFields.add(this.emailEdit);
	}

	private ResultListener updateListener = new ResultListener() {
		@Override
		public void onResult(String json) {
			ServerResponse response = app.gson.fromJson(json, ServerResponse.class);
			// An errorCode of "0" means success. The current user object is then updated in place
			// from editedUser, which save() set just before sending.
			if (response.errorCode.equals("0")) {
				// success - update current user
				User user = app.model.getCurrentUser();
				user.setFirstname(editedUser.getFirstname());
				user.setSurname(editedUser.getSurname());
				user.setMobile(editedUser.getMobile());
				user.setEmail(editedUser.getEmail());

				// return to profile fragment
				app.model.currentProfileFragmentClass = ProfileFragment.class;
				// updating is still true here, so navigateBack passes the navigation check without
				// a dialog.
				navigateBack();
			} else {
				// the edits are still unsaved, so the next attempt to leave prompts again
				updating = false;
				saveDialogShown = false;
				pendingFragment = null;
				app.alertPresenter.showAlert(app.getResources().getString(R.string.update), "Your details could not be updated. Please try again.");
			}
		};
	};

	@Override
	public void startEnterAnimation() {
		// Slides in only when arriving from ProfileFragment.
		if (this.app.previousFragment instanceof ProfileFragment) {
			runAnimation(slideInAnimation);
		}
	}

	@Override
	public void startExitAnimation() {
		// Slides out only when leaving for ProfileFragment.
		if (this.app.lastShownFragment instanceof ProfileFragment) {
			runAnimation(slideOutAnimation);
		}
	}

}
