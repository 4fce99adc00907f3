/*
 * Touch handling for a TextView that highlights the PressableSpan under the finger, cancels the
 * highlight if the finger moves off it, and fires the click on release. One shared instance serves
 * every TextView that uses it, so the span currently pressed is held in a single field.
 */
package za.co.zalrenor.text;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class SpanTouchMovementMethod extends LinkMovementMethod {
    private PressableSpan pressedSpan;
	
	private static SpanTouchMovementMethod instance = new SpanTouchMovementMethod();
    public static SpanTouchMovementMethod getInstance() {
    	return instance;
    }
    
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent motionEvent) {
    	// On press, marks the span under the finger as pressed and selects its text.
    	if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
    		pressedSpan = findSpan(widget, buffer, motionEvent);
    		if (pressedSpan != null) {
    			pressedSpan.setPressed(true);
    			Selection.setSelection(buffer, buffer.getSpanStart(pressedSpan), buffer.getSpanEnd(pressedSpan));
    		}
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            PressableSpan touchedSpan = findSpan(widget, buffer, motionEvent);
            // Moving onto other text or empty space cancels the press, so a later release does not
            // click.
            if (pressedSpan != null && touchedSpan != pressedSpan) {
                pressedSpan.setPressed(false);
                pressedSpan = null;
                Selection.removeSelection(buffer);
            }
        } else {
            // Covers release, cancel and any other action; LinkMovementMethod is called only if
            // the press survived, and on ACTION_UP it clicks the span under the finger.
            if (pressedSpan != null) {
            	pressedSpan.setPressed(false);
                super.onTouchEvent(widget, buffer, motionEvent);
            }
            pressedSpan = null;
            Selection.removeSelection(buffer);
        }
    	// Always consumes the event, even when no span was touched.
    	return true;
    }
    
    private PressableSpan findSpan(TextView widget, Spannable buffer, MotionEvent motionEvent) {
    	int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();
        // Turns view coordinates into layout coordinates by removing padding and adding scroll, so
        // a text offset can be found.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();
        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);
        PressableSpan[] link = buffer.getSpans(off, off, PressableSpan.class);
        // When spans overlap at the offset, the first one returned is used.
        return ((link.length > 0) ? link[0] : null);
    }
}
