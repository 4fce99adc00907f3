/*
 * Login screen. The login button validates the email and password fields; if the email matches the
 * user already in the model it opens RestaurantsFragment directly, and otherwise it sends the
 * credentials to the backend. loginCallback parses the JSON reply and rejects users blocked by the
 * call-centre-only setting or not yet active. For an accepted user it sets the current user, the
 * role-based modes and the saved user, then shows the next screen and starts background work.
 * Credentials and the remember-me choice live in a persisted LoginModel loaded in onReady, and
 * edits are saved only while remember me is checked. The back label and the slide animations
 * depend on the previously shown fragment.
 */
package za.co.zalrenor.fragment;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.model.Role;
import za.co.zalrenor.model.User;
import za.co.zalrenor.model.fragment.LoginModel;
import za.co.zalrenor.tasks2.JsonNodeHolder;
import za.co.zalrenor.tasks2.ResultListener;
import za.co.zalrenor.util.StringUtil;
import za.co.zalrenor.widget.CheckBox;
import za.co.zalrenor.widget.SmartEditText;
import za.co.zalrenor.widget.TextSelectionListener;

public class LoginFragment extends OverlayFragment {

  // instance fields.
  private Animation slideInFromLeft, slideInFromRight, slideOutToLeft, slideOutToRight, fadeIn;
  private LinearInterpolator interpolator;
  private SmartEditText emailField = null, passwordField = null;
  private CheckBox rememberMeCheckBox = null;
  private TextView rememberMeLabel = null;
  private View lineAboveFooter = null;
  private WelcomeFragment secondaryFragment = null;
  private LoginModel loginModel = null;
  /**
   * It is fetched on the first forgot-password click and reused after that.
   */
  private ForgotPasswordFragment forgotPasswordFragment = null;
  /**
   * findCredentialFields fills this with email, then password; the login button passes the whole
   * list to validateFields.
   */
  private ArrayList<SmartEditText> credentialFields = new ArrayList<SmartEditText>();
  private TextView versionView = null;


  // constructor.
  public LoginFragment() {
    super();
    parentClass = TransitionBackgroundFragment.class;
    layoutResId = R.layout.fragment_login;
    preloadClasses.add(RestaurantsFragment.class);
    preloadClasses.add(WelcomeFragment.class);
    preloadClasses.add(ForgotPasswordFragment.class);
  }


  @Override
  protected boolean canPop() {
    return !app.isLoggedIn();
  }


  private boolean isCallCentreAllowed(User user) {
    // Every user passes when app.isOnlyCallCentreAgents() is false; otherwise only users with role
    // 21 pass. For example, with the setting on, a user without role 21 gets false, and
    // loginCallback shows the call-centre-only alert.
    return !app.isOnlyCallCentreAgents() || user.hasRole(21);
  }


  // set the button actions.
  @Override
  protected void attachView() {
    super.attachView();
    lineAboveFooter = fragmentView.findViewById(R.id.lineAboveFooter);
    initVersionLabel();
    findCredentialFields();
    initForgotPasswordButton();
    initLoginButton();
  }


  // show the app version.
  private void initVersionLabel() {
    // If the package info lookup throws, the label stays an empty string and the exception is only
    // printed.
    String version = "";
    versionView = (TextView)fragmentView.findViewById(R.id.versionTextView);
    try {
      version = "v " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    versionView.setText(version);
  }


  @Override
  protected void updateBackLabel() {
    // The line above the footer is shown by default and hidden only when logged in, where the back
    // label is blank. When not logged in, coming from ProfileFragment, RegisterFragment or
    // RestaurantsFragment, or with no previous fragment, gives the Welcome label; any other
    // previous fragment gives app.getTopFragmentTitle().
    super.updateBackLabel();
    lineAboveFooter.setVisibility(View.VISIBLE);
    if(app.isLoggedIn()) {
      headerBar.setBackLabel("");
      lineAboveFooter.setVisibility(View.GONE);
    }
    else if(app.previousFragment instanceof ProfileFragment || app.previousFragment instanceof RegisterFragment) {
      headerBar.setBackLabel(app.getResources().getString(R.string.welcome));
    }
    else {
      if(app.previousFragment == null || app.previousFragment instanceof RestaurantsFragment) {
        headerBar.setBackLabel(app.getResources().getString(R.string.welcome));
      }
      else {
        headerBar.setBackLabel(app.getTopFragmentTitle());
      }
    }
  }


  // load animations.
  @Override
  protected void loadAnimations() {
    // The slide-ins and the fade get listeners through loadAnimationWithListener, while the
    // slide-outs use plain loadAnimation.
    slideInFromLeft = loadAnimationWithListener(R.anim.slide_in_from_left);
    slideInFromRight = loadAnimationWithListener(R.anim.slide_in_from_right);
    slideOutToLeft = loadAnimation(R.anim.slide_out_to_left);
    slideOutToRight = loadAnimation(R.anim.slide_out_to_right);
    fadeIn = loadAnimationWithListener(R.anim.fade_in);
    interpolator = new LinearInterpolator();
  }


  // find the credential fields and the remember me views.
  private void findCredentialFields() {
    emailField = (SmartEditText)fragmentView.findViewById(R.id.emailEditText);
    passwordField = (SmartEditText)fragmentView.findViewById(R.id.passwordEditText);
    rememberMeCheckBox = (CheckBox)fragmentView.findViewById(R.id.rememberMeCheckBox);
    rememberMeLabel = (TextView)fragmentView.findViewById(R.id.rememberMeTextView);
    credentialFields.add(emailField);
    credentialFields.add(passwordField);
  }


  // initialise the UI with values from the model. When the view is ready to be shown.
  @Override
  public void onReady() {

    // load the model.
    loginModel = LoginModel.find();
    // The fields and the check box are filled from the persisted model each time onReady runs,
    // before the listeners below are attached.
    emailField.setValue(loginModel.getEmail());
    passwordField.setValue(loginModel.getPassword());
    rememberMeCheckBox.setCheckedSuppressingAnimation(loginModel.isRememberMeCheckBoxSelected(), true);

    // listen for email changes and store it.
    emailField.setOnChangeListener(new TextSelectionListener() {
      @Override
      public void onValueChanged(String email) {
        // Edits are persisted only while the model's remember-me flag is set. With it off, typing
        // leaves the stored email and password as they were, which is empty after an uncheck.
        if(loginModel.isRememberMeCheckBoxSelected()) {
          loginModel.setEmail(email);
          loginModel.persist();
        }
      }
    });

    // listen for password changes and store it.
    passwordField.setOnChangeListener(new TextSelectionListener() {
      @Override
      public void onValueChanged(String password) {
        if(loginModel.isRememberMeCheckBoxSelected()) {
          loginModel.setPassword(password);
          loginModel.persist();
        }
      }
    });

    // get the value of rememberMeCheckBox when it changes.
    rememberMeCheckBox.setOnChangeListener(new TextSelectionListener() {
      @Override
      public void onValueChanged(String value) {
        // Checking copies the current field values into the model, and unchecking blanks the
        // stored email and password. Either way the model is persisted, and the field listeners
        // above start or stop saving from this point.
        loginModel.setRememberMeCheckBoxSelected(rememberMeCheckBox.isChecked());

        if(rememberMeCheckBox.isChecked()) {
          loginModel.setRememberMeCheckBoxSelected(true);
          loginModel.setEmail(emailField.getValue());
          loginModel.setPassword(passwordField.getValue());
        }
        else {
          loginModel.setRememberMeCheckBoxSelected(false);
          loginModel.setEmail("");
          loginModel.setPassword("");
        }
        loginModel.persist();
      }
    });

    rememberMeLabel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        rememberMeCheckBox.toggle();
      }
    });
  }


  // fill in the email from an external source.
  public void setEmail(String email) {
    // Like the email setter in ForgotPasswordFragment, this does nothing until onReady has loaded
    // loginModel.
    if(loginModel != null) {
      emailField.setValue(email);
      loginModel.setEmail(email);
      loginModel.persist();
    }
  }


  // fill in the password from an external source.
  public void setPassword(String password) {
    // This is ignored before onReady; afterwards the password is shown and persisted whatever the
    // remember-me state.
    if(loginModel != null) {
      passwordField.setValue(password);
      loginModel.setPassword(password);
      loginModel.persist();
    }
  }


  // return true if the rememberMeCheckBox is checked.
  public boolean isRememberMeChecked() {
    // Returns false before onReady has loaded the model.
    return loginModel != null && loginModel.isRememberMeCheckBoxSelected();
  }


  // check remember me.
  public void checkRememberMe() {
    rememberMeCheckBox.setCheckedSuppressingAnimation(true, true);
  }


  // show the forgot password screen, passing on the entered email.
  private void initForgotPasswordButton() {

    fragmentView.findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The email is passed on only when it is non-empty and valid, but the forgot-password
        // screen is shown in every case. Its setEmail takes effect only after that screen's own
        // onReady has loaded its model.
        String email = emailField.getValue();

        if(email.length() > 0) {
          if(emailField.isValid()) {
            if(forgotPasswordFragment == null) forgotPasswordFragment = (ForgotPasswordFragment)app.getFragment(ForgotPasswordFragment.class);
            forgotPasswordFragment.setEmail(email);
          }
        }
        // show the forgot password fragment.
        app.showFragment(ForgotPasswordFragment.class);
      }
    });
  }


  // set the login button action.
  private void initLoginButton() {
    fragmentView.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        
        // Both credential fields must pass validateFields, or the invalid-values alert is shown.
        // When the email equals the current user's, no backend call is made and
        // RestaurantsFragment opens directly.
        if(validateFields(credentialFields)) {

          // log in automatically if it is the local user.
          if(isCurrentUserEmail()) {
            app.showFragment(RestaurantsFragment.class);
          } else {
            // log in the external user.
            if(app.isNetworkConnected()) {
              // The loading dialog opens before the request, and loginCallback hides it as its
              // first step.
              app.loadingDialog.show();
              app.backend.login(emailField.getValue(), passwordField.getValue(), loginCallback);
            }
            else {
               app.alertPresenter.showOffline();
            }
          }
        }
        else {
          app.alertPresenter.showInvalidValues();
        }
      }
    });
  }


  // callback for login.
  private ResultListener loginCallback = new ResultListener() {
    @Override
    public void onResult(String resultString) {
      // The dialog is hidden before any branch runs, so it closes on every outcome.
      app.loadingDialog.hide();

      // parse the json.
      JsonNodeHolder node = app.gson.fromJson(resultString, JsonNodeHolder.class);

      // check if the username and password were correct.
      if(node != null && node.jsonNode != null) {
        
        // A node holding a JSON object is read as a User. A non-object node means the email and
        // password did not match. A null result or null node is an unknown error, reported to the
        // backend with the raw reply base64-encoded.
        if(node.jsonNode.isJsonObject()) {
          User user = app.gson.fromJson(node.jsonNode, User.class);

          // check if the user is allowed to log in.
          if(!isCallCentreAllowed(user)) {
            app.alertPresenter.showAlert(app.getString(R.string.result), app.getString(R.string.only_call_centre_agents));
          }
          // check if the user has been validated.
          else if(!user.isActive()) {
            app.alertPresenter.showAlert(app.getString(R.string.result), app.getString(R.string.we_have_sent_a_validation_email));
          }
          else {
            // log in the current user.
            app.model.setCurrentUser(user);
            // The mode flags come from the user's roles; role 21 drives call-centre mode, as it
            // does in isCallCentreAllowed.
            app.setBrowserKioskMode(user.hasRole(Role.BROWSER_KIOSK));
            app.setKioskMode(user.hasRole(Role.KIOSK_MODE));
            app.setCallCentreMode(user.hasRole(21));
            app.setDispatcherMode(user.hasRole(Role.DISPATCHER));
            app.markLoginSuccessful();
            app.saveMostRecentUser(String.valueOf(user.getIdUser()), user.getFullName());
            app.removeRestaurantsWithMenus();
            // For non-dispatchers the next screen is whatever FooterButtonFragment.getTargetClass
            // returns; removeCurrentFromStack is set just before it is shown.
            FooterButtonFragment footerBehavior = (FooterButtonFragment)app.getFragment(FooterButtonFragment.class);
            app.removeCurrentFromStack = true;
            // A dispatcher goes to the drivers screen, as SplashFragment.showDrivers does.
            app.showFragment(app.isDispatcherMode() ? DriversFragment.class : footerBehavior.getTargetClass());
            app.taskScheduler.runUpdateIfNeeded();

            // Device registration, background sync and the extra fetches run only if the network
            // is connected at this moment. Users with role 21 also fetch hotels, and dispatchers
            // fetch delivery info with the fixed argument 2622.
            if(app.isNetworkConnected()) {
              app.backend.registerDevice();
              app.backend.startBackgroundSync();

              if(app.model.getCurrentUser().hasRole(21)) {
                app.backend.fetchHotels();
              }
              if(app.isDispatcherMode()) {
                app.backend.fetchDeliveryInfo(2622);
              }
            }
          }
        }
        else {
          // alert the user that the email account and password did not match.
          app.alertPresenter.showAlert(app.getResources().getString(R.string.result), app.getResources().getString(R.string.the_email_and_password_that_you));
        }
      }
      else {
        // alert the user that there was an error.
        app.alertPresenter.showAlert(app.getResources().getString(R.string.result), app.getResources().getString(R.string.apologies_unknown_error_while_logging_in));

        // report the error.
        String resultStringField = "\\n*resultString:* " + StringUtil.base64Encode(resultString);
        // The error report sends the encoded reply text with a literal backslash-n prefix, as the
        // string escapes show.
        app.backend.logError("LoginFragment", "handleBackendResult", "ERROR", "User was not able to login.\\n" + resultStringField);
      }
    }
  };


  // returns true if the logged in user has logged in with current email.
  private boolean isCurrentUserEmail() {
    User currentUser = app.model.getCurrentUser();
    // Returns false when the model holds no user. String.equals is case-sensitive, so an email
    // differing only in case counts as a different user.
    return currentUser != null && currentUser.getEmail().equals(emailField.getValue());
  }


  // animate in from the side.
  @Override
  public void startEnterAnimation() {
    // From WelcomeFragment it slides in from the right; after RegisterFragment, ProfileFragment or
    // SplashFragment no enter animation runs; any other case slides in from the left.
    if(app.previousFragment instanceof WelcomeFragment ) {
      runAnimation(slideInFromRight);
    }
    else if(!(app.previousFragment instanceof RegisterFragment || app.previousFragment instanceof ProfileFragment || app.previousFragment instanceof SplashFragment)) {
      runAnimation(slideInFromLeft);
    }
  }


  // animate out to the side.
  @Override
  public void startExitAnimation() {
    // The exit side is chosen from lastShownFragment rather than previousFragment: it goes right
    // toward WelcomeFragment and left otherwise.
    if(app.lastShownFragment instanceof WelcomeFragment) {
      runAnimation(slideOutToRight);
    }
    else {
      runAnimation(slideOutToLeft);
    }
  }
}
