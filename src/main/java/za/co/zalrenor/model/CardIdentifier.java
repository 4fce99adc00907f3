package za.co.zalrenor.model;

/**
 * Carries only the id of a card, so an order sends no more than that.
 */
public class CardIdentifier {
	private int idCard = 0;

	public CardIdentifier(int idCard) {
		this.idCard = idCard;
	}
}
