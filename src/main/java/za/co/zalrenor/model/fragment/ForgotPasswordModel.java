/*
 * Keeps the forgot-password email in the shared preferences inherited from SyncModel: find loads
 * it, setEmail changes only the field, and persist writes it back.
 */
package za.co.zalrenor.model.fragment;

import za.co.zalrenor.model.SyncModel;

/**
 * The forgot-password form as kept in preferences.
 */
public class ForgotPasswordModel extends SyncModel {

	private static final String EMAIL = "forgotPasswordEmail";

	private String email = "";

	public static ForgotPasswordModel find() {
		ForgotPasswordModel model = new ForgotPasswordModel();
		// A missing key reads as the empty string.
		model.email = model.sharedPreferences.getString(EMAIL, "");
		return model;
	}

	public void persist() {
		editor.putString(EMAIL, email).commit();
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
