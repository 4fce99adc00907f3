/*
 * Running price made of a base price plus an extras total that starts at zero, ready for adding.
 */
package za.co.zalrenor.model;

import java.math.BigDecimal;

public class MenuItemPrice {

    public BigDecimal basePrice = null;
    public BigDecimal extrasSubTotal = null;

    public MenuItemPrice(BigDecimal basePrice) {
        this.basePrice = basePrice;
        this.extrasSubTotal = new BigDecimal(0);
    }
}
