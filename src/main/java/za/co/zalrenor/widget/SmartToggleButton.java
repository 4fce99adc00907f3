/*
 * Turns an ImageView into an on/off toggle driven by raw touch events, showing the active drawable
 * when on and the inactive one when off. A press flips the image at once, a release commits the
 * change, and leaving the view or a system cancel restores the earlier state; each step is
 * reported with the current state to an optional observer. Drawables come from styleable indexes 1
 * (active) and 0 (inactive); in edit mode none is loaded and no touch listener is set.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.appetite.conclude.co.za.R;
import za.co.zalrenor.util.ViewUtil;

public class SmartToggleButton extends ImageView implements View.OnTouchListener {

	protected int state = 0; // 0 off, 1 on, 2 pressed while on, 3 pressed while off
	
	/**
	 * Set by cancelPress and cleared on the next ACTION_DOWN; while it is set, the rest of the
	 * gesture changes nothing.
	 */
	private boolean cancelled = false;
	
	private Drawable 
		activeDrawable = null,
		inactiveDrawable = null;
	
	private SmartToggleButtonObserver observer = null;
	
	public interface SmartToggleButtonObserver {
		public void onPressed(int pState);
		public void onCancelled(int pState);
		public void onReleased(int pState);
	}
	
	public void setSmartToggleButtonObserver(SmartToggleButtonObserver pObserver) {
		observer = pObserver;
	}
	
	public SmartToggleButton(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		if (!isInEditMode()) {
			TypedArray a = pContext.getTheme().obtainStyledAttributes(pAttrs, R.styleable.SmartToggleButton, 0, 0);
			try {
				activeDrawable = a.getDrawable(1);
				inactiveDrawable = a.getDrawable(0);
			} finally { a.recycle(); }
			setOnTouchListener(this);
		}
		setImageDrawable(inactiveDrawable);
	}

	@Override
	public boolean onTouch(View pView, MotionEvent pMotionEvent) {
		
		switch (pMotionEvent.getAction()) {
		
		case MotionEvent.ACTION_DOWN:
			// Any state other than 0 counts as on, so the image previews the state a release would
			// commit.
			if (state==0) {
				state = 3;
				setImageDrawable(activeDrawable);
			} else {
				state = 2;
				setImageDrawable(inactiveDrawable);
			}
			notifyPressed();
			cancelled = false;
			break;
		
		case MotionEvent.ACTION_MOVE:
			if ( (!cancelled) && (!ViewUtil.isPointInView(pView, (int)pMotionEvent.getRawX(), (int)pMotionEvent.getRawY()))) {
				cancelPress();
			}
			break;
			
		case MotionEvent.ACTION_CANCEL:
			// A system cancel restores the previous state, like leaving the view.
			if ( (!cancelled) && ( (state==2) || (state==3) ) ) {
				cancelPress();
			}
			break;
			
		case MotionEvent.ACTION_UP:
			if ( (!cancelled) && ( (state==2) || (state==3) ) ) {
				// Commits the previewed state: 2 (pressed while on) becomes 0, and 3 (pressed
				// while off) becomes 1.
				state = (state==2) ? 0 : 1;
				notifyReleased();
			}
			break;
		
		}
		
		// After a cancel the listener returns false, so the framework passes the event on to the
		// view's own touch handling.
		return !cancelled;
	}
	
	/**
	 * Restores the state from before the press and reports the press as cancelled.
	 */
	private void cancelPress() {
		if (state==2) {
			state = 1;
			setImageDrawable(activeDrawable);
		} else {
			state = 0;
			setImageDrawable(inactiveDrawable);
		}
		notifyCancelled();
		cancelled = true;
	}
	
	protected void notifyPressed() {
		if (observer!=null)
			observer.onPressed(this.state);
	}
	
	protected void notifyCancelled() {
		if (observer!=null)
			observer.onCancelled(this.state);
	}
	
	protected void notifyReleased() {
		if (observer!=null)
			observer.onReleased(this.state);
	}
	
}
