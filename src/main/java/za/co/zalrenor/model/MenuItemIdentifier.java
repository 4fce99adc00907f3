/*
 * Pairs a menu item id, set at construction, with a list of option sections that stays null until
 * set, without the price, quantity or cart state that MenuItem carries.
 */
package za.co.zalrenor.model;

import java.util.ArrayList;

public class MenuItemIdentifier
  {

    public MenuItemIdentifier(int idMenuItem)
      {
        this.idMenuItem = idMenuItem;
      }

    private int idMenuItem = 0;

    private ArrayList<MenuItemOptionSection> menuItemOptionSections = null;

    public int getIdMenuItem()
      {
        return idMenuItem;
      }

    public void setIdMenuItem(int idMenuItem)
      {
        this.idMenuItem = idMenuItem;
      }

    public ArrayList<MenuItemOptionSection> getMenuItemOptionSections()
      {
        return menuItemOptionSections;
      }

    public void setMenuItemOptionSections(ArrayList<MenuItemOptionSection> menuItemOptionSections)
      {
        this.menuItemOptionSections = menuItemOptionSections;
      }

  }
