/*
 * Persists the given model on a background thread by calling its persist method.
 */
package za.co.zalrenor.tasks;

import za.co.zalrenor.model.BaseModel;

public class PersistModelTask extends BackgroundTask
{
	private BaseModel model = null;

	public PersistModelTask(final BaseModel model)
	{
		this.model = model;
	}

	@Override
	protected void doInBackground()
	{
		model.persist();
	}
}
