/*
 * Holds a single discount type id, defaulting to 0 until set.
 */
package za.co.zalrenor.model;

public class DiscountType {

    private int idDiscountType = 0;

    public int getIdDiscountType() {
        return idDiscountType;
    }

    public void setIdDiscountType(int idDiscountType) {
        this.idDiscountType = idDiscountType;
    }
}
