package za.co.zalrenor.tasks;

import java.util.concurrent.CopyOnWriteArrayList;
import android.location.Location;
import android.util.Log;

import za.co.zalrenor.fragment.RestaurantsFragment;
import za.co.zalrenor.model.Restaurant;
import za.co.zalrenor.model.Tag;

/**
 * Loads cuisine tags and restaurants from local storage, fills in distances, sorts the list and
 * makes it current.
 */
public class LoadRestaurantsTask extends BackgroundTask
{
	@Override
	protected void doInBackground()
	{
		long startTime = System.currentTimeMillis();

		// Load restaurants this thread
		app.model.cuisineTags = Tag.findAllCuisineTags();
		synchronized (app.model.allRestaurants)
		{
			app.model.allRestaurants.clear();
			app.model.allRestaurants.addAll(Restaurant.findAll());
			app.model.allRestaurantsIncludingHidden.clear();
			app.model.allRestaurantsIncludingHidden.addAll(app.model.allRestaurants);
		}

		if (app.isKioskMode())
		{
			app.removeRestrictedRestaurants();
		}

		Log.e("LoadRestaurants", "Time to load from db: " + (System.currentTimeMillis() - startTime));
		startTime = System.currentTimeMillis();

		Location location = app.getLastLocation();
		// Stored as the search location before distances are computed from it.
		app.model.currentSearchLocation = location;

		// Fill in the distances and sort the restaurants
		synchronized (app.model.allRestaurants)
		{
			for (Restaurant restaurant : app.model.allRestaurants)
			{
				restaurant.updateDistance(location);
				// Freshly loaded rows are marked now, special and open state, as MarkOpenRestaurantsTask
				// does: fetchOpenRestaurants below skips when it ran in the last thirty seconds.
				restaurant.determineHasValidSpecial();
				restaurant.determineOpenOrClosed();
			}

			app.model.sortAllRestaurants();
		}

		Log.e("LoadRestaurants", "Done");
	}

	@Override
	protected void onPostExecute()
	{
		app.model.restaurantsHaveBeenLoaded = true;
		// The list shown is swapped on the UI thread, as FilterRestaurantsTask does, and is a copy:
		// sync threads change allRestaurants while the list view reads currentRestaurants.
		app.model.currentRestaurants = new CopyOnWriteArrayList<Restaurant>(app.model.allRestaurants);
		RestaurantsFragment restaurantsFragment = (RestaurantsFragment) app.getCachedFragment(RestaurantsFragment.class);
		if (restaurantsFragment != null)
		{
			restaurantsFragment.onRestaurantsLoaded();
			app.uiTaskLauncher.refreshFragment(RestaurantsFragment.class);
			// A reload after a sync keeps the user's search, filters and cuisine.
			app.taskScheduler.filterRestaurants();
		}
		// Set only after any previous restaurants fragment has been hidden and removed.
		app.model.restaurantsFragmentIsReady = true;

		app.taskScheduler.fetchOpenRestaurants();

		// Load the selected restaurant's progress image if it is not in memory yet
		loadSelectedProgressImage();
	}

	private void loadSelectedProgressImage()
	{
		int idRestaurant = app.getMostRecentRestaurantId();
		Restaurant restaurant = null;
		// An id of 0 or below means no restaurant is selected, so the lookup is skipped.
		if (idRestaurant > 0)
		{
			restaurant = app.model.findRestaurant(idRestaurant);
		}

		// Loads the image only when a path exists and no bitmap is held yet, so it is not decoded
		// twice.
		if (restaurant != null && restaurant.getProgressImagePath() != null && restaurant.getProgressImage() == null)
		{
			app.taskScheduler.loadProgressImage(restaurant);
		}
	}
}
