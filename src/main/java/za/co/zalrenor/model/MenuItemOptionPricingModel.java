/*
 * Pricing model record whose id is compared with the FREE, EXTRA and FULL constants;
 * MenuItemOptionSection checks only FULL and EXTRA when totalling. The name is transient, so Gson
 * neither reads nor writes it.
 */
package za.co.zalrenor.model;

public class MenuItemOptionPricingModel {

    public static final transient int FREE = 1;
    public static final transient int EXTRA = 2;
    public static final transient int FULL = 3;

    private int idMenuItemOptionPricingModel = 0;
    private transient String name = null;

    public int getIdMenuItemOptionPricingModel() {
        return idMenuItemOptionPricingModel;
    }

    public void setIdMenuItemOptionPricingModel(int idMenuItemOptionPricingModel) {
        this.idMenuItemOptionPricingModel = idMenuItemOptionPricingModel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
