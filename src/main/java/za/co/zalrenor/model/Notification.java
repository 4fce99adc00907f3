package za.co.zalrenor.model;

/**
 * A kind of notification the user has switched on, named by its id.
 */
public class Notification {
	private int idNotification = 0;

	public Notification() {
	}

	public Notification(int idNotification) {
		this.idNotification = idNotification;
	}

	public int getIdNotification() {
		return idNotification;
	}
}
