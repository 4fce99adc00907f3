/*
 * Runs a sign-up form shown over a transition background and keeps a draft of it in a persisted
 * RegisterModel. onReady copies the saved draft into the fields, and each edit to the six main
 * inputs or the terms box is written back and persisted at once. Pressing register checks the
 * fields, then the terms box, then connectivity, builds a User and sends it to the backend. The
 * JSON reply either fills the login screen with the new credentials and resets the form, or picks
 * one error alert. attachView binds the views that onReady, attemptRegister and resetForm later
 * read, and the exit into login uses a two-half flip built from snapshots of both screens.
 */
package za.co.zalrenor.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import za.co.zalrenor.animation.FlipAnimation;
import za.co.zalrenor.main.AlertDialogPresenter;
import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.model.User;
import za.co.zalrenor.model.fragment.RegisterModel;
import za.co.zalrenor.tasks2.ResultListener;
import za.co.zalrenor.tasks2.ServerResponse;
import za.co.zalrenor.util.ViewUtil;
import za.co.zalrenor.widget.CheckBox;
import za.co.zalrenor.widget.SmartEditText;
import za.co.zalrenor.widget.TextSelectionListener;

public class RegisterFragment extends OverlayFragment {

	/**
	 * Set when a press on the terms labels drags outside the touched view. While it is true, MOVE,
	 * UP and CANCEL events are ignored until the next DOWN clears it, so releasing outside never
	 * opens the terms.
	 */
	private boolean outOfBounds = false;

    private SmartEditText firstNameEditText = null;
    private SmartEditText surnameEditText = null;
    private SmartEditText mobileEditText = null;
    private SmartEditText emailEditText = null;
    private SmartEditText passwordEditText = null;
    private SmartEditText confirmPasswordEditText = null;
    private SmartEditText referralCodeEditText = null;
    /**
     * The six inputs handed to validateFields; the referral code is not in it, so it is never
     * validated. bindViews appends to this list each time it runs.
     */
    private ArrayList<SmartEditText> formFields = new ArrayList<>();
    private CheckBox termsCheckBox = null;
    private TextView agreeToTheTextView = null;

    private View termsTextView;
    private View conditionsTextView;
    private View termsAndConditionsTextView;

    private RegisterModel registerModel = null;
    private User newUser = null;
    private LoginFragment loginFragment = null;

    private Animation slideInFromLeftAnimation;
	private Animation slideInFromRightAnimation;
	private Animation slideOutToLeftAnimation;
	private Animation slideOutToRightAnimation;
	private LinearInterpolator interpolator;

	/**
	 * Sets the parent overlay and layout, and lists the fragments to preload, among them every
	 * screen this form can navigate to: login, welcome, the why-register page and the terms.
	 */
	public RegisterFragment() {
		super();
		parentClass = TransitionBackgroundFragment.class;
		layoutResId = R.layout.fragment_register;
        preloadClasses.add(LoginFragment.class);
        preloadClasses.add(WelcomeFragment.class);
        preloadClasses.add(WhyRegisterFragment.class);
        preloadClasses.add(TermsAndConditionsFragment.class);
        preloadClasses.add(LoginFragment.class);
	}

	@Override
	protected void loadAnimations() {
		// Only the entering slides are loaded through loadAnimationWithListener; the exit slides
		// are plain, and the one linear interpolator is shared by both flip halves.
		slideInFromLeftAnimation = loadAnimationWithListener(R.anim.slide_in_from_left);
		slideInFromRightAnimation = loadAnimationWithListener(R.anim.slide_in_from_right);
		slideOutToLeftAnimation = loadAnimation(R.anim.slide_out_to_left);
		slideOutToRightAnimation = loadAnimation(R.anim.slide_out_to_right);
		interpolator = new LinearInterpolator();

	}

	@Override
	protected void attachView() {
		// bindViews runs before the click and touch listeners are attached, and the views it
		// stores are read later by onReady, attemptRegister and resetForm.
		super.attachView();
		bindViews();
        setupWhyRegisterLink();
        setupTermsTouch();
        setupRegisterButton();
	}

    @Override
    public void onResume() {
        super.onResume();
        // Also called from onOrientationChanged, so the terms labels follow the current orientation
        // however the fragment comes back into view.
        updateTermsVisibility();
    }

	@Override
	protected void updateBackLabel() {
		super.updateBackLabel();
		// The label reads "welcome" when there is no previous fragment or the user came from the
		// restaurants list; otherwise it shows the title of the fragment on top of the stack.
		if (app.previousFragment == null || app.previousFragment instanceof RestaurantsFragment) {
            headerBar.setBackLabel(app.getResources().getString(R.string.welcome));
        } else {
            headerBar.setBackLabel(app.getTopFragmentTitle());
        }
	}

    private void setupWhyRegisterLink() {
        View whyRegisterTextView = fragmentView.findViewById(R.id.whyRegister);
        whyRegisterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.showFragment(WhyRegisterFragment.class);
            }
        });
    }

    private void setupTermsTouch() {
        termsTextView = fragmentView.findViewById(R.id.termsTextView);
        conditionsTextView = fragmentView.findViewById(R.id.conditionsTextView);
        termsAndConditionsTextView = fragmentView.findViewById(R.id.termsAndConditionsTextView);

        // the three terms labels are pressed together; releasing inside opens the terms
        View.OnTouchListener termsOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // DOWN highlights all three labels so they look like one link, and clears
                // outOfBounds left over from an earlier gesture.
                if (action == MotionEvent.ACTION_DOWN) {
                    termsTextView.setPressed(true);
                    conditionsTextView.setPressed(true);
                    termsAndConditionsTextView.setPressed(true);
                    outOfBounds = false;
                } else if (!outOfBounds) {
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        termsTextView.setPressed(false);
                        conditionsTextView.setPressed(false);
                        termsAndConditionsTextView.setPressed(false);
                        if (action == MotionEvent.ACTION_UP) {
                            navigateToTerms();
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // getRawX and getRawY are screen coordinates, so isPointInView gets
                        // absolute positions. Once the finger leaves the touched label the
                        // highlight drops, and the rest of the gesture, including its UP, does
                        // nothing.
                        if (!ViewUtil.isPointInView(v,
                                (int) event.getRawX(),
                                (int) event.getRawY())
                                ) {
                            termsTextView.setPressed(false);
                            conditionsTextView.setPressed(false);
                            termsAndConditionsTextView.setPressed(false);
                            outOfBounds = true;
                        }
                    }
                }
                // Returning true consumes every event, so this listener keeps receiving the MOVE
                // and UP events of the gesture it started.
                return true;
            }
        };
        termsTextView.setOnTouchListener(termsOnTouchListener);
        conditionsTextView.setOnTouchListener(termsOnTouchListener);
        termsAndConditionsTextView.setOnTouchListener(termsOnTouchListener);

    }

    private void navigateToTerms() {
        app.showFragment(TermsAndConditionsFragment.class);
    }

    private void setupRegisterButton() {
        View registerButton = fragmentView.findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });
    }

    /**
     * The checks run in a fixed order and only the first failure is shown: invalid fields, then
     * the unchecked terms box, then no network. newUser is stored in a field only when all pass,
     * because registerCallback later reads its email and password.
     */
    private void attemptRegister() {
        if (validateFields(formFields)) {
            if (termsCheckBox.isChecked()) {
                if (app.isNetworkConnected()) {
                    newUser = createUser();
                    app.backend.registerUser(newUser, registerCallback);
                } else {
                    app.alertPresenter.showOffline();
                }
            } else {
                app.alertPresenter.showAlert("Incomplete", app.getResources().getString(R.string.please_agree_to_the_terms));
            }
        } else {
            app.alertPresenter.showAlert("Incomplete", app.getResources().getString(R.string.please_enter_valid_values));
        }
    }

    private User createUser() {
        User user = new User();
        user.setFirstname(firstNameEditText.getValue());
        user.setSurname(surnameEditText.getValue());
        user.setEmail(emailEditText.getValue());
        user.setMobile(mobileEditText.getValue());
        user.setPassword(passwordEditText.getValue());
        // The referral code is read straight from its view; unlike the other values it is neither
        // validated nor kept in the draft model.
        user.setReferralCode(referralCodeEditText.getValue());

        return user;
    }

    private void bindViews() {
		firstNameEditText = (SmartEditText) fragmentView.findViewById(R.id.firstNameEditText);
		surnameEditText = (SmartEditText) fragmentView.findViewById(R.id.surnameEditText);
        mobileEditText = (SmartEditText) fragmentView.findViewById(R.id.mobileEditText);
		emailEditText = (SmartEditText) fragmentView.findViewById(R.id.emailEditText);
		passwordEditText = (SmartEditText) fragmentView.findViewById(R.id.passwordEditText);
        confirmPasswordEditText = (SmartEditText) fragmentView.findViewById(R.id.confirmPasswordEditText);
        termsCheckBox = (CheckBox) fragmentView.findViewById(R.id.termsAndConditionsCheckBox);
        agreeToTheTextView = (TextView) fragmentView.findViewById(R.id.agreeToTheTextView);
        referralCodeEditText = (SmartEditText) fragmentView.findViewById(R.id.referralCodeEditText);

		// The terms checkbox is left out of this list because attemptRegister checks it on its
		// own.
		formFields.add(firstNameEditText);
		formFields.add(surnameEditText);
        formFields.add(mobileEditText);
		formFields.add(emailEditText);
		formFields.add(passwordEditText);
        formFields.add(confirmPasswordEditText);
	}

	@Override
	public void onReady() {
        // The saved draft is copied into the fields before any change listener is attached, so on
        // the first call the restore does not pass through those listeners.
        registerModel = RegisterModel.find();
        firstNameEditText.setValue(registerModel.getFirstname());
        surnameEditText.setValue(registerModel.getSurname());
        mobileEditText.setValue(registerModel.getMobile());
        emailEditText.setValue(registerModel.getEmail());
        passwordEditText.setValue(registerModel.getPassword());
        confirmPasswordEditText.setValue(registerModel.getConfirmPassword());
        termsCheckBox.setCheckedSuppressingAnimation(registerModel.isCheckBoxSelected(), true);

        // Each listener writes one value into the model and persists the whole model at once, so
        // the draft survives leaving this screen, for example to read the terms.
        firstNameEditText.setOnChangeListener(new TextSelectionListener() {
            @Override
            public void onValueChanged(String text) {
                registerModel.setFirstName(text);
                registerModel.persist();
            }
        });

        surnameEditText.setOnChangeListener(new TextSelectionListener() {
            @Override
            public void onValueChanged(String text) {
                registerModel.setSurname(text);
                registerModel.persist();
            }
        });

        mobileEditText.setOnChangeListener(new TextSelectionListener() {
            @Override
            public void onValueChanged(String text) {
                registerModel.setMobile(text);
                registerModel.persist();
            }
        });

        emailEditText.setOnChangeListener(new TextSelectionListener() {
            @Override
            public void onValueChanged(String text) {
                registerModel.setEmail(text);
                registerModel.persist();
            }
        });

        passwordEditText.setOnChangeListener(new TextSelectionListener() {
            @Override
            public void onValueChanged(String text) {
                registerModel.setPassword(text);
                registerModel.persist();
            }
        });

        confirmPasswordEditText.setOnChangeListener(new TextSelectionListener() {
            @Override
            public void onValueChanged(String text) {
                registerModel.setConfirmPassword(text);
                registerModel.persist();
            }
        });

        termsCheckBox.setOnChangeListener(new TextSelectionListener() {
            @Override
            public void onValueChanged(String text) {
                // The text argument is ignored; the stored flag is taken from isChecked.
                registerModel.setCheckBoxSelected(termsCheckBox.isChecked());
                registerModel.persist();
            }
        });

        agreeToTheTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "agree to the" label toggles the box, so it acts as part of the checkbox's
                // tap target.
                termsCheckBox.toggle();
            }
        });
    }

	@Override
	public void startEnterAnimation() {

		// Arriving from the welcome screen the form slides in from the right; from any other
		// screen it slides in from the left.
		if (app.previousFragment instanceof WelcomeFragment) {
			runAnimation(slideInFromRightAnimation);
		} else {
			runAnimation(slideInFromLeftAnimation);
		}
	}

	@Override
	public void startExitAnimation() {
		// The exit is chosen by the screen being shown next: welcome slides this form out to the
		// right, login runs the flip, and anything else slides it out to the left.
		if (app.lastShownFragment instanceof WelcomeFragment) {
            runAnimation(slideOutToRightAnimation);
		} else if (app.lastShownFragment instanceof LoginFragment) {
			// animateTransition reads loginFragment, which is assigned only after a successful
			// registration.
			animateTransition();
		} else {
			runAnimation(slideOutToLeftAnimation);
		}
	}

    /**
     * Adds the SMS_ERROR_DESC JSON field to the fields ServerResponse already maps, so the
     * callback can report a failed SMS on its own.
     */
    class RegisterResponse extends ServerResponse {
        @SerializedName("SMS_ERROR_DESC")
        public String smsErrorDesc;
    }

    /**
     * The pressed button index is ignored, so the form resets however the success alert is closed.
     */
    private AlertDialogPresenter.ClickListener afterSuccessListener = new AlertDialogPresenter.ClickListener() {
        @Override
        public void onButtonClicked(int which) {
            resetForm();
        }
    };

    private ResultListener registerCallback = new ResultListener() {
        @Override
        public void onResult(String result) {
            // An errorCode of "0" means success. The login screen is then filled from newUser, so
            // newUser must still be the user this request sent.
            RegisterResponse userResponse = app.gson.fromJson(result, RegisterResponse.class);
            if (userResponse.errorCode.equals("0")) {
                loginFragment = (LoginFragment) app.getFragment(LoginFragment.class);
                loginFragment.setEmail(newUser.getEmail());
                loginFragment.setPassword(newUser.getPassword());
                loginFragment.checkRememberMe();
                app.markLoginSuccessful();
                // When isHalaalBuild() is true the form resets at once. Otherwise the reset
                // waits for the validation-email alert to be dismissed.
                if (app.isHalaalBuild()) {
                    resetForm();
                } else {
                    app.alertPresenter.showAlert(
                            app.getResources()
                                    .getString(R.string.result),
                            app.getResources()
                                    .getString(R.string.we_have_sent_a_validation_email),
                            afterSuccessListener);
                }
            } else {
                // Errors are picked in priority order: a description containing the
                // duplicate-entry text first, then an SMS status equal to the not-sent text, then
                // the general message.
                if (userResponse.errorDesc != null && userResponse.errorDesc.contains(app.getResources().getString(R.string.duplicate_entry))) {
                    app.alertPresenter.showAlert("Result", app.getResources()
                            .getString(R.string.duplicate_entry_error_message));
                } else {
                    if (userResponse.smsErrorDesc != null && userResponse.smsErrorDesc.equals(app.getResources().getString(R.string.not_sent))) {
                        app.alertPresenter.showAlert("Result", app.getResources()
                                .getString(R.string.sms_failed));
                    } else {
                        app.alertPresenter.showAlert("Result", app.getResources()
                                .getString(R.string.general_registration_error_message));
                    }
                }
            }
        }
    };

	/**
	 * Copies both screens' drawing caches into bitmaps on the background fragment's two animation
	 * views. The register snapshot turns from 0 to 90 degrees over the first half of the long
	 * duration, then the login snapshot turns from -90 to 0 over the second half, both around this
	 * view's centre. For example, a duration of 600 ms gives two 300 ms halves, with the flip-in
	 * starting at 300 ms.
	 */
	private void animateTransition() {
        //get the background fragment
        TransitionBackgroundFragment backgroundFragment =
                (TransitionBackgroundFragment) app.getFragment(TransitionBackgroundFragment.class);
        //turn on the drawing cache for the views, then pass the bitmaps to the background fragment
        //for rendering
        fragmentView.setDrawingCacheEnabled(true);
        BitmapDrawable firstFragmentBackground = new BitmapDrawable(fragmentView.getDrawingCache());
        backgroundFragment.firstAnimationView.setBackgroundDrawable(firstFragmentBackground);
        loginFragment.fragmentView.setDrawingCacheEnabled(true);
        BitmapDrawable backFragmentBackground = new BitmapDrawable(loginFragment.fragmentView.getDrawingCache());
        backgroundFragment.secondAnimationView.setBackgroundDrawable(backFragmentBackground);

        // calculate half of the transition length
        int inAnimationDuration = app.getResources().getInteger(R.integer.long_animation_duration) / 2;

        // Dividing by 2f keeps the half pixel for odd sizes; a width of 1081 gives a pivot of
        // 540.5 rather than 540.
        final float centerX = fragmentView.getWidth() / 2f;
        final float centerY = fragmentView.getHeight() / 2f;

        Animation rotateOut = createFlipOutAnimation(backgroundFragment, inAnimationDuration, centerX, centerY);
        backgroundFragment.firstAnimationView.startAnimation(rotateOut);

        Animation rotateIn = createFlipInAnimation(backgroundFragment, loginFragment, inAnimationDuration, centerX, centerY);
        backgroundFragment.secondAnimationView.startAnimation(rotateIn);
        backgroundFragment.animationBackgroundView.setVisibility(View.VISIBLE);
        backgroundFragment.firstAnimationView.setVisibility(View.VISIBLE);
        backgroundFragment.secondAnimationView.setVisibility(View.VISIBLE);
	}

    private Animation createFlipInAnimation(final TransitionBackgroundFragment backgroundFragment,
                                             final BaseFragment target,
                                             int inAnimationDuration, float centerX, float centerY) {
        // Starts edge-on at -90 degrees and ends flat at 0, mirroring the flip-out's 0 to 90, so
        // the two halves meet edge-on at the midpoint.
        Animation rotateIn = new FlipAnimation(-90f,
                0f,
                centerX,
                centerY,
                0.75f,
                FlipAnimation.FlipDirection.SCALE_UP);
        rotateIn.setDuration(inAnimationDuration);
        rotateIn.setInterpolator(interpolator);
        // The start offset equals the duration, so this half begins just as the flip-out ends.
        rotateIn.setStartOffset(inAnimationDuration);
        Animation.AnimationListener inAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // hide the animation views again
                backgroundFragment.animationBackgroundView.setVisibility(View.GONE);
                backgroundFragment.secondAnimationView.setVisibility(View.GONE);
                // This runs only when the second half ends, so the app's transition is closed and
                // scheduleFinish is called on the target after the whole flip has played.
                app.endTransition();
                target.scheduleFinish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        rotateIn.setAnimationListener(inAnimationListener);
        return rotateIn;
    }

    private Animation createFlipOutAnimation(final TransitionBackgroundFragment backgroundFragment,
                                            int inAnimationDuration, float centerX, float centerY) {
        Animation rotateOut = new FlipAnimation(0.0f,
                90f,
                centerX,
                centerY,
                0.75f,
                FlipAnimation.FlipDirection.SCALE_DOWN);
        rotateOut.setDuration(inAnimationDuration);
        rotateOut.setInterpolator(interpolator);
        Animation.AnimationListener outAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // hide the first fragment's animation view
                backgroundFragment.firstAnimationView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        rotateOut.setAnimationListener(outAnimationListener);

        return rotateOut;
    }

    @Override
    public void onOrientationChanged(boolean isLandscape) {
        super.onOrientationChanged(isLandscape);
        updateTermsVisibility();
    }

    protected void updateTermsVisibility() {
        // In landscape one combined label replaces the separate "terms" and "conditions" labels.
        // All three share one touch listener, so either layout opens the terms page.
        if (app.isLandscape) {
            termsTextView.setVisibility(View.GONE);
            conditionsTextView.setVisibility(View.GONE);
            termsAndConditionsTextView.setVisibility(View.VISIBLE);
        } else {
            termsTextView.setVisibility(View.VISIBLE);
            conditionsTextView.setVisibility(View.VISIBLE);
            termsAndConditionsTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds navigation first, so login is shown with welcome beneath it on the back stack. It
     * then blanks and persists every draft value and clears the views, including the referral
     * code, which the model never stored.
     */
    private void resetForm() {
        ((TransitionBackgroundFragment) app.getFragment(TransitionBackgroundFragment.class)).resetNavigation();
        app.clearBackStack();
        app.showFragmentInternal(LoginFragment.class, false);
        app.pushBackStack(WelcomeFragment.class);
        registerModel.setFirstName("");
        registerModel.setSurname("");
        registerModel.setMobile("");
        registerModel.setEmail("");
        registerModel.setPassword("");
        registerModel.setConfirmPassword("");
        registerModel.setCheckBoxSelected(false);
        registerModel.persist();
        firstNameEditText.clear();
        surnameEditText.clear();
        mobileEditText.clear();
        emailEditText.clear();
        passwordEditText.clear();
        confirmPasswordEditText.clear();
        referralCodeEditText.clear();
        termsCheckBox.setCheckedSuppressingAnimation(false, true);
    }

}
