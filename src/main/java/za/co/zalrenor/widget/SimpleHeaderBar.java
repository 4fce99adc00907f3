/*
 * A header bar with a centred title and two text buttons, cancel on the left and done on the
 * right, all built in code when the bar is inflated from XML. Each button label has three hidden
 * copies of itself stacked on top of it, each carrying a white shadow glow. Pressing a button
 * shows its copies and releasing hides them. The bar handles its own touches: a down inside a
 * button marks it pressed, moving out of it drops the press, and an up while it is still pressed
 * fires its action. Cancel goes through App.goBack and done goes through the registered
 * OnDoneListener.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.main.App;
import za.co.zalrenor.util.ViewUtil;

public class SimpleHeaderBar extends RelativeLayout implements View.OnTouchListener {

	//views
	private TextView headerText = null;
	private TextView cancelView = null;
	private TextView cancelShadowOne = null;
	private TextView cancelShadowTwo = null;
	private TextView cancelShadowThree = null;
	private TextView doneView = null;
	private TextView doneShadowOne = null;
	private TextView doneShadowTwo = null;
	private TextView doneShadowThree = null;

	//raw layout params
	private RelativeLayout.LayoutParams leftLayoutParams = null;
	private RelativeLayout.LayoutParams rightLayoutParams = null;

	//state
	private boolean cancelPressed = false;
	private boolean donePressed = false;
	/**
	 * Shared by both buttons: it is false while either one is pressed, and onTouch returns its
	 * negation to decide whether the gesture is consumed.
	 */
	private boolean idle = true;

	//unit values
	private int padding = 0;

	//listeners
	private OnDoneListener doneListener = null;

	//values and attribute defaults
	private String cancelLabel = null;
	public String doneLabel = null;
	private boolean cancelEnabled = true;
	private boolean doneEnabled = true;
	public String headerLabel = "Expiry date";

	//app ref
	private App app = App.getInstance();

	//constructors

	public SimpleHeaderBar(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initAttributes(context, attributeSet, 0);
	}

	/**
	 * All setup runs only outside the layout editor. In edit mode no children are added and no
	 * touch listener is set, so every view field stays null.
	 */
	private void initAttributes(Context context, AttributeSet attrs, int defaultStyle) {
			
		//skip this if we're in the layout editor
		if(!isInEditMode()) {
			// Each index is a position in the R.styleable.SimpleHeaderBar array (0 cancel label, 1
			// done label, 2 header label, 3 cancel enabled, 4 done enabled). Changing the order of
			// that declaration changes which value lands in which field.
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SimpleHeaderBar, 0, 0);
			try {
				// initialize values from attributes
				cancelLabel = a.getString(0);
				headerLabel = a.getString(2);
				doneLabel = a.getString(1);
				cancelEnabled = a.getBoolean(3, true);
				doneEnabled = a.getBoolean(4, true);
			} finally {
				// Recycling in finally hands the array back even if one of the reads throws.
				a.recycle();
			}

			// TypedArray.getString returns null when the attribute is absent, so the cancel and
			// done labels fall back to string resources.
			if(cancelLabel == null) {
				cancelLabel = app.getResources().getString(R.string.cancel);
			}

			if(doneLabel == null) {
				doneLabel = app.getResources().getString(R.string.done);
			}

			// initialize unit
			padding = app.getResources().getDimensionPixelSize(R.dimen.eleven_dp);

			//create views
			setupViews();

			//remove disabled views
			if(!cancelEnabled) {
				cancelView.setVisibility(View.GONE);
			}
			if(!doneEnabled) {
				doneView.setVisibility(View.GONE);
			}

			//set listener
			setOnTouchListener(this);

		}
	}

	/**
	 * Besides showing or hiding the label, this changes doneEnabled, which notifyDone also checks,
	 * so a hidden done button never reaches the listener. The views must already exist, which
	 * happens only outside edit mode.
	 */
	public void setShowDoneLabel(boolean doShow) {
		if(doShow) {
			doneEnabled = true;
			doneView.setVisibility(View.VISIBLE);
		} else {
			doneEnabled = false;
			doneView.setVisibility(View.GONE);
		}
	}

	/**
	 * The order of these calls is the drawing order, because later children draw above earlier
	 * ones. Each group of three shadow copies therefore sits over its own label.
	 */
	private void setupViews() {
		createHeaderView();
		createCancelView();
		createCancelShadowOne();
		createCancelShadowTwo();
		createCancelShadowThree();
		createDoneView();
		createDoneShadowOne();
		createDoneShadowTwo();
		createDoneShadowThree();
	}

	private void createHeaderView() {
		headerText = (TextView)app.getLayoutInflater().inflate(R.layout.textview_header_text, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		headerText.setLayoutParams(params);
		headerText.setText(headerLabel);
		addView(headerText);
	}

	private void createCancelView() {
		cancelView = (TextView)app.getLayoutInflater().inflate(R.layout.textview_header_sub_text, null);
		cancelView.setText(cancelLabel);
		cancelView.setPadding(padding, padding, padding, padding);
		// The same LayoutParams instance is handed to the label and its three shadow copies. All
		// four sit at the same left-aligned, vertically centred spot and overlap exactly.
		cancelView.setLayoutParams(getLeftLayoutParams());
		addView(cancelView);
	}

	private void createCancelShadowOne() {
		cancelShadowOne = createShadowView(R.dimen.header_bar_shadow_radius_one, cancelLabel);
		cancelShadowOne.setLayoutParams(getLeftLayoutParams());
		addView(cancelShadowOne);
	}

	private void createCancelShadowTwo() {
		cancelShadowTwo = createShadowView(R.dimen.header_bar_shadow_radius_two, cancelLabel);
		cancelShadowTwo.setLayoutParams(getLeftLayoutParams());
		// From KitKat on, the second and third copies are drawn through a software layer; the
		// first copy keeps the default layer type.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			cancelShadowTwo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		addView(cancelShadowTwo);
	}

	private void createCancelShadowThree() {
		cancelShadowThree = createShadowView(R.dimen.header_bar_shadow_radius_three, cancelLabel);
		cancelShadowThree.setLayoutParams(getLeftLayoutParams());
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			cancelShadowThree.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		addView(cancelShadowThree);
	}

	private void createDoneView() {
		doneView = (TextView)app.getLayoutInflater().inflate(R.layout.textview_header_sub_text, null);
		doneView.setText(doneLabel);
		doneView.setPadding(padding, padding, padding, padding);
		doneView.setLayoutParams(getRightLayoutParams());
		addView(doneView);
	}

	private void createDoneShadowOne() {
		doneShadowOne = createShadowView(R.dimen.header_bar_shadow_radius_one, doneLabel);
		doneShadowOne.setLayoutParams(getRightLayoutParams());
		addView(doneShadowOne);
	}

	private void createDoneShadowTwo() {
		doneShadowTwo = createShadowView(R.dimen.header_bar_shadow_radius_two, doneLabel);
		doneShadowTwo.setLayoutParams(getRightLayoutParams());
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			doneShadowTwo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		addView(doneShadowTwo);
	}

	private void createDoneShadowThree() {
		doneShadowThree = createShadowView(R.dimen.header_bar_shadow_radius_three, doneLabel);
		doneShadowThree.setLayoutParams(getRightLayoutParams());
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			doneShadowThree.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		addView(doneShadowThree);
	}

	/**
	 * The radius is a pixel size taken from the given dimen. With a zero offset the white glow
	 * spreads evenly around the text. The copy uses the same layout, text and padding as its label
	 * so the glyphs line up, and it starts INVISIBLE, keeping its layout space while hidden.
	 */
	private TextView createShadowView(int radiusDimenRes, String text) {
		int radius = app.getResources().getDimensionPixelSize(radiusDimenRes);
		TextView result = (TextView)app.getLayoutInflater().inflate(R.layout.textview_header_sub_text, null);
		result.setText(text);
		result.setShadowLayer(radius, 0, 0, Color.WHITE);
		result.setVisibility(View.INVISIBLE);
		result.setPadding(padding, padding, padding, padding);
		return result;
	}

	/**
	 * Created on first use and then reused for every left-side view.
	 */
	private RelativeLayout.LayoutParams getLeftLayoutParams() {
		if(leftLayoutParams == null) {
			leftLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			leftLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			leftLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		}
		return leftLayoutParams;
	}

	private RelativeLayout.LayoutParams getRightLayoutParams() {
		if(rightLayoutParams == null) {
			rightLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rightLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			rightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		}
		return rightLayoutParams;
	}

	/**
	 * Because idle is shared, releasing either button marks the whole bar idle again.
	 */
	public void setCancelPressed(boolean pressed) {
		cancelPressed = pressed;
		int visibility = View.INVISIBLE;
		if(pressed) {
			visibility = View.VISIBLE;
			idle = false;
			cancelShadowOne.setVisibility(visibility);
			cancelShadowTwo.setVisibility(visibility);
			cancelShadowThree.setVisibility(visibility);
		} else {
			idle = true;
			cancelShadowOne.setVisibility(visibility);
			cancelShadowTwo.setVisibility(visibility);
			cancelShadowThree.setVisibility(visibility);
		}
	}

	public void setDonePressed(boolean pressed) {
		donePressed = pressed;
		int visibility = View.INVISIBLE;
		if(pressed) {
			visibility = View.VISIBLE;
			idle = false;
			doneShadowOne.setVisibility(visibility);
			doneShadowTwo.setVisibility(visibility);
			doneShadowThree.setVisibility(visibility);
		} else {
			idle = true;
			doneShadowOne.setVisibility(visibility);
			doneShadowTwo.setVisibility(visibility);
			doneShadowThree.setVisibility(visibility);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		final int action = event.getAction();
		// Raw coordinates are screen positions, not positions relative to this bar, and that is
		// what gets passed to ViewUtil.isPointInView.
		final int x = (int)event.getRawX();
		final int y = (int)event.getRawY();

		switch(action) {
			case MotionEvent.ACTION_DOWN:
				// Cancel is tested first, so if the two areas ever overlap, cancel wins.
				if(ViewUtil.isPointInView(cancelView, x, y)) {
					setCancelPressed(true);
				} else if(ViewUtil.isPointInView(doneView, x, y)) {
					setDonePressed(true);
				}
				break;

			case	MotionEvent.ACTION_UP:
			case	MotionEvent.ACTION_CANCEL:
				// At most one button is pressed at a time. ACTION_UP clears the highlight and
				// fires the action, while ACTION_CANCEL only clears the highlight.
				if(!idle) {
					if(cancelPressed) {
						setCancelPressed(false);
						if(action == MotionEvent.ACTION_UP) {
							notifyCancel();
						}
					} else if(donePressed) {
						setDonePressed(false);
						if(action == MotionEvent.ACTION_UP) {
							notifyDone();
						}
					}
				}
				break;

			case	MotionEvent.ACTION_MOVE:
				if(!idle) {
					if(cancelPressed) {
						// Example: down on cancel sets cancelPressed and idle is false. A move
						// outside cancel calls setCancelPressed(false), making idle true. The
						// following up then finds idle true, so nothing fires.
						if(!ViewUtil.isPointInView(cancelView, x, y)) {
							setCancelPressed(false);
						}
					} else if(donePressed) {
						if(!ViewUtil.isPointInView(doneView, x, y)) {
							setDonePressed(false);
						}
					}
				}
				break;
		}

		// Returning false on a down outside both buttons leaves the event to the bar's own
		// onTouchEvent. Returning true while pressed keeps the rest of the gesture coming to this
		// listener.
		return !idle;
	}

	public void setOnDoneListener(OnDoneListener listener) {
		doneListener = listener;
	}

	private void notifyDone() {
		// The action fires only when done is enabled and a listener has been set; otherwise the
		// release does nothing.
		if(doneEnabled) {
			if(doneListener != null) {
				doneListener.onDone();
			}
		}
	}

	private void notifyCancel() {
		if(cancelEnabled) {
			app.goBack();
		}
	}

	public interface OnDoneListener {
		void onDone();
	}

}
