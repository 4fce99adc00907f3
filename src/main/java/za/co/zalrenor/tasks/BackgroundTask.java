/*
 * Runs doInBackground on the executing thread, then posts onPostExecute, empty unless overridden,
 * to the UI thread through App.
 */
package za.co.zalrenor.tasks;

import za.co.zalrenor.main.App;

public abstract class BackgroundTask implements Runnable  {

	protected App app = App.getInstance();

	@Override
	public void run() {
		doInBackground();
		app.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				onPostExecute();
			}
		});
	}

	protected abstract void doInBackground();

	protected void onPostExecute(){}
}
