/*
 * Screen for requesting a password reset by email. The submit button checks that the email is
 * non-empty and valid and that the network is up, then sends it to the backend;
 * passwordResetCallback reads the JSON reply and shows a success or no-record alert. The typed
 * email lives in a persisted ForgotPasswordModel that onReady loads, and each edit is saved.
 * setEmail lets other screens prefill the field once onReady has loaded the model.
 */
package za.co.zalrenor.fragment;

import android.view.View;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.model.fragment.ForgotPasswordModel;
import za.co.zalrenor.tasks2.ResultListener;
import za.co.zalrenor.tasks2.ServerResponse;
import za.co.zalrenor.widget.SmartEditText;
import za.co.zalrenor.widget.TextSelectionListener;

public class ForgotPasswordFragment extends OverlayFragment {

  // fields.
  private SmartEditText emailField = null;
  private ForgotPasswordModel model = null;


  // constructor.
  public ForgotPasswordFragment() {
    super();
    parentClass = TransitionBackgroundFragment.class;
    layoutResId = R.layout.fragment_forgot_password;
    enterAnimResId = R.anim.slide_in_from_right;
    exitAnimResId = R.anim.slide_out_to_right;
    showBackLabel = false;
    preloadClasses.add(LoginFragment.class);
  }


  @Override
  protected void attachView() {
    super.attachView();
    emailField = (SmartEditText)fragmentView.findViewById(R.id.emailEditText);
    initSubmitButton();
  }


  private void initSubmitButton() {
    fragmentView.findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // check the email and make a request for reset password.
        if(emailField.getValue().length() > 0) {
          if(validateField(emailField)) {
            if(app.isNetworkConnected()) {
              app.backend.sendEmailRequest(emailField.getValue(), passwordResetCallback);
            }
            else {
              app.alertPresenter.showOffline();
            }
          }
          else {
            app.alertPresenter.showAlert(app.getResources().getString(R.string.invalid), app.getResources().getString(R.string.please_enter_a_valid_email));
          }
        }
        else {
          app.alertPresenter.showAlert(app.getResources().getString(R.string.incomplete), app.getResources().getString(R.string.please_enter_an_email));
        }
      }
    });
  }


  @Override
  public void onReady() {
    // load the model.
    model = ForgotPasswordModel.find();
    // The model is reloaded each time the screen becomes ready. The stored email is restored
    // before the change listener is attached, and from then on every edit is persisted at once.
    emailField.setValue(model.getEmail());

    // listen for email changes.
    emailField.setOnChangeListener(new TextSelectionListener() {
      @Override
      public void onValueChanged(String email) {
        model.setEmail(email);
        model.persist();
      }
    });
  }


  // callback for password reset.
  private ResultListener passwordResetCallback = new ResultListener() {   
    @Override
    public void onResult(String resultString) {
      // The reply is parsed into ServerResponse. An errorCode of "0" counts as success, and any
      // other code is reported as no record of that email.
      ServerResponse response = app.gson.fromJson(resultString, ServerResponse.class);
      
      if(response.errorCode.equals("0")) {
        app.alertPresenter.showAlert("Result", app.getResources().getString(R.string.your_temporary_password_has_been_sent));
      }
      else {
        app.alertPresenter.showAlert("Result", app.getResources().getString(R.string.we_have_no_record_of_that_email));
      }
    }
  };


  // fill in the email from an external source e.g. LoginFragment.
  public void setEmail(String email) {
    // Before onReady has loaded the model the call does nothing, so an email passed that early is
    // dropped. After that, the field and the model are both updated and persisted.
    if(model != null) {
      emailField.setValue(email);
      model.setEmail(email);
      model.persist();
    }
  }
}
