/*
 * A TextView that fires ClickableSpans from touch events using the current text selection rather
 * than touch coordinates. On press, a PressableSpan within the selection is marked pressed and the
 * selection is widened to cover it. On release, the first ClickableSpan within the selection gets
 * onClick. Every event still goes to TextView's own handling.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import za.co.zalrenor.text.PressableSpan;

public class ResponsiveTextView extends TextView {
					
	public ResponsiveTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction()==MotionEvent.ACTION_DOWN){
			// The cast needs getText() to return a SpannableString.
			SpannableString spannable = (SpannableString) getText();
			
			ClickableSpan[] spans = ((Spannable) getText()).getSpans(getSelectionStart(), getSelectionEnd(), ClickableSpan.class);

			if (spans.length > 0) {
				// Only a PressableSpan gets the pressed state. Widening the selection to its
				// bounds lets the release find the same span.
				if (spans[0] instanceof PressableSpan) {
					PressableSpan pressable = (PressableSpan) spans[0];
					
					pressable.setPressed(true);

					Selection.setSelection(spannable, spannable.getSpanStart(pressable), spannable.getSpanEnd(pressable));
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			SpannableString spannable = (SpannableString) getText();
			
			ClickableSpan[] spans = spannable.getSpans(
					getSelectionStart(), getSelectionEnd(), ClickableSpan.class);

			if (spans.length > 0) {
				Log.i("ResponsiveTextView", "clicked");

				// Only the first span found is clicked, and the event is still passed to super
				// afterwards.
				spans[0].onClick(this);
			}
		}
		
		return super.onTouchEvent(event);
	}
}
