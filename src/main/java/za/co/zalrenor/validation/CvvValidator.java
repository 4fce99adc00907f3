package za.co.zalrenor.validation;

/**
 * Card security code: 3 digits (Visa and Mastercard).
 */
public class CvvValidator implements Validator {

	@Override
	public boolean isValid(String value) {
		return value.matches("\\d{3}");
	}

	@Override
	public String getMessage() {
		return "Please enter a valid CVV.";
	}
}
