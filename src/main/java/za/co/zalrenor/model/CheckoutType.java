/*
 * Holds a checkout type id, with named constants for the collection, delivery and delivery-address
 * type ids.
 */
package za.co.zalrenor.model;

public class CheckoutType
{
	public static final int COLLECTION = 1;
	public static final int DELIVERY = 2;
	public static final int DELIVERY_ADDRESS = 4;

	private int idCheckoutType = 0;

	public int getIdCheckoutType()
	{
		return idCheckoutType;
	}

	public void setIdCheckoutType(int idCheckoutType)
	{
		this.idCheckoutType = idCheckoutType;
	}
}
