/*
 * Groups menu items under a named category with a sort position. It also keeps view state, the
 * scroll position and a View, which is transient and so left out of Gson serialization.
 */
package za.co.zalrenor.model;

import android.os.Parcelable;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class Category implements Comparable<Category>
{
	private int idCategory = 0;
	private int sortIndex = 0;
	private String name = null;
	private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
	private transient Parcelable scrollState = null;
	public transient View view = null;
	
	public int getIdCategory()
	{
		return idCategory;
	}

	public void setIdCategory(int idCategory)
	{
		this.idCategory = idCategory;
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

	public ArrayList<MenuItem> getMenuItems()
	{
		return menuItems;
	}

	public void setMenuItems(ArrayList<MenuItem> menuItems)
	{
		this.menuItems = menuItems;
	}
	
	/**
	 * Re-sorts the whole list after each add, keeping it in MenuItem's natural order.
	 */
	public void addMenuItem(MenuItem menuItem)
	{
		menuItems.add(menuItem);
		Collections.sort(menuItems);
	}
	
	/**
	 * Matches by id, not by object identity, and removes only the first match; nothing happens
	 * when no item has that id.
	 */
	public void removeMenuItem(MenuItem menuItem)
	{
		int idMenuItem = menuItem.getIdMenuItem();
		Iterator<MenuItem> iterator = menuItems.iterator();
		
		while (iterator.hasNext())
		{
			if (iterator.next().getIdMenuItem() == idMenuItem)
			{
				iterator.remove();
				break;
			}
		}
	}

	public Parcelable getScrollState()
	{
		return scrollState;
	}

	public void setScrollState(Parcelable scrollState)
	{
		this.scrollState = scrollState;
	}

	/**
	 * Ascending by sortIndex, using subtraction: e.g. 2 against 5 gives -3, so 2 sorts first.
	 */
	@Override
	public int compareTo(Category category)
	{
		return this.sortIndex - category.sortIndex;
	}
}
