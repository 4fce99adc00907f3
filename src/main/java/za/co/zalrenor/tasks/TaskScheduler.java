/*
 * Gathers the app's background work behind one object that submits tasks to executors owned by
 * App. Init, terms, restaurant loading and the favourites update each reuse one task instance
 * created on first use, so fields set in one run are still there for the next. Tag refresh, model
 * saving and progress image downloads and loads get a new task per call. Marking open restaurants
 * runs on its own Thread instead, and filtering uses a separate filter executor.
 */
package za.co.zalrenor.tasks;

import za.co.zalrenor.main.App;
import za.co.zalrenor.model.BaseModel;
import za.co.zalrenor.model.Filter;
import za.co.zalrenor.model.Restaurant;

public class TaskScheduler {
	
	private InitAppTask initAppTask = null;
	private LoadRestaurantsTask loadRestaurantsTask = null;
	private Thread openRestaurantsThread = null;
	private MarkOpenRestaurantsTask openRestaurantsTask = null;
	private FilterRestaurantsTask filterTask = null;
	private TermsTask termsTask = null;
	private UpdateFavouritesTask updateTask = null;
	private Filter filter = Filter.getInstance();
	
	private App app = App.getInstance();
	
	public TaskScheduler(){
		
	}

	public void runInitAppTask(){
		if(initAppTask == null){
			initAppTask = new InitAppTask();
		}
		app.backgroundTaskExecutor.execute(initAppTask);
	}
	
	public void runTermsTask(){
		if(termsTask == null){
			termsTask = new TermsTask();
		}
		app.backgroundTaskExecutor.execute(termsTask);
	}

	public void runLoadRestaurantsTask(){
		if(loadRestaurantsTask == null){
			loadRestaurantsTask = new LoadRestaurantsTask();
		}
		app.backgroundTaskExecutor.execute(loadRestaurantsTask);
	}
	
	public void runRefreshTagsTask(){
		app.backgroundTaskExecutor.execute(new RefreshTagsTask());
	}
	
	public void fetchOpenRestaurants(){
		// Allowed only when no earlier marking thread is alive and the filter has no marking in
		// the last thirty seconds; the time is recorded right after starting, so back-to-back
		// calls start one thread.
		if(canFetchOpenRestaurants()){
			if(openRestaurantsTask == null){
				openRestaurantsTask = new MarkOpenRestaurantsTask();
			}
			openRestaurantsThread = new Thread(openRestaurantsTask);
			openRestaurantsThread.start();
			filter.setLastMarkedOpenRestaurantsTimeToNow();
		}
	}
	
	private boolean canFetchOpenRestaurants(){
		return (openRestaurantsThread == null || !openRestaurantsThread.isAlive()) && !filter.markedOpenRestaurantsInTheLastThirtySeconds();
	}
	
	public FilterRestaurantsTask filterRestaurants(){
		return filterRestaurants(false, true);
	}

	public FilterRestaurantsTask filterRestaurants(boolean currentOnly){
		return filterRestaurants(currentOnly, true);
	}
	
	public FilterRestaurantsTask filterRestaurants(boolean currentOnly, boolean applyOnFinish){
		// The filter's in-progress count goes up before the task is queued, so the task is counted
		// while it still waits.
		filter.incrementNumberOfFilterTasksInProgress();
		filterTask = new FilterRestaurantsTask(currentOnly, applyOnFinish);
		app.filterExecutor.execute(filterTask);
		return filterTask;
	}
	
	public void saveModel(BaseModel model){
		app.backgroundTaskExecutor.execute(new PersistModelTask(model));
	}
	
	/**
	 * Each download gets its own task on app.progressImageDownloadExecutor.
	 */
	public void downloadProgressImage(Restaurant restaurant){
		ProgressImageTask task = new ProgressImageTask(restaurant);
		app.progressImageDownloadExecutor.execute(task);
	}
	
	public void loadProgressImage(Restaurant restaurant){
		LoadProgressImageTask task = new LoadProgressImageTask(restaurant);
		app.progressImageLoadExecutor.execute(task);
	}
	
	public void runUpdateIfNeeded(){
		if(!app.isKioskMode()){
			if(updateTask==null){
				updateTask = new UpdateFavouritesTask();
			}
			app.backgroundTaskExecutor.execute(updateTask);
		}
	}
	
}
