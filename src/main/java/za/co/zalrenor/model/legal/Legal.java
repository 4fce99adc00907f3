package za.co.zalrenor.model.legal;

/**
 * Holds the legal documents; the terms start at version 0, which makes the first start fetch them.
 */
public class Legal {

	private TermsAndConditions termsAndConditions = new TermsAndConditions();

	public TermsAndConditions getTermsAndConditions() {
		return termsAndConditions;
	}

	public void setTermsAndConditions(TermsAndConditions termsAndConditions) {
		this.termsAndConditions = termsAndConditions;
	}
}
