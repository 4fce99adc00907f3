package za.co.zalrenor.validation;

/**
 * Visa or Mastercard number: 16 digits (CardFragment keeps the last 4 with substring(12)) that
 * pass the Luhn check. The spaces CardNumberFormatter inserts are ignored.
 */
public class CardNumberValidator implements Validator {

	@Override
	public boolean isValid(String value) {
		String digits = value.replaceAll(" ", "");
		if (!digits.matches("\\d{16}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 16; i++) {
			int d = digits.charAt(15 - i) - '0';
			if (i % 2 == 1) {
				d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			}
			sum += d;
		}
		return sum % 10 == 0;
	}

	@Override
	public String getMessage() {
		return "Please enter a valid card number.";
	}
}
