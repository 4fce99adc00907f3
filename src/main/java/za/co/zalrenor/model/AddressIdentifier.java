package za.co.zalrenor.model;

/**
 * Carries only the id of a address, so an order sends no more than that.
 */
public class AddressIdentifier {
	private int idAddress = 0;

	public AddressIdentifier(int idAddress) {
		this.idAddress = idAddress;
	}
}
