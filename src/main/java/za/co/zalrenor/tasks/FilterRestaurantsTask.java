/*
 * Builds the list of restaurants to show on a background thread, then installs it as
 * app.model.currentRestaurants and refreshes RestaurantsFragment. doInBackground copies either the
 * current or the full list and drops every restaurant that fails an enabled Filter flag, the
 * selected cuisine tag or the search string. onPostExecute applies the result at once only when
 * applyOnFinish is set; otherwise the scheduler calls applyFilter later. The shared Filter
 * in-progress counter is decremented in one of three places: onPostExecute for a task cancelled
 * before it finished, cancel for a finished task not yet applied, or applyFilter.
 */
package za.co.zalrenor.tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import za.co.zalrenor.fragment.RestaurantsFragment;
import za.co.zalrenor.model.Filter;
import za.co.zalrenor.model.Restaurant;

public class FilterRestaurantsTask extends BackgroundTask
{
	/**
	 * With the count at 1, this task is the only one running, so it refines the list already shown
	 * instead of starting from all restaurants.
	 */
	private boolean currentOnly = false;
	private boolean applyOnFinish = false;
	/**
	 * Set only by onPostExecute for a task that was not cancelled.
	 */
	private boolean finished = false;
	/**
	 * Makes applyFilter act at most once.
	 */
	private boolean applied = false;
	private boolean cancelled = false;
	/**
	 * Stays null until doInBackground runs.
	 */
	private CopyOnWriteArrayList<Restaurant> restaurantsToShow = null;
	private Filter filter = Filter.getInstance();

	public FilterRestaurantsTask(boolean currentOnly, boolean applyOnFinish)
	{
		super();
		this.currentOnly = currentOnly;
		this.applyOnFinish = applyOnFinish;
	}

	@Override
	protected void doInBackground()
	{
		// copy so we can remove from the copy
		restaurantsToShow = new CopyOnWriteArrayList<Restaurant>();

		// If we are re-filtering and this is the only filter task in progress,
		// then use currentRestaurants rather than allRestaurants. Otherwise we
		// filter on allRestaurants
		synchronized (app.model.allRestaurants)
		{
			if (currentOnly && filter.getNumberOfFilterTasksInProgress() == 1)
			{
				restaurantsToShow.addAll(app.model.currentRestaurants);
			}
			else
			{
				restaurantsToShow.addAll(app.model.allRestaurants);
			}
		}

		// A CopyOnWriteArrayList iterator cannot remove elements, so rejects are collected here
		// and removed together afterwards.
		Iterator<Restaurant> iterator = restaurantsToShow.iterator();
		ArrayList<Restaurant> restaurantsToRemove = new ArrayList<Restaurant>();

		// A cancel during filtering stops the loop early, and onPostExecute then discards the
		// partial result.
		while (iterator.hasNext() && !cancelled)
		{
			Restaurant restaurant = iterator.next();

			if (filter.getProperty(Filter.FILTER_BY_DELIVERY) && !restaurant.isDelivery())
			{
				restaurantsToRemove.add(restaurant);
			}
			else if (filter.getProperty(Filter.FILTER_BY_PAYMENT) && !restaurant.isPayment())
			{
				restaurantsToRemove.add(restaurant);
			}
			else if (filter.getProperty(Filter.FILTER_BY_OPEN) && !restaurant.isMarkedAsOpen())
			{
				restaurantsToRemove.add(restaurant);
			}
			else if (filter.getProperty(Filter.FILTER_BY_HALAAL) && !restaurant.isHalaal())
			{
				restaurantsToRemove.add(restaurant);
			}
			else if (filter.getProperty(Filter.FILTER_BY_KOSHER) && !restaurant.isKosher())
			{
				restaurantsToRemove.add(restaurant);
			}
			else if (filter.getProperty(Filter.FILTER_BY_FAVOURITE) && !restaurant.isFavourite())
			{
				restaurantsToRemove.add(restaurant);
			}
			else if (!restaurant.hasTag(app.model.selectedCuisineTag))
			{
				restaurantsToRemove.add(restaurant);
			}
			else
			{
				if (filter.getSearchString().length() == 0)
				{
					// update this restaurant to show (there may be change from
					// a previous view where there was a search string. Only
					// notify if necessary
					if (restaurant.resetSearchMatchIndices())
					{
						restaurant.notifyObservers();
					}
				}
				else
				{
					// The match is a substring of the lower-cased name: for "pizza place" and
					// search "zza", start is 2 and the stored indices are (2, 3).
					int startPosition = restaurant.getLowerCaseName().indexOf(filter.getSearchString());
					if (startPosition < 0)
					{
						restaurantsToRemove.add(restaurant);
					}
					else
					{
						restaurant.setSearchMatchIndices(startPosition, filter.getSearchString().length());
						restaurant.notifyObservers();
					}
				}
			}
		}

		restaurantsToShow.removeAll(restaurantsToRemove);
	}

	@Override
	protected void onPostExecute()
	{
		// A cancelled task is never applied, so its place in the counter is released here.
		if (cancelled)
		{
			filter.decrementNumberOfFilterTasksInProgress();
		}
		else
		{
			finished = true;
			if (applyOnFinish)
			{
				applyFilter();
			}
		}
	}

	public void cancel()
	{
		// will only call cancel once
		if (!cancelled)
		{
			cancelled = true;

			// update number of running tasks
			if (finished && !applied)
			{
				filter.decrementNumberOfFilterTasksInProgress();
			}
		}
	}

	/**
	 * Has an effect only before onPostExecute runs; after that, the caller must call applyFilter
	 * itself.
	 */
	public void setApplyOnFinish(boolean applyOnFinish)
	{
		this.applyOnFinish = applyOnFinish;
	}

	public boolean isFinished()
	{
		return finished;
	}

	/**
	 * Assigns restaurantsToShow directly, so it must run after doInBackground; before that it
	 * would store null.
	 */
	public void applyFilter()
	{
		if (!applied)
		{
			app.model.currentRestaurants = restaurantsToShow;
			((RestaurantsFragment) app.getFragment(RestaurantsFragment.class)).refreshList();
			filter.decrementNumberOfFilterTasksInProgress();
			applied = true;
		}
	}
}
