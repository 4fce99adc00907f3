/*
 * Lets a view hold, replace or drop one render-complete callback.
 */
package za.co.zalrenor.widget;

public interface RenderListenerHost {
	
	public void setOnRenderCompleteListener(RenderCompleteListener pListener);
	
	public void clearRenderListener();
	
}
