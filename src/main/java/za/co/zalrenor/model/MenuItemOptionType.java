/*
 * Option type record whose id MenuItemOptionSection compares with CHOICE and MULTIPLE_CHOICE to
 * decide how a selected option's price enters the total.
 */
package za.co.zalrenor.model;

public class MenuItemOptionType {

    public static final transient int CHOICE = 1;
    public static final transient int MULTIPLE_CHOICE = 2;

    private int idMenuItemOptionType = 0;
    private String name = null;

    public int getIdMenuItemOptionType() {
        return idMenuItemOptionType;
    }

    public void setIdMenuItemOptionType(int idMenuItemOptionType) {
        this.idMenuItemOptionType = idMenuItemOptionType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
