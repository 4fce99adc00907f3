/*
 * Holds a special type's id, which stays 0 until it is set.
 */
package za.co.zalrenor.model;

public class SpecialType {

	private int idSpecialType = 0;

	public int getIdSpecialType() {
		return idSpecialType;
	}

	public void setIdSpecialType(int idSpecialType) {
		this.idSpecialType = idSpecialType;
	}

}
