/*
 * A horizontal row of text options where at most one option is selected at a time. setLabels
 * builds one TextView per label, placing each one overlapping its left neighbour.
 * refreshBackgrounds then gives each option a drawable chosen by its position, whether it is
 * selected and whether the control is enabled. A tap on an enabled option changes selectedIndex,
 * redraws and notifies the OnChangeListener, while setSelectedIndex and setSelectedLabel change
 * the selection silently. onLayout reapplies the backgrounds on every layout pass. With fillWidth
 * set, setLabels needs the view to already have its width, because option widths are shares of
 * getWidth().
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.main.App;
import za.co.zalrenor.main.Logger;

public class LocationChoice extends FrameLayout {
	
	/**
	 * Only fired by a tap that changes the selection; setLabels, setSelectedIndex and
	 * setSelectedLabel never call it.
	 */
	public interface OnChangeListener {
		void onSelected(int index, String value);
	}
	
	/**
	 * -1 means nothing is selected, and getSelectedLabel then returns null; setLabels resets it to
	 * -1.
	 */
	private int selectedIndex = -1;
	/**
	 * Checked by refreshBackgrounds for green versus grey drawables, and again by each click
	 * listener at tap time.
	 */
	private boolean enabled = true;
	private int selectedTextColor = 0;
	private int enabledTextColor = 0;
	private int disabledTextColor = 0;
	/**
	 * One dp in pixels; options after the first are widened and shifted left by this much.
	 */
	private int overlapWidth = 0;
	private int extraOffset = 0;
	/**
	 * Holds the caller's list itself rather than a copy, so later edits to it change what
	 * getSelectedLabel and setSelectedLabel see, but not the views until setLabels runs again.
	 */
	private ArrayList<String> labels = new ArrayList<String>();
	/**
	 * Kept in the same order as labels, so a position here is the index used by selectedIndex.
	 */
	private ArrayList<TextView> optionViews = new ArrayList<TextView>();

	private int buttonHeight = 0;
	
	/**
	 * True gives every option an equal share of the width; false lets each option wrap its text.
	 * It is read only when populateOptions builds the options.
	 */
	protected boolean fillWidth = false;
	
	/**
	 * Each colour has selected and unselected variants in four shapes: fully rounded for a lone
	 * option, left-rounded for the first, square for middle ones and right-rounded for the last.
	 */
	private Drawable leftGreenBackground = null;
	private Drawable greenBackground = null;
	private Drawable greenSelectedBackground = null;
	private Drawable greyBackground = null;
	private Drawable greySelectedBackground = null;
	private Drawable greenSelectedLeftBackground = null;
	private Drawable greenSquareBackground = null;
	private Drawable greenSelectedSquareBackground = null;
	private Drawable greenRightBackground = null;
	private Drawable greenSelectedRightBackground = null;
	private Drawable greyLeftBackground = null;
	private Drawable greySelectedLeftBackground = null;
	private Drawable greySquareBackground = null;
	private Drawable greySelectedSquareBackground = null;
	private Drawable greyRightBackground = null;
	private Drawable greySelectedRightBackground = null;
	
	private OnChangeListener changeListener = null;
	
	/**
	 * Both are rebuilt in each populateOptions call, and only their widths are read when each
	 * option's own params are made.
	 */
	private FrameLayout.LayoutParams fillLayoutParams = null;
	FrameLayout.LayoutParams overlapLayoutParams = null;
	
	
	protected App app = App.getInstance();
	
	
	public LocationChoice(Context context, AttributeSet as) {
		super(context, as);

		// The styled attributes are read at runtime only. In the layout editor, enabled stays true
		// and fillWidth stays false.
		if (!isInEditMode()) {
			TypedArray a = context.getTheme().obtainStyledAttributes(as,
					R.styleable.HorizontalChoice, 0, 0);

			try {
				enabled = a.getBoolean(0, true);
				fillWidth = a.getBoolean(1, false);
			} finally {
				// Recycling in finally returns the TypedArray even if one of the reads throws.
				a.recycle();
			}
		}

		// Colours, sizes and drawables come from the App instance's resources, not from the
		// constructor's context.
		selectedTextColor = app.getResources().getColor(R.color.white);
		enabledTextColor = app.getResources().getColor(R.color.green_dark_one);
		disabledTextColor = app.getResources().getColor(R.color.gray_one);
		overlapWidth = app.getResources().getDimensionPixelSize(R.dimen.one_dp);
		buttonHeight = app.getResources().getDimensionPixelSize(R.dimen.button_height);
		
		leftGreenBackground = app.getResources().getDrawable(R.drawable.border_green_left_rounded);
		greenBackground = app.getResources().getDrawable(R.drawable.border_green_rounded);
		greyBackground = app.getResources().getDrawable(R.drawable.border_grey_rounded);
		greenSelectedBackground = app.getResources().getDrawable(R.drawable.border_green_selected_rounded);
		greySelectedBackground = app.getResources().getDrawable(R.drawable.border_grey_selected_rounded);
		
		greenSelectedLeftBackground = app.getResources().getDrawable(R.drawable.border_green_selected_left_rounded);
		greenSquareBackground = app.getResources().getDrawable(R.drawable.border_green_square);
		greenSelectedSquareBackground = app.getResources().getDrawable(R.drawable.border_green_selected_square);
		greenRightBackground = app.getResources().getDrawable(R.drawable.border_green_right_rounded);
		greenSelectedRightBackground = app.getResources().getDrawable(R.drawable.border_green_selected_right_rounded);
		
		greyLeftBackground = app.getResources().getDrawable(R.drawable.border_grey_left_rounded);
		greySelectedLeftBackground = app.getResources().getDrawable(R.drawable.border_grey_selected_left_rounded);
		greySquareBackground = app.getResources().getDrawable(R.drawable.border_grey_square);
		greySelectedSquareBackground = app.getResources().getDrawable(R.drawable.border_grey_selected_square);
		greyRightBackground = app.getResources().getDrawable(R.drawable.border_grey_right_rounded);
		greySelectedRightBackground = app.getResources().getDrawable(R.drawable.border_grey_selected_right_rounded);
	}
	
	/**
	 * Rebuilds every option view from scratch and clears the selection without notifying the
	 * listener.
	 */
	public void setLabels(ArrayList<String> labels) {
		this.selectedIndex = -1;
		this.labels = labels;
		
		populateOptions();
	}
	
	/**
	 * Affects only the next setLabels call; options that already exist keep their widths.
	 */
	public void setFillWidth(boolean flag) {
		fillWidth = flag;
	}

	/**
	 * Clears and then reapplies every background before the children are positioned, so each pass
	 * reflects the current selectedIndex and enabled state.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (TextView view : optionViews) {
			view.setBackgroundDrawable(null);
		}
		
		refreshBackgrounds();
		
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Only -1 or a valid index should be passed: an out-of-range value leaves every option drawn
	 * as unselected, and getSelectedLabel would then throw.
	 */
	public void setSelectedIndex(int index) {
		if (index != selectedIndex) {
			selectedIndex = index;
			refreshBackgrounds();
		}
	}

	/**
	 * Uses the first matching label when labels repeat. No match leaves the selection as it was,
	 * and a null label throws at equals.
	 */
	public void setSelectedLabel(String label) {
		for (int i=0; i<labels.size(); i++) {
			if (label.equals(labels.get(i))) {
				setSelectedIndex(i);
				
				break;
			}
		}
	}
	
	/**
	 * Click listeners are attached in populateOptions only if enabled was true at that time.
	 * Enabling later restores the green look, but options built while disabled get no click
	 * handling until setLabels runs again.
	 */
	@Override
	public void setEnabled(boolean flag) {
		super.setEnabled(flag);
		
		this.enabled = flag;
		
		refreshBackgrounds();
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public String getSelectedLabel() {
		return selectedIndex != -1 ? labels.get(selectedIndex) : null;
	}
	
	/**
	 * labels must be non-empty, since its size is a divisor. Example: getWidth() 300 with 3 labels
	 * gives the first option 100 and the others 101 when overlapWidth is 1, if fillWidth is set.
	 */
	private void populateOptions() {
		removeAllViews();
		optionViews.clear();
		
		int width = getWidth() / labels.size();
		width += overlapWidth;

		if (fillWidth)
			fillLayoutParams = new FrameLayout.LayoutParams(getWidth() / labels.size(), buttonHeight);
		else
			fillLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight);

		if (fillWidth) {
			overlapLayoutParams = new FrameLayout.LayoutParams(width, buttonHeight);
		}
		else {
			overlapLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight);
		}
		
		overlapLayoutParams.setMargins(-overlapWidth, 0, 0, 0);
		
		// left sums the widths of earlier options (the measured ones, or the fill widths). With
		// widths 80 and 90 and overlapWidth 2, the second option starts at 80 - 2 = 78 and the
		// third at 170 - 4 = 166.
		int left = 0;
		
		int index = 0;
		for (final String label : labels) {
			// Inflated without a parent, so the layout params are built and set by hand below.
			TextView view = (TextView) app.layoutInflater.inflate(R.layout.text_view_option, null);
			view.setGravity(Gravity.CENTER);
			view.setText(label);

			// The first option takes the plain share and later ones take the share plus the
			// overlap; with fillWidth false both are WRAP_CONTENT.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(index == 0 ? fillLayoutParams.width : overlapLayoutParams.width, buttonHeight);
			
			layoutParams.gravity = Gravity.TOP;

			// each option overlaps its left neighbour by overlapWidth
			if (index > 0)
				layoutParams.setMargins(left - (overlapWidth * index), 0, 0, 0);
			
			view.setLayoutParams(layoutParams);
			
			addView(view);

			optionViews.add(view);

			// A final copy of index for the listener, because index keeps changing in the loop.
			final int clickedIndex = index;
			
			if (enabled) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// enabled is checked again because setEnabled(false) may run after the
						// listener was attached. Tapping the option that is already selected does
						// nothing.
						if (enabled && selectedIndex != clickedIndex) {
							selectedIndex = clickedIndex;

							refreshBackgrounds();
							
							if (changeListener != null) {
								changeListener.onSelected(selectedIndex, label);
							}
						}
					}
				});
			}
			
			// Two zero MeasureSpecs mean UNSPECIFIED, so the measured width is the text's natural
			// width, which is what left adds when fillWidth is false.
			view.measure(0, 0);
			left += fillWidth ? layoutParams.width : view.getMeasuredWidth();
			Logger.logDebugWithTag("LocationChoice", "initializeTextViews", "left: "+left);
			
			index++;
		}
		
		// Gives the new options their starting look, with nothing selected.
		refreshBackgrounds();
	}

	/**
	 * Example: 3 options, selectedIndex 1, enabled gives options 0, 1 and 2 the green left, green
	 * selected square and green right drawables. A single option gets the fully rounded variant.
	 */
	private void refreshBackgrounds() {
		int count = optionViews.size();
		int index = 0;
		
		for (TextView optionView : optionViews) {
			if (selectedIndex == index) {
				if (enabled) {
					if (index == 0) {
						if (count == 1)
							optionView.setBackgroundDrawable(greenSelectedBackground);
						else
							optionView.setBackgroundDrawable(greenSelectedLeftBackground);
					}
					else if (index == count-1) {
						optionView.setBackgroundDrawable(greenSelectedRightBackground);
					}
					else {
						optionView.setBackgroundDrawable(greenSelectedSquareBackground);
					}
				}
				else {
					if (index == 0) {
						if (count == 1)
							optionView.setBackgroundDrawable(greySelectedBackground);
						else
							optionView.setBackgroundDrawable(greySelectedLeftBackground);
					}
					else if (index == count-1) {
						optionView.setBackgroundDrawable(greySelectedRightBackground);
					}
					else {
						optionView.setBackgroundDrawable(greySelectedSquareBackground);
					}
				}
				
				// Selected text is white whether the control is enabled or not.
				optionView.setTextColor(selectedTextColor);
			}
			else {
				if (enabled) {
					optionView.setTextColor(enabledTextColor);

					if (index == 0) {
						if (count == 1)
							optionView.setBackgroundDrawable(greenBackground);
						else
							optionView.setBackgroundDrawable(leftGreenBackground);
					}
					else if (index == count-1) {
						optionView.setBackgroundDrawable(greenRightBackground);
					}
					else {
						// The unselected middle shape is the only one that can sit on several
						// options at once, so each gets its own instance; a single Drawable keeps
						// only one set of bounds.
						optionView.setBackgroundDrawable(greenSquareBackground.getConstantState().newDrawable());
					}
				}
				else {
					optionView.setTextColor(disabledTextColor);

					if (index == 0) {
						if (count == 1)
							optionView.setBackgroundDrawable(greyBackground);
						else
							optionView.setBackgroundDrawable(greyLeftBackground);
					}
					else if (index == count-1) {
						optionView.setBackgroundDrawable(greyRightBackground);
					}
					else {
						optionView.setBackgroundDrawable(greySquareBackground.getConstantState().newDrawable());
					}
				}
			}
			
			index++;
		}
	}
	
	/**
	 * Holds one listener, which replaces any earlier one; passing null stops notifications.
	 */
	public void setOnChangeListener(OnChangeListener changeListener) {
		this.changeListener = changeListener;
	}
	
}
