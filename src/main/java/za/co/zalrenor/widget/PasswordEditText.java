/*
 * A SmartEditText that pairs a password field with its confirmation field, both found by id in the
 * same parent. Both instances resolve the same pair, and the mismatch flag and animation
 * suppression are stored on the password field, so the two share one state. updateState compares
 * the two values and turns the mismatch styling on or off. isValid fails whenever the values
 * differ.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.appetite.conclude.co.za.R;

public class PasswordEditText extends SmartEditText {

	/**
	 * Read and written only on the password field's instance, through hasMatchError and
	 * setMatchError.
	 */
	private boolean matchError = false;
	
	private PasswordEditText passwordField = null;
	private PasswordEditText confirmField = null;
	
	/**
	 * Makes the lookup run once; it needs getParent(), so the view must already be attached.
	 */
	private boolean partnersFound = false;
	
	
	public PasswordEditText(Context context, AttributeSet as) {
		super(context, as);
		
	}
	
	@Override
	protected void initExtras() {
		hintRes = R.string.hint_password;
		startIconRes = R.drawable.asset_lock_red;
		endIconRes = R.drawable.asset_lock_green;
		errorBackgroundRes = R.drawable.edit_text_password_error_message;
	}
	
	@Override
	protected void updateState() {
		findPartnerFields();
		
		// A null confirmField means the parent holds no confirmation field, so only the default
		// style is applied once the password is non-empty.
		if (confirmField != null) {
			boolean matched = passwordField.getValue().equals(confirmField.getValue());
			
			// Clears the error only when it is set and the values match or either one is empty.
			// Example: "abc" against "abd" sets it, and emptying the confirmation clears it.
			if (hasMatchError() && (matched || passwordField.isEmpty() || confirmField.isEmpty())) {
				setMatchError(false);
				clearMismatchStyle();
			}
			else if (!matched && !hasMatchError() && !passwordField.isEmpty() && !confirmField.isEmpty()) {
				setMatchError(true);

				applyMismatchStyle();
			}
			
			// This field gets the default style only while it has text and there is no mismatch.
			if (getValue().length() > 0 && !hasMatchError()) {
				applyDefaultStyle();
			}
		}
		else {
			if (!passwordField.isEmpty()) {
				applyDefaultStyle();
			}
		}
	}

	@Override
	public boolean isValid() {
		boolean showError = false;
		
		if (confirmField != null) {
			if (!passwordField.getValue().equals(confirmField.getValue()))
				showError = true;
		}

		if (!showError && (!required || !isEmpty()))
			return true;

		return false;
	}

	/**
	 * Removes the confirmation field's top margin, shows the error on the password field, and
	 * gives the confirmation field its start icon and the error border.
	 */
	private void applyMismatchStyle() {
		((LinearLayout.LayoutParams) confirmField.getLayoutParams()).topMargin = 0;
		
		passwordField.showError();
		
		confirmField.applyStartIcon();

		confirmField.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.edit_text_password_error_border));
	}
	
	/**
	 * Undoes applyMismatchStyle, restoring the vertical_gap margin, the end icon and the default
	 * border.
	 */
	private void clearMismatchStyle() {
		((LinearLayout.LayoutParams) confirmField.getLayoutParams()).topMargin = app.getResources().getDimensionPixelSize(R.dimen.vertical_gap);
		
		passwordField.hideError();
		
		confirmField.applyEndIcon();
		confirmField.applyDefaultBorder();
	}
	
	@Override
	protected String getErrorMessage() {
		return app.getResources().getString(R.string.password_mismatch_error);
	}

	private void findPartnerFields() {
		if (!partnersFound) {
			partnersFound = true;
			
			// The parent must be a ViewGroup, and both ids must resolve to PasswordEditText views
			// for the casts to hold; a missing confirmation id leaves confirmField null.
			ViewGroup parentLayout = (ViewGroup) getParent();
			
			passwordField = (PasswordEditText) parentLayout.findViewById(R.id.passwordEditText);
			confirmField = (PasswordEditText) parentLayout.findViewById(R.id.confirmPasswordEditText);

			// Adopts the password field's suppression value so the pair starts out in agreement.
			suppressAnimation = passwordField.suppressAnimation;
		}
	}

	public boolean hasMatchError() {
		return passwordField.matchError;
	}

	public void setMatchError(boolean matchError) {
		passwordField.matchError = matchError;
	}

	@Override
	protected void setSuppressAnimation(boolean suppressAnimation) {
		this.suppressAnimation = suppressAnimation;
		
		if (passwordField != null)
			passwordField.suppressAnimation = suppressAnimation;
	}

	@Override
	protected boolean isSuppressAnimation() {
		if (passwordField == null)
			return suppressAnimation;
		
		return passwordField.suppressAnimation;
	}
	
	
}
