/*
 * Loads and stores the login form through the shared preferences and editor inherited from
 * SyncModel. find reads the email, password and remember-me flag, falling back to empty strings
 * and false; the setters change only fields; persist writes all three back.
 */
package za.co.zalrenor.model.fragment;

import za.co.zalrenor.model.SyncModel;

/**
 * The login form as kept in preferences; the email and password are only kept when "remember me"
 * is ticked, and then drive the silent login at start.
 */
public class LoginModel extends SyncModel {

	private static final String EMAIL = "loginEmail";
	private static final String PASSWORD = "loginPassword";
	private static final String REMEMBER_ME = "loginRememberMe";

	private String email = "";
	private String password = "";
	private boolean rememberMeCheckBoxSelected = false;

	public static LoginModel find() {
		LoginModel model = new LoginModel();
		model.email = model.sharedPreferences.getString(EMAIL, "");
		model.password = model.sharedPreferences.getString(PASSWORD, "");
		model.rememberMeCheckBoxSelected = model.sharedPreferences.getBoolean(REMEMBER_ME, false);
		return model;
	}

	/**
	 * A null model, or a null or empty email or password, gives false, so a find with nothing
	 * stored gives false.
	 */
	public static boolean loginCredentialsExist(LoginModel model) {
		return model != null && model.email != null && model.email.length() > 0
				&& model.password != null && model.password.length() > 0;
	}

	public void persist() {
		// The three puts share one editor chain and one commit, so they are written together.
		editor.putString(EMAIL, email).putString(PASSWORD, password)
				.putBoolean(REMEMBER_ME, rememberMeCheckBoxSelected).commit();
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isRememberMeCheckBoxSelected() {
		return rememberMeCheckBoxSelected;
	}

	public void setRememberMeCheckBoxSelected(boolean rememberMeCheckBoxSelected) {
		this.rememberMeCheckBoxSelected = rememberMeCheckBoxSelected;
	}
}
