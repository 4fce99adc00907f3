/*
 * Robolectric tests that inflate every layout resource and drive the registration and card forms
 * through their validating fields. A field is filled by enter, which focuses it, types and then
 * clears the focus so the field validates. checkField then reads the error text from the view
 * right after the field, along with the resource id of the field's left icon. The card fields need
 * a logged-in user, so the second test goes back from registration, logs in and opens Profile,
 * Payment options and Add card before checking them.
 */
package za.co.zalrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import za.co.zalrenor.fragment.CardFragment;
import za.co.zalrenor.fragment.PaymentOptionsFragment;
import za.co.zalrenor.fragment.RegisterFragment;
import za.co.zalrenor.widget.LocationChoice;
import za.co.zalrenor.widget.SmartEditText;

/** The widgets inflate from the layouts, and the validating fields show their error as the forms use them. */
public class WidgetValidationTest extends AppHarness {

    @Test
    public void everyLayoutInflates() throws Exception {
        launch();
        // Walks every layout constant of R by reflection, where f.getInt(null) reads the static
        // resource id. Each layout is inflated against a throwaway FrameLayout parent without
        // attaching to it, so its layout params resolve but the view is added nowhere.
        for (Field f : R.layout.class.getFields()) {
            if (f.getName().equals("fragment_address_map")) {
                continue; // holds the map <fragment>, inflated once by its screen (ScreensTest, AddressCardTest)
            }
            try {
                assertNotNull(app.getLayoutInflater().inflate(f.getInt(null), new FrameLayout(app), false));
            } catch (RuntimeException e) {
                // Rethrows with the layout's name, so a failing inflate names the layout and not
                // only the inflater's exception.
                throw new AssertionError("layout " + f.getName(), e);
            }
        }
    }

    /** Types into the field as a user does and moves on; the field validates on losing the focus. */
    private SmartEditText enter(int id, String text) {
        SmartEditText field = view(id);
        // The focus must really be taken: if requestFocus failed, clearFocus would cause no focus
        // loss and the field would never validate.
        assertTrue(field.requestFocus());
        field.setText(text);
        field.clearFocus();
        settle();
        return field;
    }

    /** The message shown below the field, or null. */
    private static String errorBelow(SmartEditText field) {
        ViewGroup parent = (ViewGroup) field.getParent();
        // The error message is expected as the field's next sibling. Past the last child
        // getChildAt gives null, which the instanceof test turns into a null result.
        View next = parent.getChildAt(parent.indexOfChild(field) + 1);
        // The exact-class test rejects TextView subclasses, so a following input field (an
        // EditText is a TextView) is not taken for the message.
        return field.isErrorShown() && next instanceof TextView && next.getClass() == TextView.class
                ? ((TextView) next).getText().toString() : null;
    }

    private static int icon(SmartEditText field) {
        // Index 0 of getCompoundDrawables is the left drawable. The Robolectric shadow reports the
        // drawable resource it was created from, which tells the red icon from the green one.
        return shadowOf(field.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private void checkField(int id, String wrong, String right, String message, int errorIcon, int okIcon) {
        SmartEditText field = enter(id, wrong);
        assertEquals(message, errorBelow(field));
        assertFalse(field.isValid());
        // An icon id of 0 skips the icon check, as the card fields use.
        if (errorIcon != 0) {
            assertEquals(errorIcon, icon(field));
        }
        field = enter(id, right);
        assertEquals(null, errorBelow(field));
        assertTrue(field.isValid());
        if (okIcon != 0) {
            assertEquals(okIcon, icon(field));
        }
    }

    @Test
    public void wrongValuesShowTheFieldErrorAndRightOnesPass() {
        launch();
        click(R.id.registerButton);
        waitForScreen(RegisterFragment.class);
        checkField(R.id.emailEditText, "nomsa@example", "nomsa@example.com",
                app.getString(R.string.please_enter_a_valid_email), R.drawable.asset_envelope_red, R.drawable.asset_envelope_green);
        checkField(R.id.mobileEditText, "082 555 123", "+27 82 555 1234",
                "Please enter a valid mobile number.", R.drawable.asset_phone_red, R.drawable.asset_phone_green);
        // A local number without the +27 prefix also passes.
        enter(R.id.mobileEditText, "0825551234");
        assertTrue(((SmartEditText) view(R.id.mobileEditText)).isValid());

        // the card form: log in, Profile, Payment options, Add card
        pressBack();
        openLogin();
        type(R.id.emailEditText, "thandi@example.com");
        type(R.id.passwordEditText, "secret1");
        click(R.id.loginButton);
        // Waits for both the model's user and the end of the screen transition, so the next
        // navigation is not issued mid-transition.
        waitFor("logged in", () -> app.model.getCurrentUser() != null && !app.isTransitionInProgress());
        openProfile();
        click(R.id.managePaymentOptionsTextView);
        waitForScreen(PaymentOptionsFragment.class);
        click(R.id.addCardButton);
        waitForScreen(CardFragment.class);
        // Twelve digits fail and sixteen pass.
        checkField(R.id.creditCardEditText, "4111 1111 1111", "4111 1111 1111 1111", "Please enter a valid card number.", 0, 0);
        checkField(R.id.cvvEditText, "12a", "123", "Please enter a valid CVV.", 0, 0);
        // A four-digit CVV is rejected as well, with the same message.
        enter(R.id.cvvEditText, "1234");
        assertEquals("Please enter a valid CVV.", errorBelow(view(R.id.cvvEditText)));
    }

    /** With fill width set, the options split the control's width, each sharing a border with the next. */
    @Test
    public void locationChoiceFillsItsWidth() {
        launch();
        LocationChoice choice = new LocationChoice(app, null);
        choice.setFillWidth(true);
        choice.layout(0, 0, 300, 50);
        choice.setLabels(new ArrayList<>(Arrays.asList("Current location", "Home", "Work")));
        // Exactly 300 px wide with an unspecified height, so the control picks its own height and
        // is then laid out at that height.
        choice.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        choice.layout(0, 0, 300, choice.getMeasuredHeight());
        // Expects right edges of 100, 200 and 300: each of the three options gets 300 / 3 = 100
        // px.
        for (int i = 0; i < 3; i++) {
            assertEquals(100 * (i + 1), choice.getChildAt(i).getRight());
        }
    }
}
