package za.co.zalrenor.model;

/**
 * Carries only a restaurant's id and name, as sent with an order.
 */
public class RestaurantIdentifier {
	private int idRestaurant = 0;
	private String name = null;

	public RestaurantIdentifier() {
	}

	public RestaurantIdentifier(int idRestaurant) {
		this.idRestaurant = idRestaurant;
	}

	public int getIdRestaurant() {
		return idRestaurant;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
