/*
 * Callback a view invokes once it has drawn, as RenderNotifyingFrameLayout does.
 */
package za.co.zalrenor.widget;

public interface RenderCompleteListener {
	public void onRenderComplete();
}
