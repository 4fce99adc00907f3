/*
 * FrameLayout that calls its one registered listener each time onDraw runs, so callers learn when
 * it has drawn; setting replaces the listener and clearing removes it.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RenderNotifyingFrameLayout extends FrameLayout implements RenderListenerHost {
	
	private RenderCompleteListener renderListener = null;
	
	@Override
	protected void onDraw(Canvas pCanvas) {
		// Fires on every draw, not just the first, until the listener is cleared.
		if (renderListener != null)
			renderListener.onRenderComplete();
	}

	@Override
	public void setOnRenderCompleteListener(RenderCompleteListener pListener) {
		renderListener = pListener;
	}
	
	@Override
	public void clearRenderListener() {
		renderListener = null;
	}
	
	public RenderNotifyingFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// onDraw must run even without a background: it reports the render.
		setWillNotDraw(false);
	}

}
