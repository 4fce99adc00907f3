/*
 * Updates each restaurant's favourite flag to match the current user's comma-separated favourite
 * ids, and saves and notifies observers only when a flag actually changes.
 */
package za.co.zalrenor.tasks;

import java.util.ArrayList;

import za.co.zalrenor.model.Restaurant;

public class UpdateFavouritesTask extends BackgroundTask
{

	@Override
	protected void doInBackground()
	{
		ArrayList<Integer> favouriteIds = getFavouriteIds();

		synchronized (app.model.allRestaurants)
		{
			for (Restaurant restaurant : app.model.allRestaurants)
			{
				// only update if it has actually changed (performance)
				if (favouriteIds.contains(restaurant.getIdRestaurant()))
				{
					if (!restaurant.isFavourite())
					{
						restaurant.setFavourite(true);
						restaurant.update();
						restaurant.notifyObservers();
					}
				}
				else
				{
					if (restaurant.isFavourite())
					{
						restaurant.setFavourite(false);
						restaurant.update();
						restaurant.notifyObservers();
					}
				}
			}
		}
	}

	/**
	 * Parses "3,17" into [3, 17]. A null or empty string gives an empty list, which unmarks every
	 * favourite. A piece that is not a plain integer, such as " 17", throws NumberFormatException.
	 */
	private ArrayList<Integer> getFavouriteIds()
	{
		ArrayList<Integer> results = new ArrayList<Integer>();
		String favourites = app.model.getCurrentUser().getFavourites();

		if (favourites != null && favourites.length() > 0)
		{
			String[] stringIds = favourites.split(",");
			for (int i = 0; i < stringIds.length; i++)
			{
				results.add(Integer.parseInt(stringIds[i]));
			}
		}

		return results;
	}
}
