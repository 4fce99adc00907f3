/*
 * Base for models: shares the transient App instance and requires persist.
 */
package za.co.zalrenor.model;

import za.co.zalrenor.main.App;

public abstract class BaseModel
{
	protected transient App app = App.getInstance();

	public abstract void persist();	
}
