/*
 * Represents a menu item both as served from the menu and as a configured cart line with options,
 * quantity and note. Option sections form a tree in which each option can own further sections.
 * getRecursiveMenuItemOptionSections flattens that tree, marks sub-sections visible only under
 * selected options, and caches the list until reset or resetRecursiveMenuItemOptionSections. The
 * options string, subtotal and formatted subtotal are computed together on first request by
 * walking the sections with a MenuItemPrice accumulator, and they stay cached until
 * clearOptionsStringAndCartSubTotal. equals and hashCode compare cart-line content, and compareTo
 * orders by sortIndex.
 */
package za.co.zalrenor.model;

import java.math.BigDecimal;
import java.util.ArrayList;

import za.co.zalrenor.main.Logger;

public class MenuItem implements Comparable<MenuItem>
  {

    public transient boolean resetFlag = false;

    private int idMenuItem = 0;

    private int sortIndex = 0;

    private String name = null;

    private String code = null;

    /**
     * Null means unknown; isInStock reports it as in stock.
     */
    private Boolean inStock = null;

    private BigDecimal price = null;

    private transient String formattedPrice = null;

    private String description = null;

    private ArrayList<MenuItemOptionSection> menuItemOptionSections = null;

    /**
     * Flattened cache of the section tree, rebuilt on the next getRecursiveMenuItemOptionSections
     * after it is set to null.
     */
    private ArrayList<MenuItemOptionSection> recursiveMenuItemOptionSections = null;

    private transient String optionsString = null;

    private transient BigDecimal subTotal = null;

    private transient String formattedSubTotal = null;

    /**
     * Guards the lazy trio optionsString, subTotal and formattedSubTotal; only
     * clearOptionsStringAndCartSubTotal sets it back to false.
     */
    private transient boolean optionsStringAndFormattedSubTotalHaveBeenInitialized = false;

    private transient int quantity = 1;

    private transient String note = "";

    private transient boolean favourite = false;

    private transient int scrollPosition = 0;

    private transient MenuItem matchingMenuItem = null;

    public int getIdMenuItem()
      {
        return idMenuItem;
      }

    public void setIdMenuItem(int idMenuItem)
      {
        this.idMenuItem = idMenuItem;
      }

    public int getSortIndex()
      {
        return sortIndex;
      }

    public void setSortIndex(int sortIndex)
      {
        this.sortIndex = sortIndex;
      }

    public String getName()
      {
        return name;
      }

    public void setName(String name)
      {
        this.name = name;
      }

    public String getCode()
      {
        return code;
      }

    public void setCode(String code)
      {
        this.code = code;
      }

    public boolean isInStock()
      {
        return inStock != null ? inStock.booleanValue() : true;
      }

    public void setInStock(Boolean inStock)
      {
        this.inStock = inStock;
      }

    public BigDecimal getPrice()
      {
        return price;
      }

    public String getFormattedPrice()
      {
        if ( formattedPrice == null )
          {
            // Cached after the first call, so a later setPrice does not change it. setScale(2)
            // without a rounding mode throws ArithmeticException if the price has more than two
            // decimal places; for example, 45.5 gives "R 45.50".
            formattedPrice = "R " + price.setScale(2);
          }

        return formattedPrice;
      }

    public boolean isFavourite()
      {
        return favourite;
      }

    public void setFavourite(boolean favourite)
      {
        this.favourite = favourite;
      }

    public void toggleFavourite()
      {
        favourite = !favourite;
      }

    public MenuItem getMatchingMenuItem()
      {
        return matchingMenuItem;
      }

    public void setMatchingMenuItem(MenuItem matchingMenuItem)
      {
        this.matchingMenuItem = matchingMenuItem;
      }

    public void setPrice(BigDecimal price)
      {
        this.price = price;
      }

    public String getDescription()
      {
        return description;
      }

    public void setDescription(String description)
      {
        this.description = description;
      }

    public ArrayList<MenuItemOptionSection> getMenuItemOptionSections()
      {
        return menuItemOptionSections;
      }

    public void resetRecursiveMenuItemOptionSections()
      {
        recursiveMenuItemOptionSections = null;
      }

    public ArrayList<MenuItemOptionSection> getRecursiveMenuItemOptionSections()
      {
        if ( recursiveMenuItemOptionSections == null )
          {
            // Top-level sections are always visible. The cache must be dropped after an option
            // selection changes, or nested visibility stays as it was when the list was built.
            recursiveMenuItemOptionSections = getMenuItemOptionSections(menuItemOptionSections, true);
          }

        return recursiveMenuItemOptionSections;
      }

    // Flattens the sections and their nested sections; nested sections stay visible only under a selected option
    private ArrayList<MenuItemOptionSection> getMenuItemOptionSections(ArrayList<MenuItemOptionSection> menuItemOptionSections, boolean visible)
      {
        ArrayList<MenuItemOptionSection> listOfSections = new ArrayList<MenuItemOptionSection>();

        if ( menuItemOptionSections != null )
          {
            for ( MenuItemOptionSection menuItemOptionSection : menuItemOptionSections )
              {
                // The shared section objects are changed in place, so each section's visible flag
                // reflects the last flattening.
                menuItemOptionSection.setVisible(visible);

                listOfSections.add(menuItemOptionSection);

                ArrayList<MenuItemOption> menuItemOptions = menuItemOptionSection.getMenuItemOptions();
                if ( menuItemOptions != null )
                  {
                    for ( MenuItemOption menuItemOption : menuItemOptions )
                      {
                        ArrayList<MenuItemOptionSection> submenuItemOptionSections = menuItemOption.getMenuItemOptionSections();
                        if ( submenuItemOptionSections != null )
                          {
                            // Visibility is ANDed down the tree, so a section under a selected
                            // option inside a hidden section stays hidden. Example: visible S has
                            // selected option A owning T, and T has unselected option B owning U;
                            // the result is S, T (visible), U (hidden).
                            boolean visibleSubSections = menuItemOption.isSelected() && visible;

                            ArrayList<MenuItemOptionSection> subMenuItemOptionSections = getMenuItemOptionSections(submenuItemOptionSections, visibleSubSections);

                            // Sub-sections are added right after their parent, depth first, so the
                            // flat list keeps tree order.
                            listOfSections.addAll(subMenuItemOptionSections);
                          }
                      }
                  }
              }
          }

        return listOfSections;
      }

    public void setMenuItemOptionSections(ArrayList<MenuItemOptionSection> menuItemOptionSections)
      {
        this.menuItemOptionSections = menuItemOptionSections;
      }

    public int getQuantity()
      {
        return quantity;
      }

    public void setQuantity(int quantity)
      {
        this.quantity = quantity;
      }

    public String getNote()
      {
        return note;
      }

    public void setNote(String note)
      {
        this.note = note;
      }

    public int getScrollPosition()
      {
        return scrollPosition;
      }

    public void setScrollPosition(int scrollPosition)
      {
        this.scrollPosition = scrollPosition;
      }

    public MenuItem copy()
      {
        // Returns a fresh item filled from this one.
        return copy(this, new MenuItem() );
      }

    /**
     * Overwrites this item from the given one.
     */
    public void copy(MenuItem menuItem)
      {
        copy(menuItem, this);
      }

    private MenuItem copy(MenuItem source, MenuItem destination)
      {
        // Copies the listed fields one by one. inStock, favourite, subTotal, matchingMenuItem,
        // resetFlag, the recursive cache and the initialized flag are not copied, so the
        // destination keeps its own values for those.
        destination.idMenuItem = source.idMenuItem;
        destination.sortIndex = source.sortIndex;
        destination.name = source.name;
        destination.code = source.code;
        destination.price = source.price;
        destination.formattedPrice = source.formattedPrice;
        destination.description = source.description;
        destination.quantity = source.quantity;
        destination.note = source.note;
        destination.scrollPosition = source.scrollPosition;
        destination.optionsString = source.optionsString;
        destination.formattedSubTotal = source.formattedSubTotal;

        // Sections are deep-copied through MenuItemOptionSection.copy; when the source has none,
        // the destination's own list is left unchanged.
        if (source.menuItemOptionSections != null )
          {
            destination.menuItemOptionSections = new ArrayList<MenuItemOptionSection>();

            for (MenuItemOptionSection menuItemOptionSection : source.menuItemOptionSections )
              {
                destination.menuItemOptionSections.add(menuItemOptionSection.copy());
              }
          }

        return destination;
      }

    public void print()
      {
        Logger.logInfo("------------------------------------------------------------------");
        Logger.logInfo(getName());

        if ( menuItemOptionSections != null )
          {
            for ( MenuItemOptionSection menuItemOptionSection : menuItemOptionSections )
              {
                menuItemOptionSection.print("    ");
              }
          }

        Logger.logInfo("------------------------------------------------------------------");
      }

    public void reset()
      {
        // Restores cart state to its defaults and calls reset on each top-level section. The
        // cached options string and subtotal are not cleared here.
        resetFlag = true;
        quantity = 1;
        note = "";
        scrollPosition = 0;

        recursiveMenuItemOptionSections = null;

        if ( menuItemOptionSections != null )
          {
            for ( MenuItemOptionSection menuItemOptionSection : menuItemOptionSections )
              {
                menuItemOptionSection.reset();
              }
          }
      }

    public void clearOptionsStringAndCartSubTotal()
      {
        optionsStringAndFormattedSubTotalHaveBeenInitialized = false;
        optionsString = null;
        formattedSubTotal = null;
      }

    public String getOptionsString()
      {
        initializeOptionsStringAndFormattedSubTotalIfNecessary();
        return optionsString;
      }

    public BigDecimal getSubTotal()
      {
        initializeOptionsStringAndFormattedSubTotalIfNecessary();

        return subTotal;
      }

    public String getFormattedSubTotal()
      {
        initializeOptionsStringAndFormattedSubTotalIfNecessary();

        return formattedSubTotal;
      }

    public void initializeOptionsStringAndFormattedSubTotalIfNecessary()
      {
        if ( !optionsStringAndFormattedSubTotalHaveBeenInitialized )
          {
            initializeOptionsStringAndFormattedSubTotal();
          }
      }

    public void initializeOptionsStringAndFormattedSubTotal()
      {
        // The flag is set before computing, so if the walk throws, later getters return the
        // existing fields instead of retrying.
        optionsStringAndFormattedSubTotalHaveBeenInitialized = true;

        // calculateSubTotal in each section adds selected option costs to this accumulator's
        // extras and option names to the list.
        MenuItemPrice menuItemPrice = new MenuItemPrice(price);

        ArrayList<String> optionStringList = new ArrayList<String>();

        if ( menuItemOptionSections != null )
          {
            for ( MenuItemOptionSection menuItemOptionSection : menuItemOptionSections )
              {
                menuItemOptionSection.calculateSubTotal(menuItemPrice, optionStringList);
              }
          }

        initializeFormattedSubTotal(menuItemPrice);
        initializeOptionsString(optionStringList);
      }

    private void initializeOptionsString(ArrayList<String> optionStringList)
      {
        StringBuilder sb = new StringBuilder();

        int len = optionStringList.size();
        // Joins with ", " and no trailing separator; for example, ["Large", "Extra cheese"] gives
        // "Large, Extra cheese", and an empty list gives "".
        for ( int i = 0; i < len; i++ )
          {
            sb.append(optionStringList.get(i));

            if ( i != len - 1 )
              {
                sb.append(", ");
              }
          }

        optionsString = sb.toString();
      }

    private void initializeFormattedSubTotal(MenuItemPrice menuItemPrice)
      {
        // Computes (base + extras) × quantity; for example, base 50, extras 12.50 and quantity 2
        // give 125.00, formatted as "R 125.00".
        subTotal = menuItemPrice.basePrice.add(menuItemPrice.extrasSubTotal).multiply(new BigDecimal(quantity));
        formattedSubTotal = "R " + subTotal.setScale(2);
      }

    @Override
    public boolean equals(Object o)
      {
        if ( this == o )
          {
            return true;
          }
        if ( o == null || getClass() != o.getClass() )
          {
            return false;
          }

        MenuItem menuItem = (MenuItem) o;

        // Id, name and price are ignored, so two items are equal when quantity, options string and
        // note match.
        if ( quantity != menuItem.quantity )
          {
            return false;
          }
        // Reads the optionsString field directly rather than through getOptionsString, so this
        // item's string must already be initialized or this throws NullPointerException.
        if ( !optionsString.equals(menuItem.optionsString) )
          {
            return false;
          }
        return note.equals(menuItem.note);
      }

    @Override
    public int hashCode()
      {
        // Uses the same three fields as equals, so equal items hash alike; optionsString and note
        // must be non-null.
        int result = optionsString.hashCode();
        result = 31 * result + quantity;
        result = 31 * result + note.hashCode();

        return result;
      }

    @Override
    public int compareTo(MenuItem otherMenuItem)
      {
        // Ascending by sortIndex; for example, 3 against 5 gives -2, which places this item first.
        return this.sortIndex - otherMenuItem.sortIndex;
      }

  }
