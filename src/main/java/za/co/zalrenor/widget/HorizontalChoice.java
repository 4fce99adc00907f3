/*
 * Shows a row of text options, each label in its own cell, and keeps at most one of them selected.
 * setLabels clears the selection and calls rebuildOptions, which inflates one cell per label,
 * gives it layout params and a click handler, and then restyles every cell. A click,
 * setSelectedIndex or setSelectedLabel each change selectedIndex, call refreshOptionStyles and
 * then notify the listener. onMeasure reapplies the cell layout params before every measure pass,
 * and in fill-width mode it splits the measured width evenly across the labels.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.main.App;

public class HorizontalChoice extends LinearLayout {

	/**
	 * A value of -1 means nothing is selected, and getSelectedLabel then returns null.
	 */
	private int					selectedIndex = -1;
	/**
	 * Read from attribute 0 and changed by setEnabled; it picks green or grey styling and gates
	 * clicks at click time.
	 */
	private boolean 			enabled = true;
	private int					selectedTextColor = 0;
	private int					enabledTextColor = 0;
	private int					disabledTextColor = 0;
	private int					dividerWidth = 0;
	/**
	 * In fill-width mode the cell params are rebuilt only when the measured width differs from
	 * this value.
	 */
	private int					lastWidth = 0;
	private ArrayList<String>	labels = new ArrayList<String>();
	private ArrayList<TextView>	optionViews = new ArrayList<TextView>();
	private int					buttonHeight = 0;
	private Drawable			leftGreenBackground = null;
	private Drawable			greenBackground = null;
	private Drawable			greenSelectedBackground = null;
	private Drawable			greyBackground = null;
	private Drawable			greySelectedBackground = null;
	private Drawable			greenSelectedLeftBackground = null;
	private Drawable			greenSquareBackground = null;
	private Drawable			greenSelectedSquareBackground = null;
	private Drawable			greenRightBackground = null;
	private Drawable			greenSelectedRightBackground = null;
	private Drawable			greyLeftBackground = null;
	private Drawable			greySelectedLeftBackground = null;
	private Drawable			greySquareBackground = null;
	private Drawable			greySelectedSquareBackground = null;
	private Drawable			greyRightBackground = null;
	private Drawable			greySelectedRightBackground = null;
	private OnSelectionChangeListener
								onChangeListener = null;
	private LayoutParams		
								firstCellParams = null;
	/**
	 * Shared by every cell except the first; its negative left margin of dividerWidth makes each
	 * cell's border overlap the one before it.
	 */
	LayoutParams				cellParams = null;
	protected App				app = App.getInstance();
	protected boolean			fillWidth = false;

	public interface OnSelectionChangeListener {
		public void onSelectionChanged(int index, String label);
	}

	public HorizontalChoice(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		if (!isInEditMode()) {
  		//reading attribute values
  		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HorizontalChoice, 0, 0);
  		try {
  			// Attributes are read by position in the styleable: 0 is enabled, 1 is fillWidth.
  			enabled = a.getBoolean(0, true);
  			fillWidth = a.getBoolean(1, false);
  		}
  		finally {
  			a.recycle();
  		}
		}

		selectedTextColor = app.getResources().getColor(R.color.white);
		enabledTextColor = app.getResources().getColor(R.color.green_dark_one);
		disabledTextColor = app.getResources().getColor(R.color.gray_one);
		dividerWidth = app.getResources().getDimensionPixelSize(R.dimen.one_dp);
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
	 * The given list object is stored, not copied, and the selection reset here does not notify
	 * the listener.
	 */
	public void setLabels(ArrayList<String> labels) {
		selectedIndex = -1;
		this.labels = labels;
		rebuildOptions();
	}
	
	/**
	 * Only stored; onMeasure reads it on the next pass, while the params for the non-filling
	 * branch come from the last rebuildOptions call.
	 */
	public void setFillWidth(boolean fillWidth) {
		this.fillWidth = fillWidth;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (fillWidth) {
			int allowedWidth = MeasureSpec.getSize(widthMeasureSpec);
			// The size check avoids dividing by zero. Example: width 300, 3 labels, divider 1
			// gives a first cell 0–100, a second cell 101 wide at margin -1 (99–200) and a third
			// at 199–300.
			if (allowedWidth != lastWidth && labels.size() != 0) {
				lastWidth = allowedWidth;
				int width = allowedWidth / labels.size();
				int newWidth = width + dividerWidth;
				// This local shadows the field of the same name, so the field keeps the params
				// made by rebuildOptions.
				LayoutParams firstCellParams = new LayoutParams(width, buttonHeight);
				LayoutParams newParams = new LayoutParams(newWidth, buttonHeight);
				newParams.setMargins(-dividerWidth, 0, 0, 0);

				boolean first = true;
				for(TextView optionView : optionViews) {
					if (!first) {
						optionView.setLayoutParams(newParams);
					} else {
						optionView.setLayoutParams(firstCellParams);
					}
		  		first = false;
				}
			}
		} else {
			// Reapplies the params stored by rebuildOptions on every pass; before setLabels runs,
			// optionViews is empty, so nothing is applied.
			lastWidth = MeasureSpec.getSize(widthMeasureSpec);

			boolean first = true;
			for(TextView optionView : optionViews) {
				if (!first) {
					optionView.setLayoutParams(cellParams);
				} else {
					optionView.setLayoutParams(firstCellParams);
				}
	  		first = false;
			}
		}

		// Called after the params are set, so the children are measured with the new widths.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setSelectedIndex(int selectedIndex) {
		// Setting the current index again does nothing and sends no notification; -1 clears the
		// highlight.
		if (selectedIndex != this.selectedIndex) {
			this.selectedIndex = selectedIndex;
			refreshOptionStyles();
			if (onChangeListener != null) {
				onChangeListener.onSelectionChanged(this.selectedIndex, getSelectedLabel());
			}
		}
	}

	/**
	 * Uses the first label that matches; if none matches, the selection stays as it is.
	 */
	public void setSelectedLabel(String label) {
		for(int i = 0; i < labels.size(); i++) {
			if (label.equals(labels.get(i))) {
				setSelectedIndex(i);
				break;
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Click handlers are attached only to cells built while enabled, so enabling later does
		// not make existing cells clickable until setLabels runs again.
		this.enabled = enabled;
		refreshOptionStyles();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public String getSelectedLabel() {
		return selectedIndex != -1 ? labels.get(selectedIndex) : null;
	}

	private void rebuildOptions() {
		removeAllViews();
		optionViews.clear();

		// getWidth() is 0 before the first layout, so fill-width cells start at width 0 until
		// onMeasure sees a new width.
		int parentWidth = getWidth();

		int width = labels.size() == 0 ? 0 : parentWidth / labels.size();
		int newWidth = width + dividerWidth;
		
		if(fillWidth) {
			firstCellParams = new LayoutParams(width, buttonHeight);
		} else {
			firstCellParams = new LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight);			
		}
		
		if(fillWidth) {
			cellParams = new LayoutParams(newWidth, buttonHeight);
		} else {
			cellParams = new LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight);
		}		
		
		// The overlap margin is applied in both modes, including wrap-content cells.
		cellParams.setMargins(-dividerWidth, 0, 0, 0);

		int count = 0;
		for(final String label : labels) {
			// Inflated with no parent; setLayoutParams below supplies the params that addView
			// uses.
			TextView optionView = (TextView)app.layoutInflater.inflate(R.layout.text_view_option, null);
			optionView.setGravity(Gravity.CENTER);
  		optionView.setText(label);
  		if (count == 0) {
  			optionView.setLayoutParams(firstCellParams);
  		} else {
  			optionView.setLayoutParams(cellParams);
  		}
  		addView(optionView);
  		optionViews.add(optionView);

  		// Copied into a final local so each click handler keeps its own index.
  		final int optionIndex = count;
  		if (enabled) {
    		optionView.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v)
    			{
    				// Checked again on click because setEnabled(false) leaves the handlers in
    				// place.
    				if (enabled) {
                            if (selectedIndex != optionIndex) {
                    	selectedIndex = optionIndex;
                    	refreshOptionStyles();
                    	if (onChangeListener != null) {
                    		// Passes the label captured for this cell, not a fresh lookup in
                    		// labels.
                    		onChangeListener.onSelectionChanged(selectedIndex, label);
                    	}
                            }
    				}
    			}
    		});
  		}

  		count++;
		}

		// selectedIndex was reset to -1 by setLabels, so every cell gets the unselected style
		// here.
		refreshOptionStyles();
	}

	/**
	 * Chooses each cell's background from three things: selected or not, enabled or not, and
	 * position (the only cell, the first, the last, or a middle one). Example: with 3 enabled
	 * cells and index 1 selected, the first gets leftGreenBackground, the middle gets
	 * greenSelectedSquareBackground and the last gets greenRightBackground.
	 */
	private void refreshOptionStyles() {
		int count = optionViews.size();
		for(int i = 0; i < count; i++) {
			TextView optionView = optionViews.get(i);
			if (selectedIndex == i) {
				if (enabled) {
					if (i == 0) {
						if (count == 1) {
							optionView.setBackgroundDrawable(greenSelectedBackground);
						} else {
							optionView.setBackgroundDrawable(greenSelectedLeftBackground);
						}
					} else if (i == count - 1) {
						optionView.setBackgroundDrawable(greenSelectedRightBackground);
					} else {
						optionView.setBackgroundDrawable(greenSelectedSquareBackground);
					}
				} else {
					if (i == 0) {
						if (count == 1) {
							optionView.setBackgroundDrawable(greySelectedBackground);
						} else {
							optionView.setBackgroundDrawable(greySelectedLeftBackground);
						}
					} else if (i == count - 1) {
						optionView.setBackgroundDrawable(greySelectedRightBackground);
					} else {
						optionView.setBackgroundDrawable(greySelectedSquareBackground);
					}
				}
				// Selected text uses the same colour whether the widget is enabled or disabled.
				optionView.setTextColor(selectedTextColor);
			} else {
				if (enabled) {
					optionView.setTextColor(enabledTextColor);
					if (i == 0) {
						if (count == 1) {
							optionView.setBackgroundDrawable(greenBackground);
						} else {
							optionView.setBackgroundDrawable(leftGreenBackground);
						}
					} else if (i == count - 1) {
						optionView.setBackgroundDrawable(greenRightBackground);
					} else {
						optionView.setBackgroundDrawable(greenSquareBackground);
					}
				} else {
					optionView.setTextColor(disabledTextColor);
					if (i == 0) {
						if (count == 1) {
							optionView.setBackgroundDrawable(greyBackground);
						} else {
							optionView.setBackgroundDrawable(greyLeftBackground);
						}
					} else if (i == count - 1) {
						optionView.setBackgroundDrawable(greyRightBackground);
					} else {
						optionView.setBackgroundDrawable(greySquareBackground);
					}
				}
			}
		}
	}

	/**
	 * Only one listener is kept; a new one replaces the old one, and null stops notifications.
	 */
	public void setOnChangeListener(OnSelectionChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

}
