package za.co.zalrenor.validation;

/**
 * Checks the trimmed, non-empty text of a SmartEditText. The message is read once, on the first
 * error, and kept.
 */
public interface Validator {

	boolean isValid(String value);

	String getMessage();
}
