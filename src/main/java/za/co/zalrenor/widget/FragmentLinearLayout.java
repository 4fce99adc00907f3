/*
 * LinearLayout that tells one optional RenderCompleteListener each time it draws, so a host can
 * react once the layout has rendered. The RenderListenerHost methods set or clear that listener.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FragmentLinearLayout extends LinearLayout implements RenderListenerHost {

    private RenderCompleteListener renderCompleteListener = null;

    public FragmentLinearLayout( Context context, AttributeSet attrs ) {
        super( context, attrs );
        // onDraw must run even without a background: it reports the render.
        setWillNotDraw( false );
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        // This fires on every draw pass, not only the first, so a listener that wants a single
        // notice has to clear itself.
        if ( renderCompleteListener != null )
            renderCompleteListener.onRenderComplete();
    }

    @Override
    public void setOnRenderCompleteListener( RenderCompleteListener listener ) {
        renderCompleteListener = listener;
    }

    @Override
    public void clearRenderListener() {
        // After clearing, draws continue but no longer report anything.
        renderCompleteListener = null;
    }
}
