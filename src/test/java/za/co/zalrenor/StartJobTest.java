/*
 * Starts the app from different saved states and backend settings and checks what the first
 * screens do. It covers the welcome screen on a first run, a silent login and device registration
 * from remembered credentials, an error report on a wrong remembered password, and an update
 * prompt when the backend's minimum version is higher. remember and every backend change run
 * before launch, so the app finds them when it starts.
 */
package za.co.zalrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.appetite.conclude.co.za.R;
import com.google.gson.JsonElement;

import org.junit.Test;

import za.co.zalrenor.fragment.LoginFragment;
import za.co.zalrenor.fragment.RegisterFragment;
import za.co.zalrenor.fragment.RestaurantsFragment;
import za.co.zalrenor.fragment.TermsAndConditionsFragment;
import za.co.zalrenor.fragment.WelcomeFragment;
import za.co.zalrenor.fragment.WhyRegisterFragment;
import za.co.zalrenor.text.PressableSpan;

/** Splash, welcome, terms and conditions, auto-login, device registration, minimum version. */
public class StartJobTest extends AppHarness {

    /** Remembers credentials as LoginFragment's "remember me" does, before the app starts. */
    private void remember(String email, String password) {
        // Writes to the preferences file the app reads. commit writes synchronously, so the values
        // are stored before launch reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("za.co.zalrenor.main.App", Context.MODE_PRIVATE).edit()
                .putString("loginEmail", email).putString("loginPassword", password).putBoolean("loginRememberMe", true).commit();
    }

    @Test
    public void firstRunShowsWelcomeAndRendersSyncedTerms() {
        launch();
        assertEquals("WelcomeFragment", screenName());
        // The terms are synced at start whether or not anyone logs in; version 3 is the one the
        // backend holds.
        waitFor("terms synced at start", () -> app.model.legal.getTermsAndConditions().getVersion() == 3);

        click(R.id.registerButton);
        waitForScreen(RegisterFragment.class);
        click(R.id.whyRegister);
        waitForScreen(WhyRegisterFragment.class);
        pressBack();
        waitForScreen(RegisterFragment.class);

        tap(view(R.id.termsTextView), 1, 1);
        waitForScreen(TermsAndConditionsFragment.class);
        TermsAndConditionsFragment terms = (TermsAndConditionsFragment) app.currentFragment;
        // Rendering adds one view per numbered part, so more than 20 children show the terms have
        // been laid out.
        waitFor("terms rendered", () -> terms.termsLayout.getChildCount() > 20);
        StringBuilder text = new StringBuilder();
        boolean bold = false, link = false;
        // Joins every child's text with '|' and records whether any child carries a bold StyleSpan
        // or a PressableSpan link.
        for (int i = 0; i < terms.termsLayout.getChildCount(); i++) {
            CharSequence t = ((TextView) terms.termsLayout.getChildAt(i)).getText();
            text.append(t).append('|');
            if (t instanceof Spanned) {
                bold |= ((Spanned) t).getSpans(0, t.length(), StyleSpan.class).length > 0;
                link |= ((Spanned) t).getSpans(0, t.length(), PressableSpan.class).length > 0;
            }
        }
        // Numbers and their text arrive as separate views, which gives "1|Introduction|1.1|…".
        assertTrue(text.toString(), text.toString().startsWith("1|Introduction|1.1|These terms apply"));
        assertTrue(text.toString(), text.toString().contains("|2.1.1|Prices include VAT.|"));
        assertTrue("bold headings", bold);
        assertTrue("privacy link", link);

        pressBack();
        waitForScreen(RegisterFragment.class);
        // Back from register returns to welcome; openLogin and Back return there again, with no
        // screen left over.
        pressBack();
        openLogin();
        pressBack();
        waitForScreen(WelcomeFragment.class);
        // The footer button browses restaurants with no user logged in.
        click(R.id.footerButton);
        waitForScreen(RestaurantsFragment.class);
        assertNull(app.model.getCurrentUser());
    }

    @Test
    public void rememberedCredentialsLogInAndRegisterTheDevice() {
        remember("thandi@example.com", "secret1");
        launch();
        waitForScreen(RestaurantsFragment.class);
        waitFor("silent login", () -> app.model.getCurrentUser() != null);
        assertEquals("thandi@example.com", app.model.getCurrentUser().getEmail());
        // Exactly one device row: logging in registers this device once.
        waitFor("device registered", () -> {
            synchronized (backend.getStore()) {
                return backend.getStore().list("devices").size() == 1;
            }
        });
        waitFor("restaurants synced", () -> {
            // The list of all restaurants is read under its own monitor, as the sync fills it from
            // another thread.
            synchronized (app.model.allRestaurants) {
                return app.model.findRestaurant(15) != null;
            }
        });
        synchronized (backend.getStore()) {
            JsonElement device = backend.getStore().list("devices").get(0);
            assertEquals("Android", device.getAsJsonObject().get("type").getAsString());
            assertNotNull(device.getAsJsonObject().get("token"));
        }
        // A clean start shows no alert.
        assertNull(alertMessage());
    }

    @Test
    public void wrongRememberedPasswordLeavesNoUserAndLoginBehind() {
        remember("thandi@example.com", "wrong");
        launch();
        // The failed login is reported to the backend's errors list; once it is there, the login
        // attempt has finished.
        waitFor("the failed login reported", () -> {
            synchronized (backend.getStore()) {
                return backend.getStore().list("errors").size() > 0;
            }
        });
        assertNull(app.model.getCurrentUser());
        assertEquals("RestaurantsFragment", screenName());
        // Back from the list leads to the login screen, with the remembered email already filled
        // in.
        pressBack();
        waitForScreen(LoginFragment.class);
        assertEquals("thandi@example.com", ((TextView) view(R.id.emailEditText)).getText().toString());
    }

    @Test
    public void minimumVersionAboveInstalledAsksForUpdate() {
        synchronized (backend.getStore()) {
            // Any minimum version above the installed one should trigger the prompt; 999 is far
            // above it.
            backend.getStore().data.addProperty("minVersion", "999");
        }
        remember("thandi@example.com", "secret1");
        launch();
        // The prompt's message must be exactly the app's version-not-supported string.
        waitFor("update prompt", () -> app.getString(R.string.version_no_longer_supported).equals(alertMessage()));
    }
}
