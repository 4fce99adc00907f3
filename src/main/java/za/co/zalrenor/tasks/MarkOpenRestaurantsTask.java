package za.co.zalrenor.tasks;

import za.co.zalrenor.main.Logger;
import za.co.zalrenor.model.Filter;
import za.co.zalrenor.model.Restaurant;

/**
 * Recomputes each restaurant's valid special and its open state.
 */
public class MarkOpenRestaurantsTask extends BackgroundTask
{
	private boolean anyOpen = false;
	private Filter filter = Filter.getInstance();
	
	@Override
	protected void doInBackground()
	{
		long startTime = System.currentTimeMillis();
		anyOpen = false;

		// some restaurants may have a special that expired since last check if
		// they have a special
		synchronized (app.model.allRestaurants)
		{
			for (Restaurant restaurant : app.model.allRestaurants)
			{
				restaurant.determineHasValidSpecial();
				if (restaurant.determineOpenOrClosed())
				{
					anyOpen = true;
				}
			}
		}

		Logger.logDebugWithTag("MarkOpenRestaurants", "execute", "Time to mark open restaurants: " + (System.currentTimeMillis() - startTime));
	}

	@Override
	protected void onPostExecute()
	{
		// When some restaurant is open and the flag that hides closed restaurants (FILTER_BY_OPEN) is
		// set, the restaurants are filtered again.
		if (anyOpen && filter.getProperty(Filter.FILTER_BY_OPEN))
		{
			app.taskScheduler.filterRestaurants();
		}
	}

}
