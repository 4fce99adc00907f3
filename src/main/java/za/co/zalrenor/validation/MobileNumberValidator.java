package za.co.zalrenor.validation;

/**
 * South African mobile number: 0 and nine digits, or 27 (optionally +27) and nine digits. Spaces
 * and dashes are ignored; the value itself is sent as typed.
 */
public class MobileNumberValidator implements Validator {

	@Override
	public boolean isValid(String value) {
		return value.replaceAll("[ -]", "").matches("0\\d{9}|\\+?27\\d{9}");
	}

	@Override
	public String getMessage() {
		return "Please enter a valid mobile number.";
	}
}
