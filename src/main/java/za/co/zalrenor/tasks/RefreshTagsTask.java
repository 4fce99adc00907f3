/*
 * Calls getTags on every restaurant while holding the allRestaurants lock, then registers the
 * device and starts background sync if the user is logged in.
 */
package za.co.zalrenor.tasks;

import za.co.zalrenor.model.Restaurant;

public class RefreshTagsTask extends BackgroundTask
{
	@Override
	protected void doInBackground()
	{
		synchronized (app.model.allRestaurants)
		{
			for (Restaurant restaurant : app.model.allRestaurants)
			{
				restaurant.getTags();
			}
		}
	}

	@Override
	protected void onPostExecute()
	{
		super.onPostExecute();
		if (app.isLoggedIn())
		{
			app.backend.registerDevice();
			app.backend.startBackgroundSync();
		}
	}
}
