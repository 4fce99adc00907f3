/*
 * Models a selectable option on a menu item that has a price and a list of nested option sections.
 * Those sections are meant to show only while the option is selected. setSelected pushes
 * visibility down to the sections, reset clears selection through the whole subtree, and copy
 * makes a deep copy of the section tree, so the copy can be edited without touching the source.
 * Prices are formatted as rand strings with an optional plus sign, and transient fields hold
 * cached text and view references that Gson skips.
 */
package za.co.zalrenor.model;

import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class MenuItemOption implements Comparable<MenuItemOption> {

    public static final transient boolean INCLUDE_PREFIX = true;
    public static final transient boolean DO_NOT_INCLUDE_PREFIX = false;
    public static final transient boolean INCLUDE_PLUS = true;
    public static final transient boolean DO_NOT_INCLUDE_PLUS = false;

    private int idMenuItemOption = 0;
    private int sortIndex = 0;
    private String name = null;
    private BigDecimal price = null;
    private ArrayList<MenuItemOptionSection> menuItemOptionSections = null;
    /**
     * Holds the prefixed price text built on the first getFormattedPriceWithPrefix call; setPrice
     * does not clear it, and copy() does not carry it over.
     */
    private transient String formattedPriceWithPrefix = null;
    private transient boolean selected = false;

    public transient int index = 0;

    //user interface
    public transient RelativeLayout relativeLayout = null;
    /**
     * These view references are set by display code; copy() leaves them null in the new object.
     */
    public transient TextView nameTextView = null, priceTextView = null;

    public int getIdMenuItemOption() {
        return idMenuItemOption;
    }

    public void setIdMenuItemOption(int idMenuItemOption) {
        this.idMenuItemOption = idMenuItemOption;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Each nested section is shown or hidden to match, and MenuItemOptionSection.setVisible
     * cascades further, so deselecting hides the whole subtree under this option.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        if (menuItemOptionSections != null) {
            for (MenuItemOptionSection menuItemOptionSection : menuItemOptionSections) {
                menuItemOptionSection.setVisible(this.selected);
            }
        }
    }

    public String getFormattedPriceWithPrefix() {
        return this.getFormattedPriceWithPrefix(true);
    }

    /**
     * The first call formats and caches the string, so includePlus only affects that call; later
     * calls return the cached text.
     */
    public String getFormattedPriceWithPrefix(boolean includePlus) {
        if (formattedPriceWithPrefix == null) {
            formattedPriceWithPrefix = this.getFormattedPrice(true, includePlus);
        }

        return formattedPriceWithPrefix;
    }

    public String getFormattedPriceWithoutPrefix() {
        return this.getFormattedPrice(false, true);
    }

    /**
     * With a price of 25.5, prefix and plus give "+ R 25.50", prefix alone gives "R 25.50", and no
     * prefix gives "25.50". setScale(2) has no rounding mode, so a price needing rounding (such as
     * 1.234) throws ArithmeticException, and a null price throws NullPointerException.
     */
    private String getFormattedPrice(boolean includePrefix, boolean includePlus) {
        StringBuilder stringBuilder = new StringBuilder();
        if (includePrefix) {
            if (includePlus) {
                stringBuilder.append("+ ");
            }
            stringBuilder.append("R ");
        }

        stringBuilder.append(this.price.setScale(2));

        return stringBuilder.toString();
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public ArrayList<MenuItemOptionSection> getMenuItemOptionSections() {
        return menuItemOptionSections;
    }

    public void setMenuItemOptionSections(ArrayList<MenuItemOptionSection> menuItemOptionSections) {
        this.menuItemOptionSections = menuItemOptionSections;
    }

    /**
     * The copy shares the immutable BigDecimal price but copies each nested section through
     * MenuItemOptionSection.copy, so selections changed in the copy leave the original tree
     * unchanged. index, the cached price text and the views start at their defaults.
     */
    public MenuItemOption copy() {
        MenuItemOption menuItemOption = new MenuItemOption();
        menuItemOption.idMenuItemOption = this.idMenuItemOption;
        menuItemOption.sortIndex = this.sortIndex;
        menuItemOption.name = this.name;
        menuItemOption.price = this.price;
        menuItemOption.selected = this.selected;

        if (menuItemOptionSections != null) {
            menuItemOption.menuItemOptionSections = new ArrayList<>();
            for (MenuItemOptionSection menuItemOptionSection : menuItemOptionSections) {
                menuItemOption.menuItemOptionSections.add(menuItemOptionSection.copy());
            }
        }

        return menuItemOption;
    }

    /**
     * Prints only the nested sections, four spaces deeper; the option's own line comes from the
     * owning section's print.
     */
    public void print(String indent) {
        if (menuItemOptionSections != null) {
            for (MenuItemOptionSection menuItemOptionSection : menuItemOptionSections) {
                menuItemOptionSection.print(indent + "    ");
            }
        }
    }

    /**
     * Clears selection directly instead of through setSelected, so section visibility is not
     * hidden here but restored to true by MenuItemOptionSection.reset.
     */
    public void reset() {
        this.selected = false;
        if (menuItemOptionSections != null) {
            for (MenuItemOptionSection menuItemOptionSection : menuItemOptionSections) {
                menuItemOptionSection.reset();
            }
        }
    }

    /**
     * Orders options by ascending sortIndex; for example, 3 sorts before 7.
     */
    @Override
    public int compareTo(MenuItemOption other) {
        return this.sortIndex - other.sortIndex;
    }

}
