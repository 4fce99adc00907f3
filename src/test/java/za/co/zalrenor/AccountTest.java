/*
 * Runs the account screens end to end under Robolectric. Each test launches the app, types into
 * real fields and clicks through the fragments. It then checks the screen shown, the alerts raised
 * and the JSON the backend stored.
 */
package za.co.zalrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import za.co.zalrenor.backend.Store;
import za.co.zalrenor.fragment.ForgotPasswordFragment;
import za.co.zalrenor.fragment.LoginFragment;
import za.co.zalrenor.fragment.RegisterFragment;
import za.co.zalrenor.fragment.RestaurantsFragment;
import za.co.zalrenor.model.fragment.LoginModel;

/** Register, log in, forgot password, log out. */
public class AccountTest extends AppHarness {

    /** Types into a form field as a user does: focus it, type, move on (the field validates on leaving). */
    private void enter(int id, String text) {
        View v = view(id);
        // The clearFocus at the end is what runs that check; a field given text without the focus
        // change would go unchecked before the next click.
        v.requestFocus();
        ((TextView) v).setText(text);
        v.clearFocus();
    }

    /** Waits for the alert with this message and closes it with its OK button. */
    private void expectAlert(int message) {
        // Polls until the shown alert carries exactly this string. It then presses OK on every
        // still-showing dialog that has an okButton, so older alerts left open are closed too.
        waitFor("alert: " + app.getString(message), () -> app.getString(message).equals(alertMessage()));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.okButton) != null) {
                dialog.findViewById(R.id.okButton).performClick();
            }
        }
        settle();
    }

    private int storedCount(String list) {
        synchronized (backend.getStore()) {
            return backend.getStore().list(list).size();
        }
    }

    private void fillRegisterForm(String email, String mobile, String confirmPassword) {
        // Names and referral code are fixed, so the refusal cases vary only the email, the mobile
        // and the confirm password.
        enter(R.id.firstNameEditText, "Nomsa");
        enter(R.id.surnameEditText, "Dlamini");
        enter(R.id.mobileEditText, mobile);
        enter(R.id.emailEditText, email);
        enter(R.id.passwordEditText, "pass123");
        enter(R.id.confirmPasswordEditText, confirmPassword);
        enter(R.id.referralCodeEditText, "FRIEND1");
    }

    private void enterLogin(String email, String password) {
        enter(R.id.emailEditText, email);
        enter(R.id.passwordEditText, password);
        click(R.id.loginButton);
    }

    @Test
    public void registerThenLogIn() throws Exception {
        launch();
        click(R.id.registerButton);
        waitForScreen(RegisterFragment.class);
        fillRegisterForm("nomsa@example.com", "082 555 1234", "pass123");
        click(R.id.agreeToTheTextView);
        click(R.id.registerButton);
        expectAlert(R.string.we_have_sent_a_validation_email);

        String link;
        synchronized (backend.getStore()) {
            JsonObject user = backend.getStore().userByEmail("nomsa@example.com");
            assertNotNull(user);
            assertEquals("Nomsa", Store.str(user, "firstname"));
            assertEquals("Dlamini", Store.str(user, "surname"));
            assertEquals("pass123", Store.str(user, "_password"));
            assertEquals("FRIEND1", Store.str(Store.obj(user, "referralCode"), "code"));
            JsonArray outbox = backend.getStore().list("outbox");
            // The last outbox entry is the mail just sent; its body is opened as a URL below.
            link = Store.str(outbox.get(outbox.size() - 1).getAsJsonObject(), "body");
        }

        // The form hands the new credentials to the login screen; the user follows the mail's link, then logs in.
        waitForScreen(LoginFragment.class);
        assertEquals("nomsa@example.com", ((TextView) view(R.id.emailEditText)).getText().toString());
        assertEquals("pass123", ((TextView) view(R.id.passwordEditText)).getText().toString());
        // The stream is read to the end so the request has finished before the login click.
        try (InputStream in = new URL(link).openStream()) {
            in.readAllBytes();
        }
        click(R.id.loginButton);
        waitForScreen(RestaurantsFragment.class);
        assertEquals("nomsa@example.com", app.model.getCurrentUser().getEmail());
    }

    @Test
    public void registerFormRefusesBadInput() {
        launch();
        click(R.id.registerButton);
        waitForScreen(RegisterFragment.class);
        // Counted up front so the end can show that none of the refused attempts added a user.
        int users = storedCount("users");

        click(R.id.registerButton);
        expectAlert(R.string.please_enter_valid_values);
        // The next three attempts each break one field: an email without @, a five-digit mobile,
        // then a confirm password that does not match.
        fillRegisterForm("nomsa.example.com", "082 555 1234", "pass123");
        // The terms box is ticked here and stays ticked through the next two attempts, so only the
        // bad field is to blame.
        click(R.id.agreeToTheTextView);
        click(R.id.registerButton);
        expectAlert(R.string.please_enter_valid_values);
        fillRegisterForm("nomsa@example.com", "12345", "pass123");
        click(R.id.registerButton);
        expectAlert(R.string.please_enter_valid_values);
        fillRegisterForm("nomsa@example.com", "082 555 1234", "other");
        click(R.id.registerButton);
        expectAlert(R.string.please_enter_valid_values);

        fillRegisterForm("nomsa@example.com", "082 555 1234", "pass123");
        // A second click unticks the box, so this otherwise valid form fails only on the terms.
        click(R.id.agreeToTheTextView);
        click(R.id.registerButton);
        expectAlert(R.string.please_agree_to_the_terms);

        // This email already belongs to a stored user, so the server answers with the duplicate
        // error.
        fillRegisterForm("thandi@example.com", "082 555 1234", "pass123");
        click(R.id.agreeToTheTextView);
        click(R.id.registerButton);
        expectAlert(R.string.duplicate_entry_error_message);
        assertEquals(users, storedCount("users"));
        assertEquals("RegisterFragment", screenName());
    }

    @Test
    public void logInRefusesWrongPasswordAndSetsModesFromRoles() {
        launch();
        openLogin();

        // Empty fields get the generic alert rather than the wrong-credentials alert.
        click(R.id.loginButton);
        expectAlert(R.string.please_enter_valid_values);
        // A known email with a wrong password gets the mismatch alert and sets no current user.
        enterLogin("callcentre@example.com", "wrong");
        expectAlert(R.string.the_email_and_password_that_you);
        assertNull(app.model.getCurrentUser());

        // Ticks remember me, which is why LoginModel.find returns these credentials afterwards.
        click(R.id.rememberMeTextView);
        enterLogin("callcentre@example.com", "agent123");
        // Also waits for the transition to end, so screenName reads the screen the login leads to.
        waitFor("logged in", () -> app.model.getCurrentUser() != null && !app.isTransitionInProgress());
        assertEquals("RestaurantsFragment", screenName());
        // The call-centre account's roles switch on call-centre mode and none of the other three
        // modes.
        assertTrue(app.isCallCentreMode());
        assertFalse(app.isDispatcherMode() || app.isKioskMode() || app.isInBrowserKioskMode());
        assertEquals("callcentre@example.com", LoginModel.find().getEmail());
        assertEquals("agent123", LoginModel.find().getPassword());
        waitFor("device registered after login", () -> storedCount("devices") == 1);
    }

    @Test
    public void forgotPasswordSendsTemporaryPasswordToKnownEmailsOnly() {
        launch();
        openLogin();
        // Typed on the login screen; the assertion below shows the forgot-password form takes it
        // over.
        enter(R.id.emailEditText, "thandi@example.com");
        click(R.id.forgotPassword);
        waitForScreen(ForgotPasswordFragment.class);
        assertEquals("thandi@example.com", ((TextView) view(R.id.emailEditText)).getText().toString());

        click(R.id.submitButton);
        expectAlert(R.string.your_temporary_password_has_been_sent);
        synchronized (backend.getStore()) {
            JsonArray outbox = backend.getStore().list("outbox");
            assertEquals("thandi@example.com", Store.str(outbox.get(outbox.size() - 1).getAsJsonObject(), "to"));
            // The stored password no longer matches the old one, so a temporary one replaced it.
            assertFalse("secret1".equals(Store.str(backend.getStore().userByEmail("thandi@example.com"), "_password")));
        }

        // An unknown, an empty and a malformed email each get their own alert.
        enter(R.id.emailEditText, "nobody@example.com");
        click(R.id.submitButton);
        expectAlert(R.string.we_have_no_record_of_that_email);
        enter(R.id.emailEditText, "");
        click(R.id.submitButton);
        expectAlert(R.string.please_enter_an_email);
        enter(R.id.emailEditText, "nobody");
        click(R.id.submitButton);
        expectAlert(R.string.please_enter_a_valid_email);
        // A total of one shows the outbox held nothing before the first request, and that none of
        // the three refused requests sent mail.
        assertEquals(1, storedCount("outbox"));
    }

    @Test
    public void logOutFromProfile() {
        logIn("thandi@example.com", "secret1");
        // Restaurant 7 is one of Thandi's favourites on the backend. Waiting for it marks the
        // point where the app has merged her favourites into its list.
        waitFor("the synced list shows Thandi's favourite", () -> {
            synchronized (app.model.allRestaurants) {
                return app.model.findRestaurant(7) != null && app.model.findRestaurant(7).isFavourite();
            }
        });
        openProfile();
        assertEquals("Logged in as Thandi " + app.model.getCurrentUser().getSurname(),
                ((TextView) view(R.id.userTextView)).getText().toString());

        click(R.id.logoutButton);
        waitForScreen(LoginFragment.class);
        // Logging out clears the current user as well as returning to the login screen.
        assertNull(app.model.getCurrentUser());
    }
}
