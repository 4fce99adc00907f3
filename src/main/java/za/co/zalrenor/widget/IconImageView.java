package za.co.zalrenor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.appetite.conclude.co.za.R;
import za.co.zalrenor.main.App;
import za.co.zalrenor.util.ViewUtil;

/**
 * Image whose background switches to a glow icon while pressed.
 */
public class IconImageView
		extends ImageView
		implements View.OnTouchListener {

	private boolean					touchMovedOutside = false;

	private Drawable				defaultIcon = null;
	private Drawable				glowIcon = null;

	//other objects
	private App						app = App.getInstance();

	private Runnable				resetBackgroundRunnable = new Runnable() {
		@Override
		public void run() {
			setBackgroundDrawable(defaultIcon);
		}
	};

	public IconImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// In the layout editor no icons are read, so the background set below is null.
		if (!isInEditMode()) {
			//reading attribute values
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.IconImageView, 0, 0);
			try {
				defaultIcon = a.getDrawable(0);
				glowIcon = a.getDrawable(1);
			}
			finally {
				a.recycle();
			}
  
			//initialising touch listener
			setOnTouchListener(this);
		}

		//by default, the image should display the default icon
		setBackgroundDrawable(defaultIcon);
	}

	/**
	 * Takes effect on the next showDefault or release; the current background is left unchanged.
	 */
	public void setIconDefault(Drawable d) {
		defaultIcon = d;
	}

	public void setIconGlow(Drawable d) {
		glowIcon = d;
	}

	public void showDefault() {
		setBackgroundDrawable(defaultIcon);
	}

	/**
	 * Always returns false so the view's own touch handling still runs.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			//change image background
			setBackgroundDrawable(glowIcon);
			touchMovedOutside = false;
		} else {
  		// Once the finger has left the view the gesture is ignored and no tap fires. On release or
  		// cancel the glow is reset after 100 ms, so a quick tap still shows it.
  		if (touchMovedOutside) {
  			//ignore the touch event
  		} else if (action == MotionEvent.ACTION_UP ||
  			action == MotionEvent.ACTION_CANCEL) {
  			//change image background
  			new Handler().postDelayed(resetBackgroundRunnable, 100);
  
  			if (action == MotionEvent.ACTION_UP) {
  				//handle the tap on the image
  				onTap();
  			}
  		} else if (action == MotionEvent.ACTION_MOVE) {
  			int x = (int)event.getRawX();
  			int y = (int)event.getRawY();
  
  			if (!ViewUtil.isPointInView(v, x, y)) {
  				//change image background
  	  		setBackgroundDrawable(defaultIcon);
  				touchMovedOutside = true;
  			}
  		}
		}

		//tell the OS to perform the default behavior for this event (if the OS deem it necessary, that is!)
		return false;
	}
	
	private void onTap() {
		//no action on tap
	}

}
