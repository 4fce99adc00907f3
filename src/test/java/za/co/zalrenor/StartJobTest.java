package za.co.zalrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.appetite.conclude.co.za.R;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import za.co.zalrenor.fragment.LoginFragment;
import za.co.zalrenor.fragment.RegisterFragment;
import za.co.zalrenor.fragment.RestaurantsFragment;
import za.co.zalrenor.fragment.TermsAndConditionsFragment;
import za.co.zalrenor.fragment.WelcomeFragment;
import za.co.zalrenor.fragment.WhyRegisterFragment;
import za.co.zalrenor.text.PressableSpan;

/** Issue 12: splash, welcome, terms and conditions, auto-login, device registration, minimum version. */
public class StartJobTest extends AppHarness {

    /** Remembers credentials as LoginFragment's "remember me" does, before the app starts. */
    private void remember(String email, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("za.co.zalrenor.main.App", Context.MODE_PRIVATE).edit()
                .putString("loginEmail", email).putString("loginPassword", password).putBoolean("loginRememberMe", true).commit();
    }

    private String alert() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.message) != null) {
                return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
            }
        }
        return null;
    }

    private void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    private void back() {
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    @Test
    public void firstRunShowsWelcomeAndRendersSyncedTerms() {
        launch();
        assertEquals("WelcomeFragment", screenName());
        waitFor("terms synced at start", () -> app.model.legal.getTermsAndConditions().getVersion() == 3);

        click(R.id.registerButton);
        waitForScreen(RegisterFragment.class);
        click(R.id.whyRegister);
        waitForScreen(WhyRegisterFragment.class);
        back();
        waitForScreen(RegisterFragment.class);

        tap(view(R.id.termsTextView));
        waitForScreen(TermsAndConditionsFragment.class);
        TermsAndConditionsFragment terms = (TermsAndConditionsFragment) app.currentFragment;
        waitFor("terms rendered", () -> terms.termsLayout.getChildCount() > 20);
        StringBuilder text = new StringBuilder();
        boolean bold = false, link = false;
        for (int i = 0; i < terms.termsLayout.getChildCount(); i++) {
            CharSequence t = ((TextView) terms.termsLayout.getChildAt(i)).getText();
            text.append(t).append('|');
            if (t instanceof Spanned) {
                bold |= ((Spanned) t).getSpans(0, t.length(), StyleSpan.class).length > 0;
                link |= ((Spanned) t).getSpans(0, t.length(), PressableSpan.class).length > 0;
            }
        }
        assertTrue(text.toString(), text.toString().startsWith("1|Introduction|1.1|These terms apply"));
        assertTrue(text.toString(), text.toString().contains("|2.1.1|Prices include VAT.|"));
        assertTrue("bold headings", bold);
        assertTrue("privacy link", link);

        back();
        waitForScreen(RegisterFragment.class);
        back();
        waitForScreen(WelcomeFragment.class);
        click(R.id.loginButton);
        waitForScreen(LoginFragment.class);
        back();
        waitForScreen(WelcomeFragment.class);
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
        waitFor("device registered", () -> {
            synchronized (backend.getStore()) {
                return backend.getStore().list("devices").size() == 1;
            }
        });
        waitFor("restaurants synced", () -> {
            synchronized (app.model.allRestaurants) {
                return app.model.findRestaurant(15) != null;
            }
        });
        synchronized (backend.getStore()) {
            JsonElement device = backend.getStore().list("devices").get(0);
            assertEquals("Android", device.getAsJsonObject().get("type").getAsString());
            assertNotNull(device.getAsJsonObject().get("token"));
        }
        assertNull(alert());
    }

    @Test
    public void wrongRememberedPasswordLeavesNoUserAndLoginBehind() {
        remember("thandi@example.com", "wrong");
        launch();
        waitFor("the failed login reported", () -> {
            synchronized (backend.getStore()) {
                return backend.getStore().list("errors").size() > 0;
            }
        });
        assertNull(app.model.getCurrentUser());
        assertEquals("RestaurantsFragment", screenName());
        back();
        waitForScreen(LoginFragment.class);
        assertEquals("thandi@example.com", ((TextView) view(R.id.emailEditText)).getText().toString());
    }

    @Test
    public void minimumVersionAboveInstalledAsksForUpdate() {
        synchronized (backend.getStore()) {
            backend.getStore().data.addProperty("minVersion", "999");
        }
        remember("thandi@example.com", "secret1");
        launch();
        waitFor("update prompt", () -> app.getString(R.string.version_no_longer_supported).equals(alert()));
    }
}
