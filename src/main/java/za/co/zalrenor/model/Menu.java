/*
 * Holds a menu's id, version, categories and shared option sections, plus a transient Parcelable
 * for saved scroll state. The favourites category is recognised only by position and name: it must
 * be first in the list, and its lowercased name must equal "my favourites".
 * removeFavouritesCategory finds it that way, then removeCategory deletes the first category
 * carrying its id.
 */
package za.co.zalrenor.model;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

public class Menu
  {

    private int idMenu = 0;

    private int version = 0;

    private ArrayList<Category> categories = null;

    private ArrayList<MenuItemOptionSection> menuItemOptionSections = null;

    private transient Parcelable scrollState = null;

    public int getIdMenu()
      {
        return idMenu;
      }

    public void setIdMenu(int idMenu)
      {
        this.idMenu = idMenu;
      }

    public int getVersion()
      {
        return version;
      }

    public void setVersion(int version)
      {
        this.version = version;
      }

    public ArrayList<Category> getCategories()
      {
        return categories;
      }

    public void setCategories(ArrayList<Category> categories)
      {
        this.categories = categories;
      }

    public ArrayList<MenuItemOptionSection> getMenuItemOptionSections()
      {
        return menuItemOptionSections;
      }

    public void setMenuItemOptionSections(ArrayList<MenuItemOptionSection> menuItemOptionSections)
      {
        this.menuItemOptionSections = menuItemOptionSections;
      }

    public Category getFavouritesCategory()
      {
        // Null or empty categories give null. A name such as "My Favourites" matches because of
        // toLowerCase, but a favourites category in any position other than first is not found.
        if ( categories != null && categories.size() > 0 )
          {
            Category firstCategory = categories.get(0);

            if ( firstCategory.getName().toLowerCase().equals("my favourites") )
              {
                return firstCategory;
              }
          }

        return null;
      }

    public void removeFavouritesCategory()
      {
        Category favouritesCategory = getFavouritesCategory();

        if ( favouritesCategory != null )
          {
            removeCategory(favouritesCategory.getIdCategory());
          }
      }

    /**
     * Removes only the first category with a matching id and stops. It expects categories to be
     * non-null, which holds when the call comes from removeFavouritesCategory.
     */
    private void removeCategory(int idCategory)
      {
        Iterator<Category> iterator = categories.iterator();

        while ( iterator.hasNext() )
          {
            Category category = iterator.next();

            if ( idCategory == category.getIdCategory() )
              {
                iterator.remove();
                break;
              }
          }
      }

    /**
     * Linear search that returns the first match or null; it throws NullPointerException if
     * categories was never set.
     */
    public Category getCategory(int idCategory)
      {
        Iterator<Category> iterator = categories.iterator();

        while ( iterator.hasNext() )
          {
            Category category = iterator.next();

            if ( category.getIdCategory() == idCategory )
              {
                return category;
              }
          }

        return null;
      }

    public Parcelable getScrollState()
      {
        return scrollState;
      }

    public void setScrollState(Parcelable scrollState)
      {
        this.scrollState = scrollState;
      }

  }
