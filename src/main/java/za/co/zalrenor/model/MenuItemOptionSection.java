/*
 * Groups the options under a menu item or under a parent option, so sections and options form a
 * tree. The type decides whether one or several options may be picked, and the pricing model
 * decides whether a picked option replaces the base price or adds to extras. Visibility flows down
 * the tree: a child section is visible only while its parent is visible and its owning option is
 * selected, and the optional panel header is expanded or collapsed to match. calculateSubTotal
 * walks the visible part of the tree, gathering selected names and prices into a MenuItemPrice.
 */
package za.co.zalrenor.model;

import android.view.View;

import java.util.ArrayList;

import za.co.zalrenor.main.Logger;
import za.co.zalrenor.widget.SmartPanelHeader;

public class MenuItemOptionSection implements Comparable<MenuItemOptionSection> {

    private int idMenuItemOptionSection = 0;
    private int sortIndex = 0;

    private String name = null;
    /**
     * A null value is read as false by hasDefault().
     */
    private Boolean hasDefault = null;
    private Integer minimum = 0;
    /**
     * Left null when unset; getMaximum reports that as -1.
     */
    private Integer maximum = null;
    private MenuItemOptionType menuItemOptionType = null;
    private MenuItemOptionPricingModel menuItemOptionPricingModel = null;

    private ArrayList<MenuItemOption> menuItemOptions = null;

    /**
     * Transient, so it is not read from JSON and starts true; reset sets it back to true.
     */
    private transient boolean visible = true;

    /**
     * Panel view bound by display code; reset drops it and copy does not carry it.
     */
    public transient SmartPanelHeader smartPanelHeader = null;

    public int getIdMenuItemOptionSection() {
        return idMenuItemOptionSection;
    }

    public void setIdMenuItemOptionSection(int idMenuItemOptionSection) {
        this.idMenuItemOptionSection = idMenuItemOptionSection;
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

    public boolean hasDefault() {
        return hasDefault != null ? hasDefault: false;
    }

    public void setHasDefault(Boolean hasDefault) {
        this.hasDefault = hasDefault;
    }

    public Integer getMinimum() {
        return minimum != null ? minimum : 0;
    }

    public void setMinimum(Integer minimum) {
        this.minimum = minimum;
    }

    public Integer getMaximum() {
        return maximum != null ? maximum : -1;
    }

    public void setMaximum(Integer maximum) {
        this.maximum = maximum;
    }

    public MenuItemOptionType getMenuItemOptionType() {
        return menuItemOptionType;
    }

    public boolean isChoice() {
        // Throws NullPointerException if no option type is set; the two pricing checks below do
        // the same if no pricing model is set.
        return this.menuItemOptionType.getIdMenuItemOptionType() == MenuItemOptionType.CHOICE;
    }

    public boolean isMultipleChoice() {
        return this.menuItemOptionType.getIdMenuItemOptionType() == MenuItemOptionType.MULTIPLE_CHOICE;
    }

    public boolean isFullPricingModel() {
        return this.menuItemOptionPricingModel.getIdMenuItemOptionPricingModel() == MenuItemOptionPricingModel.FULL;
    }

    public boolean isExtraPricingModel() {
        return this.menuItemOptionPricingModel.getIdMenuItemOptionPricingModel() == MenuItemOptionPricingModel.EXTRA;
    }

    public void setMenuItemOptionType(MenuItemOptionType menuItemOptionType) {
        this.menuItemOptionType = menuItemOptionType;
    }

    public MenuItemOptionPricingModel getMenuItemOptionPricingModel() {
        return menuItemOptionPricingModel;
    }

    public void setMenuItemOptionPricingModel(MenuItemOptionPricingModel menuItemOptionPricingModel) {
        this.menuItemOptionPricingModel = menuItemOptionPricingModel;
    }

    public ArrayList<MenuItemOption> getMenuItemOptions() {
        return menuItemOptions;
    }

    public void setMenuItemOptions(ArrayList<MenuItemOption> menuItemOptions) {
        this.menuItemOptions = menuItemOptions;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Does nothing when the state is unchanged, so children are recomputed only on a real change.
     * On a change, every nested section of every option becomes visible only if this section is
     * visible and that option is selected. Hiding this section therefore hides everything below
     * it, and showing it again brings back only the branches of selected options.
     */
    public void setVisible(boolean selected) {
        if (this.visible != selected) {
            this.visible = selected;
            if (this.smartPanelHeader != null) {
                if (this.visible) {
                    this.smartPanelHeader.expandImmediately();
                    this.smartPanelHeader.setVisibility(View.VISIBLE);
                } else {
                    this.smartPanelHeader.collapseImmediately();
                    this.smartPanelHeader.setVisibility(View.GONE);
                }
            }
            if (menuItemOptions != null) {
                for (MenuItemOption menuItemOption : menuItemOptions) {
                    if (menuItemOption.getMenuItemOptionSections() != null) {
                        for (MenuItemOptionSection menuItemOptionSection : menuItemOption.getMenuItemOptionSections()) {
                            menuItemOptionSection.setVisible(this.visible && menuItemOption.isSelected());
                        }
                    }
                }
            }
        }
    }

    public int getNumberOfSelectedOptions() {
        int selected = 0;
        if (getMenuItemOptions() != null) {
            for (MenuItemOption menuItemOption : getMenuItemOptions()) {
                if (menuItemOption.isSelected()) {
                    selected++;
                }
            }
        }

        return selected;
    }

    /**
     * Hidden sections add nothing, and neither do their nested sections. Each selected option's
     * name is appended. In a multiple-choice section the price is added to extras. In a choice
     * section, FULL replaces basePrice (the last selected option wins), EXTRA adds to extras, and
     * any other model adds nothing. Example: base 50, a FULL choice at 60 and multiple-choice
     * picks of 5 and 7 give basePrice 60 and extras 12. extrasSubTotal must be non-null, which the
     * MenuItemPrice constructor ensures.
     */
    public void calculateSubTotal(MenuItemPrice menuItemPrice, ArrayList<String> selectedOptionNames) {
        if (isVisible()) {
            if (menuItemOptions != null) {
                for (MenuItemOption menuItemOption : menuItemOptions) {
                    if (menuItemOption.isSelected()) {
                        selectedOptionNames.add(menuItemOption.getName());
                        if (this.isMultipleChoice()) {
                            menuItemPrice.extrasSubTotal = menuItemPrice.extrasSubTotal.add(menuItemOption.getPrice());
                        } else if (this.isChoice()) {
                            if (this.isFullPricingModel()) {
                                menuItemPrice.basePrice = menuItemOption.getPrice();
                            } else if (this.isExtraPricingModel()) {
                                menuItemPrice.extrasSubTotal = menuItemPrice.extrasSubTotal.add(menuItemOption.getPrice());
                            }
                        }
                    }
                    // Nested sections of unselected options are visited too, but they contribute
                    // only if visible, and setSelected(false) on their option hides them.
                    if (menuItemOption.getMenuItemOptionSections() != null) {
                        for (MenuItemOptionSection menuItemOptionSection : menuItemOption.getMenuItemOptionSections()) {
                            menuItemOptionSection.calculateSubTotal(menuItemPrice, selectedOptionNames);
                        }
                    }
                }
            }
        }
    }

    public MenuItemOptionSection copy() {
        return this.copy(this, new MenuItemOptionSection());
    }

    /**
     * copy contents from other menuItemOptionSection
     */
    public void copy(MenuItemOptionSection menuItemOptionSection) {
        this.copy(menuItemOptionSection, this);
    }

    /**
     * Type and pricing model objects are shared with the source, while options are deep-copied.
     * The target always ends with a new, possibly empty, option list even when the source had
     * none, and the panel header is not copied.
     */
    private MenuItemOptionSection copy(MenuItemOptionSection from, MenuItemOptionSection to) {

        if (to == null || from == null) {
            Logger.logDebug("here");
        }

        to.idMenuItemOptionSection = from.idMenuItemOptionSection;
        to.name = from.name;
        to.sortIndex = from.sortIndex;
        to.hasDefault = from.hasDefault;
        to.minimum = from.minimum;
        to.maximum = from.maximum;
        to.menuItemOptionType = from.menuItemOptionType;
        to.menuItemOptionPricingModel = from.menuItemOptionPricingModel;
        to.menuItemOptions = new ArrayList<>();
        to.visible = from.visible;

        if (from.menuItemOptions != null) {
            MenuItemOption toMenuItemOption;
            for (MenuItemOption fromMenuItemOption : from.menuItemOptions) {
                toMenuItemOption = fromMenuItemOption.copy();
                to.menuItemOptions.add(toMenuItemOption);
            }
        }

        return to;
    }

    public void print(String indent) {
        Logger.logInfo(indent + this.getName() + "  (visible: " + isVisible() + ")");

        if (menuItemOptions != null) {
            String menuItemOptionIndent = indent + "    ";
            for (MenuItemOption menuItemOption : menuItemOptions) {
                Logger.logInfo(menuItemOptionIndent + menuItemOption.getName() + "  (selected: " + menuItemOption.isSelected() + ")");
            }

            // menuItemOptionIndent is indent plus four characters, and dropping eight leaves
            // indent minus four. MenuItemOption.print adds those four back, so with an 8-space
            // indent the options print at 12 and nested sections at 8. An indent shorter than four
            // characters makes substring throw.
            indent = menuItemOptionIndent.substring(8);
            for (MenuItemOption menuItemOption : menuItemOptions) {
                menuItemOption.print(indent);
            }

        }

    }

    /**
     * Restores visibility to true without touching the old header's view, then resets every
     * option, which clears selections further down.
     */
    public void reset() {
        this.visible = true;
        this.smartPanelHeader = null;
        if (menuItemOptions != null) {
            for (MenuItemOption menuItemOption : menuItemOptions) {
                menuItemOption.reset();
            }
        }
    }

    /**
     * Orders sections by ascending sortIndex.
     */
    @Override
    public int compareTo(MenuItemOptionSection other) {
        return this.sortIndex - other.sortIndex;
    }

}
