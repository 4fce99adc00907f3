package za.co.zalrenor.model.legal;

/**
 * The terms and conditions as sent by the server; version 0 means none are loaded yet.
 */
public class TermsAndConditions {

	private int version = 0;
	private String xml = null;

	public TermsAndConditions() {
	}

	public int getVersion() {
		return version;
	}

	public String getXml() {
		return xml;
	}
}
