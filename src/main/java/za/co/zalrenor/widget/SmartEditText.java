package za.co.zalrenor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.main.App;
import za.co.zalrenor.main.Logger;
import za.co.zalrenor.validation.Validator;

/**
 * Edit text that validates when it loses focus. On error it inserts a message view directly after
 * itself in its parent and slides the later siblings down, then back up when the error clears.
 */
public class SmartEditText extends ClearableEditText implements View.OnFocusChangeListener, ViewTreeObserver.OnPreDrawListener, ClearableEditText.ClearListener {

	//data
	protected boolean required = true;

	//resources
	protected int startIconRes = -1;
	protected int endIconRes = -1;
	protected int errorBorderRes = R.drawable.edit_text_error_border;
	protected int requiredBorderRes = R.drawable.edit_text_required_border;
	protected int defaultBorderRes = R.drawable.edit_text_default_border;
	protected int errorBackgroundRes = R.drawable.edit_text_error_message;
	protected int hintRes = -1;

	//validators
	protected Validator validator = null;

	//tops
	private int[] siblingTops = null;

	//views
	private TextView errorView = null;
	private ViewGroup parentLayout = null;

	//indexes
	private int childIndex = 0;

	//values and attribute defaults
	private int animationDuration = 0;
	private int horizontalPadding = 0;

	//state
	private boolean hasError = false;

	//state
	private boolean animationPending = false;
	protected boolean suppressAnimation = false;
	private int parentHeight = 0;

	//animations
	private AlphaAnimation fadeOutAnimation = null;
	private AlphaAnimation fadeInAnimation = null;

	//listeners
	private TextSelectionListener changeListener = null;

	//counts
	private int siblingCount = 0;

	//app reference
	protected App app = App.getInstance();

	public SmartEditText(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		//skip for layout designer
		if(!isInEditMode()) {
			//get required from xml attributes
			TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.SmartEditText, 0, 0);
			try {
				required = a.getBoolean(0, true);
			} finally {
				a.recycle();
			}

			//init runtime stuff
			animationDuration = app.getResources().getInteger(R.integer.medium_animation_duration);
			horizontalPadding = app.getResources().getDimensionPixelSize(R.dimen.edit_text_horizontal_padding);

			// Runs inside this constructor, before any subclass field initializers. Overrides
			// should set the fields declared here (validator, icons, hintRes); values stored in
			// their own initialised fields are overwritten afterwards.
			initExtras();

			// Must follow initExtras so the icon resources it sets are seen.
			applyLeftPadding();

			//add default style by default
			applyDefaultStyle();

			setOnClearListener(this);

			if(hintRes != -1) {
				setHint(app.getResources().getString(hintRes));
			}
		}

	}

	public boolean isErrorShown() {
		return hasError;
	}

	public boolean isValid(){
		// While focused, the current text is checked. Otherwise the shown error is used, since
		// state only updates on focus loss. An empty field fails only when required.
		return !(hasFocus() ? hasInvalidValue() : isErrorShown()) && (!required || !isEmpty());
	}

	public void setOnChangeListener(TextSelectionListener listener) {
		changeListener = listener;
	}

	public String getValue() {
		return (getText().toString()).trim();
	}

	public void setValue(String value) {
		if(value != null) {
			setText(value);
			// Programmatic values switch the error state without sliding siblings. Null is
			// ignored.
			setSuppressAnimation(true);
			updateState();
		}
	}

	@Override
	public void onClear() {
		updateState();
	}

	public void clear() {
		setValue("");
		// updateState leaves an empty field without error unstyled, so the default style is
		// applied here.
		applyDefaultStyle();
	}

	protected void setSuppressAnimation(boolean value) {
		suppressAnimation = value;
	}

	protected boolean isSuppressAnimation() {
		return suppressAnimation;
	}

	public boolean isEmpty() {
		Logger.logDebugWithTag("SmartEditText", "isEmpty", "text: " + getText());
		return (getText().toString().trim().length() == 0);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		//if the focus isn't changing from out to in
		if(!hasFocus) {
			// Only on focus loss. Animation is re-enabled so user edits animate.
			setSuppressAnimation(false);
			updateState();
			if(changeListener != null) {
				changeListener.onValueChanged(getValue());
			}
		}

		//explicitly call this to complete focus change process
		super.onFocusChange(v, hasFocus);
	}

	/**
	 * Invalid without error: show it. Valid with error: hide it. Valid, no error, non-empty:
	 * default style. Empty text is never invalid, so emptying a field removes its error.
	 */
	protected void updateState() {
		final String safeValue = (getText().toString()).trim();
		if(hasInvalidValue()) {
			if(!hasError) {
				showError();
			}
		} else {
			if(hasError) {
				hideError();
			} else if(safeValue.length() > 0) {
				applyDefaultStyle();
			}
		}
	}

	protected void initExtras() {
		//implement in subclasses to specify details like validation, icons etc
	}

	private void applyLeftPadding() {
		setPadding(((startIconRes != -1) && (endIconRes != -1)) ? 0 : horizontalPadding, 0, 0, 0);
	}

	protected boolean hasInvalidValue() {
		final String safeValue = (getText().toString()).trim();
		// Empty text and a missing validator both count as valid.
		return (validator != null) && (safeValue.length() > 0) && !validator.isValid(safeValue);
	}

	/**
	 * Sibling tops are taken before the error view is added, so onPreDraw can compare them with
	 * the positions after layout.
	 */
	protected void showError() {
		hasError = true;

		//grab parent
		if(parentLayout == null) {
			parentLayout = (ViewGroup)getParent();
		}

		//flag animation is pending
		animationPending = true;

		//if this view has siblings get their top values
		siblingTops = getSubsequentSiblingsTopValues();

		//check view exists
		if(errorView == null) {
			// Created once. The first error message is kept for every later showing.
			errorView = createErrorView(getErrorMessage());
		}

		applyErrorStyle();

		//add error view to parent
		parentLayout.addView(errorView, childIndex + 1);

	}

	protected String getErrorMessage() {
		//can be overridden in subclasses to provide more specific error messages
		return validator.getMessage();
	}

	protected void hideError() {
		hasError = false;
		animationPending = true;

		if(fadeOutAnimation == null) {
			fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeOutAnimation.setDuration(animationDuration);
		}
		errorView.startAnimation(fadeOutAnimation);

		//record initial parent height
		parentHeight = parentLayout.getHeight();

		int errorIndex = parentLayout.indexOfChild(errorView);

		parentLayout.removeViewAt(errorIndex);

		//now get new tops for remaining siblings
		siblingTops = getSubsequentSiblingsTopValues();

		//do final resize at end of animation
		if(siblingCount == 0) {
			// With no siblings below there is no translate animation to carry the end listener, so
			// the fade-out resets the parent height instead.
			fadeOutAnimation.setAnimationListener(endAnimationListener);
		}

		//we need to adjust the height before the layout process
		//so our items are animated over the same height even though physically the error disappears immediately
		if(!isSuppressAnimation()) {
			parentLayout.getLayoutParams().height = parentHeight;
		}

		applyDefaultStyle();
	}

	private void applyErrorStyle() {
		applyStartIcon();
		applyErrorBorder();
	}

	public void applyDefaultStyle() {
		applyEndIcon();
		applyDefaultBorder();
	}

	public void applyRequiredStyle() {
		applyStartIcon();
		applyRequiredBorder();
	}

	protected void applyEndIcon() {
		if(endIconRes != -1) {
			setCompoundDrawablesWithIntrinsicBounds(endIconRes, 0, 0, 0);
		}
	}

	protected void applyStartIcon() {
		if(startIconRes != -1) {
			setCompoundDrawablesWithIntrinsicBounds(startIconRes, 0, 0, 0);
		}
	}

	private void applyErrorBorder() {
		setBackgroundDrawable(app.getResources().getDrawable(errorBorderRes));
	}

	protected void applyDefaultBorder() {
		setBackgroundDrawable(app.getResources().getDrawable(defaultBorderRes));
	}

	private void applyRequiredBorder() {
		setBackgroundDrawable(app.getResources().getDrawable(requiredBorderRes));
	}

	@Override
	public boolean onPreDraw() {

		// Runs once per show or hide, on the first pre-draw after layout, when the new tops are
		// known.
		if(animationPending) {
			animationPending = false;
			if(!isSuppressAnimation()) {
				if(hasError) {
					animateErrorIn();
				} else {
					animateErrorOut();
				}
			}
		}

		return super.onPreDraw();
	}

	private void animateErrorIn() {

		int siblings = parentLayout.getChildCount();

		int y = 0;
		// Starts at childIndex + 2 to skip the error view. Example: a sibling at top 300 before
		// and 360 after starts 60 px up and slides down to 0.
		for(int i = childIndex + 2, k = siblings; i < k; i++, y++) {
			//grab child
			View child = parentLayout.getChildAt(i);

			//get child's new top value
			int top = child.getTop();

			//calculate distance between old and new top
			int distanceY = top - siblingTops[y];

			//move sibling by inverse distance
			TranslateAnimation animation = new TranslateAnimation(0, 0, distanceY * - 1, 0);
			animation.setDuration(animationDuration);
			child.startAnimation(animation);

		}

		if(fadeInAnimation == null) {
			fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
			fadeInAnimation.setDuration(animationDuration);
			// Waits one duration when siblings move, so the message appears after they settle. The
			// offset is fixed when first created.
			fadeInAnimation.setStartOffset(siblingCount > 0 ? animationDuration : 0);
		}

		errorView.startAnimation(fadeInAnimation);
	}

	private void animateErrorOut() {

		//first adjust to old height and THEN process animation
		parentLayout.getLayoutParams().height = parentHeight;

		int childCount = parentLayout.getChildCount();

		//animate all view below this one
		int y = 0;
		// After removal the first sibling is at childIndex + 1. Moves are delayed one duration so
		// the fade-out finishes first. The first sibling's animation releases the pinned height.
		for(int i = childIndex + 1, k = childCount; i < k; i++, y++) {
			//grab child
			View child = parentLayout.getChildAt(i);

			//get child's new top value
			int top = child.getTop();

			//calculate distance between old and new top
			int distanceY = top - siblingTops[y];

			//move sibling by inverse distance
			TranslateAnimation animation = new TranslateAnimation(0, 0, distanceY * - 1, 0);
			animation.setDuration(animationDuration);
			animation.setStartOffset(animationDuration);
			if(i == childIndex + 1) {
				animation.setAnimationListener(endAnimationListener);
			}
			child.startAnimation(animation);

		}

	}

	private Animation.AnimationListener endAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			//reset layout height at end of animation
			parentLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			parentLayout.requestLayout();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			//do nothing
		}

		@Override
		public void onAnimationStart(Animation animation) {
			//do nothing
		}
	};

	/**
	 * Sets childIndex and siblingCount, and returns the tops of the children after this view.
	 * Returns null if this view is not a child of parentLayout.
	 */
	private int[] getSubsequentSiblingsTopValues() {
		int childCount = parentLayout.getChildCount();
		int[] result = null;

		boolean noMoreChildren = false;
		siblingCount = 0;

		//now loop over passed sibling views
		for(int i = 0, k = childCount; i < k; i++) {
			//grab child
			View child = parentLayout.getChildAt(i);

			//if this child is me
			if(child == this) {
				//flag that the following children are subsequent siblings
				noMoreChildren = true;
				//record my current index
				childIndex = i;
				//initialize result array
				result = new int[childCount - i];
				continue;
			}

			if(noMoreChildren) {
				//we have a new child for the result array
				result[siblingCount] = child.getTop();
				siblingCount++;
			}

		}

		return result;
	}

	private TextView createErrorView(String message) {
		TextView result = new TextView(app);
		// LinearLayout params, so the parent is expected to be a LinearLayout.
		result.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		int padding = app.getResources().getDimensionPixelSize(R.dimen.error_message_padding);
		result.setPadding(padding, padding, padding, padding);
		// Pixel unit because the dimension is already converted to pixels.
		result.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.getResources().getDimensionPixelSize(R.dimen.edit_text_size));
		result.setBackgroundDrawable(app.getResources().getDrawable(errorBackgroundRes));
		result.setTextColor(Color.WHITE);
		result.setText(message);
		return result;
	}

}
