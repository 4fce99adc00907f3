package za.co.zalrenor.model;

/**
 * A referral code entered when registering.
 */
public class ReferralCode {
	private String code = null;

	public void setCode(String code) {
		this.code = code;
	}
}
