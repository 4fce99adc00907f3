/*
 * Keeps the registration form's six text fields and its check box in the shared preferences
 * inherited from SyncModel, each under its own key. find builds a new model and loads every field,
 * using empty strings and false where nothing is stored. The setters change only the in-memory
 * fields, and persist writes all seven values back in one commit.
 */
package za.co.zalrenor.model.fragment;

import za.co.zalrenor.model.SyncModel;

/**
 * The registration form as kept in preferences, so a half-filled form survives a restart.
 */
public class RegisterModel extends SyncModel {

	/**
	 * Each key starts with register, so none equals a key of the login or forgot-password models,
	 * such as loginEmail.
	 */
	private static final String FIRSTNAME = "registerFirstname";
	private static final String SURNAME = "registerSurname";
	private static final String MOBILE = "registerMobile";
	private static final String EMAIL = "registerEmail";
	private static final String PASSWORD = "registerPassword";
	private static final String CONFIRM_PASSWORD = "registerConfirmPassword";
	private static final String CHECK_BOX = "registerCheckBox";

	private String firstname = "";
	private String surname = "";
	private String mobile = "";
	private String email = "";
	private String password = "";
	private String confirmPassword = "";
	private boolean checkBoxSelected = false;

	public static RegisterModel find() {
		RegisterModel model = new RegisterModel();
		model.firstname = model.sharedPreferences.getString(FIRSTNAME, "");
		model.surname = model.sharedPreferences.getString(SURNAME, "");
		model.mobile = model.sharedPreferences.getString(MOBILE, "");
		model.email = model.sharedPreferences.getString(EMAIL, "");
		model.password = model.sharedPreferences.getString(PASSWORD, "");
		model.confirmPassword = model.sharedPreferences.getString(CONFIRM_PASSWORD, "");
		// Unlike the text fields, the check box defaults to false, so a fresh form starts
		// unticked.
		model.checkBoxSelected = model.sharedPreferences.getBoolean(CHECK_BOX, false);
		return model;
	}

	public void persist() {
		// All seven values go out in one chain and one commit. A field added to the model needs a
		// put here and a get in find, or it is not kept across restarts.
		editor.putString(FIRSTNAME, firstname).putString(SURNAME, surname).putString(MOBILE, mobile)
				.putString(EMAIL, email).putString(PASSWORD, password)
				.putString(CONFIRM_PASSWORD, confirmPassword).putBoolean(CHECK_BOX, checkBoxSelected).commit();
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstName(String firstname) {
		this.firstname = firstname;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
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

	public String getConfirmPassword() {
		return confirmPassword;
	}

	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}

	public boolean isCheckBoxSelected() {
		return checkBoxSelected;
	}

	public void setCheckBoxSelected(boolean checkBoxSelected) {
		this.checkBoxSelected = checkBoxSelected;
	}
}
