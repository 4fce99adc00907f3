/*
 * Holds a card brand's numeric id; the App reference is transient, so Gson skips it.
 */
package za.co.zalrenor.model;

import za.co.zalrenor.main.App;

public class CardBrand
{
	private int idCardBrand = 0;
	private transient App app = App.getInstance();

	public int getIdCardBrand()
	{
		return idCardBrand;
	}

	public void setIdCardBrand(int idCardBrand)
	{
		this.idCardBrand = idCardBrand;
	}
}
