/*
 * Robolectric tests of the profile screens against the fake backend: updating personal details, a
 * refused update, changing the password (with its effect on the remembered login), password
 * validation, notification settings and feedback. Every check of server state goes through
 * storedUser(), which deep-copies backend user 1 under the store's monitor, so the assertions read
 * a snapshot. Invalid input is checked through the alert message and a backend record that stays
 * unchanged.
 */
package za.co.zalrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.fragment.FeedbackFragment;
import za.co.zalrenor.fragment.LoginFragment;
import za.co.zalrenor.fragment.NotificationSettingsFragment;
import za.co.zalrenor.fragment.PersonalDetailsFragment;
import za.co.zalrenor.fragment.ProfileFragment;
import za.co.zalrenor.fragment.UpdatePasswordFragment;
import za.co.zalrenor.widget.BinaryChoice;

/** Personal details, password, notification settings, feedback. */
public class ProfileSettingsTest extends AppHarness {

    @Test
    public void updatePersonalDetails() {
        logIn("thandi@example.com", "secret1");
        openProfile();
        click(R.id.personalDetailsTextView);
        waitForScreen(PersonalDetailsFragment.class);
        assertEquals("Thandi", text(R.id.firstNameEditText));
        type(R.id.firstNameEditText, "Thandeka");
        type(R.id.surnameEditText, "Zulu");
        type(R.id.mobileEditText, "+27829998888");
        type(R.id.emailEditText, "thandeka@example.com");
        click(R.id.updateButton);
        waitForScreen(ProfileFragment.class);
        // The update reached the backend record, not just the form.
        JsonObject user = storedUser();
        assertEquals("Thandeka", user.get("firstname").getAsString());
        assertEquals("Zulu", user.get("surname").getAsString());
        assertEquals("+27829998888", user.get("mobile").getAsString());
        assertEquals("thandeka@example.com", user.get("email").getAsString());

        click(R.id.personalDetailsTextView);
        waitForScreen(PersonalDetailsFragment.class);
        assertEquals("Thandeka", text(R.id.firstNameEditText));
        assertEquals("Zulu", text(R.id.surnameEditText));
        assertEquals("+27829998888", text(R.id.mobileEditText));
        assertEquals("thandeka@example.com", text(R.id.emailEditText));
    }

    /** A refused update (the email is another account's) is reported, and the edits still ask before leaving. */
    @Test
    public void refusedUpdateKeepsTheEdits() {
        logIn("thandi@example.com", "secret1");
        openProfile();
        click(R.id.personalDetailsTextView);
        waitForScreen(PersonalDetailsFragment.class);
        type(R.id.emailEditText, "pieter@example.com");
        click(R.id.updateButton);
        // The update is refused with an alert because the email belongs to another account.
        waitFor("the refusal", () -> alert() != null);
        answer(R.id.okButton);
        // The edits are still pending, so leaving the screen brings up the save-changes prompt.
        pressBack();
        assertEquals(app.getString(R.string.save_changes), alertMessage());
        // The refused email never reached the backend.
        assertEquals("thandi@example.com", storedUser().get("email").getAsString());
    }

    @Test
    public void changePassword() {
        launch();
        openLogin();
        type(R.id.emailEditText, "thandi@example.com");
        type(R.id.passwordEditText, "secret1");
        // Remember-me is turned on so that the login screen shown after logout is prefilled from
        // the stored credentials.
        click(R.id.rememberMeTextView);
        click(R.id.loginButton);
        waitFor("logged in", () -> app.model.getCurrentUser() != null && !app.isTransitionInProgress());
        openProfile();
        click(R.id.updatePasswordTextView);
        waitForScreen(UpdatePasswordFragment.class);
        type(R.id.passwordEditText, "newpass9");
        type(R.id.confirmPasswordEditText, "newpass9");
        click(R.id.updateButton);
        waitForScreen(ProfileFragment.class);
        // The backend stores the password under "_password".
        assertEquals("newpass9", storedUser().get("_password").getAsString());

        // log out: the remembered password is the new one; the old one is refused, the new one logs in
        click(R.id.logoutButton);
        waitForScreen(LoginFragment.class);
        assertEquals("newpass9", text(R.id.passwordEditText));
        type(R.id.passwordEditText, "secret1");
        click(R.id.loginButton);
        waitFor("the refusal", () -> alertMessage() != null);
        assertTrue(alertMessage(), alertMessage().contains(app.getString(R.string.the_email_and_password_that_you)));
        answer(R.id.okButton);
        // The refused login leaves nobody logged in.
        assertNull(app.model.getCurrentUser());
        type(R.id.passwordEditText, "newpass9");
        click(R.id.loginButton);
        waitFor("logged in", () -> app.model.getCurrentUser() != null && !app.isTransitionInProgress());
    }

    @Test
    public void mismatchedOrEmptyNewPasswordRefused() {
        logIn("thandi@example.com", "secret1");
        openProfile();
        click(R.id.updatePasswordTextView);
        waitForScreen(UpdatePasswordFragment.class);
        // Submitting with both fields empty is refused; a mismatched pair is refused the same way
        // below.
        click(R.id.updateButton);
        assertEquals(app.getString(R.string.please_enter_valid_values), alertMessage());
        answer(R.id.okButton);
        type(R.id.passwordEditText, "newpass9");
        type(R.id.confirmPasswordEditText, "newpass8");
        click(R.id.updateButton);
        assertEquals(app.getString(R.string.please_enter_valid_values), alertMessage());
        answer(R.id.okButton);
        assertEquals(UpdatePasswordFragment.class, app.currentFragment.getClass());
        // Neither refusal reached the backend, which still holds the old password.
        assertEquals("secret1", storedUser().get("_password").getAsString());
    }

    @Test
    public void saveNotificationSettings() {
        logIn("thandi@example.com", "secret1");
        openProfile();
        click(R.id.manageNotificationsTextView);
        waitForScreen(NotificationSettingsFragment.class);
        // seeded: new restaurants, specials and order updates
        assertEquals("true,true,false,false,false,true", choices());
        choose(R.id.specialsChoice, false);
        choose(R.id.appetiteMarketingChoice, true);
        choose(R.id.orderUpdatesChoice, false);
        click(R.id.updateButton);
        waitForScreen(ProfileFragment.class);
        // Each notification id is its 1-based position in that order, so choices one and four give
        // ids 1 and 4.
        assertEquals("[{\"idNotification\":1},{\"idNotification\":4}]", storedUser().get("notifications").toString());
        click(R.id.manageNotificationsTextView);
        waitForScreen(NotificationSettingsFragment.class);
        assertEquals("true,false,false,true,false,false", choices());

        // order updates alone is a change too
        choose(R.id.orderUpdatesChoice, true);
        click(R.id.updateButton);
        waitForScreen(ProfileFragment.class);
        // Order updates is the sixth choice, so id 6 is added.
        assertEquals("[{\"idNotification\":1},{\"idNotification\":4},{\"idNotification\":6}]",
                storedUser().get("notifications").toString());
    }

    @Test
    public void sendFeedback() {
        logIn("thandi@example.com", "secret1");
        openProfile();
        click(R.id.feedbackTextView);
        waitForScreen(FeedbackFragment.class);
        // A comment of only spaces counts as no feedback.
        type(R.id.commentsEditText, "   ");
        click(R.id.sendButton);
        assertEquals(app.getString(R.string.please_enter_feedback), alertMessage());
        answer(R.id.okButton);

        option(view(R.id.feedbackTypeChoice), "App").performClick();
        type(R.id.commentsEditText, "The map pin is handy.");
        click(R.id.sendButton);
        waitForScreen(ProfileFragment.class);
        JsonArray feedback = storedUser().getAsJsonArray("feedback");
        assertEquals(1, feedback.size());
        assertEquals("App", feedback.get(0).getAsJsonObject().get("subject").getAsString());
        assertEquals("The map pin is handy.", feedback.get(0).getAsJsonObject().get("note").getAsString());
    }

    // ---- helpers ----

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps "Yes" or "No" on a yes/no choice. */
    private void choose(int id, boolean yes) {
        // Picks the child labelled "Yes" or "No" inside the given choice widget and clicks it.
        option(view(id), yes ? "Yes" : "No").performClick();
    }

    /**
     * Joins the six selections with commas, adding a comma only before the second and later
     * values.
     */
    private String choices() {
        StringBuilder b = new StringBuilder();
        for (int id : new int[] {R.id.newRestaurantsChoice, R.id.specialsChoice, R.id.systemAvailabilityChoice,
                R.id.appetiteMarketingChoice, R.id.competitionsAndRewardsChoice, R.id.orderUpdatesChoice}) {
            b.append(b.length() > 0 ? "," : "").append(((BinaryChoice) view(id)).isSelected());
        }
        return b.toString();
    }

    /** A copy of the backend's record of Thandi. */
    private JsonObject storedUser() {
        synchronized (backend.getStore()) {
            return backend.getStore().user(1).deepCopy();
        }
    }
}
