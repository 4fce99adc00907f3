/*
 * Checks an email against Android's Patterns.EMAIL_ADDRESS and reads its error message from the
 * app's string resources through the App instance.
 */
package za.co.zalrenor.validation;

import android.util.Patterns;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.main.App;

public class EmailValidator implements Validator {

	@Override
	public boolean isValid(String value) {
		return Patterns.EMAIL_ADDRESS.matcher(value).matches();
	}

	@Override
	public String getMessage() {
		return App.getInstance().getString(R.string.please_enter_a_valid_email);
	}
}
