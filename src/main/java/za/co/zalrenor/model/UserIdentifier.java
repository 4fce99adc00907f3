package za.co.zalrenor.model;

/**
 * Carries only the id of a user, so an order sends no more than that.
 */
public class UserIdentifier {
	private int idUser = 0;

	public UserIdentifier(int idUser) {
		this.idUser = idUser;
	}
}
