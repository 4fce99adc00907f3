/*
 * Holds one pre-reference id, set only through the constructor and read-only afterwards.
 */
package za.co.zalrenor.model;

public class PreReference {
	private int idPreReference = 0;

	public PreReference(int idPreReference) {
		this.idPreReference = idPreReference;
	}
	
	public int getIdPreReference() {
		return idPreReference;
	}
	
}
