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

/**
 * Vertical list of options built from labels, one TextView per label. An option's background
 * depends on its position and on whether it is selected. A selectedIndex of -1 means nothing is
 * selected.
 */
public class VerticalChoice extends LinearLayout {


	/*-------------------- MEMBERS --------------------*/

	/**
	 * The index of the option currently selected.
	 */
	private int selectedIndex = -1;
	/**
	 * This flag indicated whether click events are enabled on the options.
	 */
	private boolean selectable = true;
	/**
	 * The text color for the selected option.
	 */
	private int selectedTextColor = 0;
	/**
	 * The text color for the unselected options.
	 */
	private int defaultTextColor = 0;
	/**
	 * The text color for the unselected options when they are unselectable.
	 */
	private int disabledTextColor = 0;
	/**
	 * The width of a border as it is obtained from the R.dimen.
	 */
	private int borderWidth = 0;
	/**
	 * The last measured width applied to the options.
	 */
	private int measuredWidth = 0;
	/**
	 * The labels of the options.
	 */
	private ArrayList<String> labels = new ArrayList<String>();
	/**
	 * The option views.
	 */
	private ArrayList<TextView> optionViews = new ArrayList<TextView>();
	/**
	 * The heights of the option labels.
	 */
	private int optionHeight = 0;

	protected boolean initialized = false;

	// Options - background drawables.
	private Drawable greenTopBackground = null;
	private Drawable greenSelectedTopBackground = null;
	private Drawable greenRoundedBackground = null;
	private Drawable greenSelectedRoundedBackground = null;
	private Drawable greyRoundedBackground = null;
	private Drawable greySelectedRoundedBackground = null;
	private Drawable greenSquareBackground = null;
	private Drawable greenSelectedSquareBackground = null;
	private Drawable greenBottomBackground = null;
	private Drawable greenSelectedBottomBackground = null;
	private Drawable greyTopBackground = null;
	private Drawable greySelectedTopBackground = null;
	private Drawable greySquareBackground = null;
	private Drawable greySelectedSquareBackground = null;
	private Drawable greyBottomBackground = null;
	private Drawable greySelectedBottomBackground = null;

	/**
	 * This is the listener provided by clients of this class and is notified of changes on this control.
	 */
	private OnChangeListener onChangeListener = null;

	/**
	 * Application instance.
	 */
	protected App app = App.getInstance();

	
	/*-------------------- OVERRIDDEN METHODS --------------------*/

	/**
	 * Initializes a new instance of this class with the arguments as properties
	 * of this new control.<br/>
	 * 
	 * @param context
	 *            the active {@link Context}.
	 * @param attrs
	 *            the set of attributes holding label and other parameters to
	 *            apply.
	 */
	public VerticalChoice (final Context context, final AttributeSet attrs) {
		// Attributes are read only outside edit mode. Colours, sizes and drawables always load.
		super(context, attrs);

		// We only execute the constructor's code outside of the design tools to
		// save time and minimize the risk of errors to prevent the ui from
		// crashing.
		if (!isInEditMode()) {

			// Obtain the attributes...
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.VerticalChoice, 0, 0);

			try {
				// Index 0 of the VerticalChoice styleable, defaulting to true. It is read once
				// here, and every later build of the options uses it.
				this.selectable = a.getBoolean(0, true);
			} finally {
				// Dispose of the attributes...
				a.recycle();
			}
		}

		// Create the text color for the selected option text.
		selectedTextColor = app.getResources().getColor(R.color.white);

		// Create the text color for the unselected option text.
		defaultTextColor = app.getResources().getColor(R.color.green_dark_one);

		// Create the text color for non-clickable option text.
		disabledTextColor = app.getResources().getColor(R.color.gray_one);

		// Get the border width.
		borderWidth = app.getResources().getDimensionPixelSize(R.dimen.one_dp);

		// Get the button height
		optionHeight = app.getResources().getDimensionPixelSize(R.dimen.button_height);

		// Load the top rounded background image.
		this.greenTopBackground = app.getResources().getDrawable(R.drawable.border_green_top_rounded);

		// Load the selected top rounded background image.
		this.greenSelectedTopBackground = app.getResources().getDrawable(R.drawable.border_green_selected_top_rounded);

		// Load the square background image.
		this.greenSquareBackground = app.getResources().getDrawable(R.drawable.border_green_square);
		
		// Load the fully rounded background image.
		this.greenRoundedBackground = app.getResources().getDrawable(R.drawable.border_green_rounded);

		// Load the selected square background image.
		this.greenSelectedSquareBackground = app.getResources().getDrawable(R.drawable.border_green_selected_square);

		// Load the selected rounded background image.
		this.greenSelectedRoundedBackground = app.getResources().getDrawable(R.drawable.border_green_selected_rounded);

		// Load the bottom rounded background image.
		this.greenBottomBackground = app.getResources().getDrawable(R.drawable.border_green_bottom_rounded);

		// Load the selected bottom rounded background image.
		this.greenSelectedBottomBackground = app.getResources().getDrawable(R.drawable.border_green_selected_bottom_rounded);

		// Load the grey top rounded background image.
		this.greyTopBackground = app.getResources().getDrawable(R.drawable.border_grey_top_rounded);

		// Load the selected top rounded background image.
		this.greySelectedTopBackground = app.getResources().getDrawable(R.drawable.border_grey_selected_top_rounded);

		// Load the square background image.
		this.greySquareBackground = app.getResources().getDrawable(R.drawable.border_grey_square);
		
		// Load the fully rounded background image.
		this.greyRoundedBackground = app.getResources().getDrawable(R.drawable.border_grey_rounded);

		// Load the selected square background image.
		this.greySelectedSquareBackground = app.getResources().getDrawable(R.drawable.border_grey_selected_square);

		// Load the selected rounded background image.
		this.greySelectedRoundedBackground = app.getResources().getDrawable(R.drawable.border_grey_selected_rounded);

		// Load the bottom grey rounded background image.
		this.greyBottomBackground = app.getResources().getDrawable(R.drawable.border_grey_bottom_rounded);

		// Load the selected bottom rounded background image.
		this.greySelectedBottomBackground = app.getResources().getDrawable(R.drawable.border_grey_selected_bottom_rounded);
		
		// Stack the options vertically.
		this.setOrientation(VerticalChoice.VERTICAL);
	}

	/**
	 * Calls the {@link #VerticalChoice(Context, AttributeSet)} with a null
	 * {@link AttributeSet}.
	 * 
	 * @param context
	 *            the {@link Context}.
	 */
	public VerticalChoice (final Context context) {
		// With null attrs, selectable keeps its default of true.
		this(context, null);
	}

	public void setLabels(ArrayList<String> labels) {
		// Any old index may not fit the new list, so selection is cleared. The listener is not
		// notified.
		this.selectedIndex = -1;
		// The list is kept by reference. Later edits to it change getSelectedLabel and
		// setSelectedLabel, but the views are only rebuilt by another setLabels call.
		this.labels = labels;
		// Options are built with getWidth(), which is 0 before the first layout. onMeasure then
		// applies the real width.
		rebuildOptions();
	}

	public ArrayList<String> getLabels() {
		return labels;
	}

	/**
	 * Applies the measured width to each option whenever this layout is resized.
	 */
	@Override
	protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec) {

		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

		// setLayoutParams requests a new layout, so params are only reapplied when the width
		// actually changes. Otherwise every measure would schedule another.
		if (measuredWidth != this.measuredWidth && this.labels.size() != 0) {
			
			// Use the new width from now on.
			this.measuredWidth = measuredWidth;
			
			// Create the layout parameters to apply...
			LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(measuredWidth, optionHeight);
			LinearLayout.LayoutParams otherParams = new LinearLayout.LayoutParams(measuredWidth, optionHeight);
			// Each option after the first moves up by one border width so adjacent borders
			// overlap. Example: 3 options of 48px with a 1px border take 142px.
			otherParams.setMargins(0, -borderWidth, 0, 0);
			
			boolean first = true;

			// Apply the correct sizes to all the options...
			for (TextView view: this.optionViews) {

				if (!first) {
					view.setLayoutParams(otherParams);
				} else {
					view.setLayoutParams(firstParams);
					first = false;
				}
			}
		}

		// Runs after the params update, so this pass measures with the new widths.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Sets the indicated option as the selected one.<br/>
	 * <br/>
	 * If the index is different from the one currently set, this method sets it
	 * and changes the background of the options to reflect the newly set state.
	 * 
	 * @param selectedIndex
	 *            the index to set.
	 */
	public void setSelectedIndex (final int selectedIndex) {
		// No range check and no listener call. An index outside the options leaves every option
		// styled as unselected.
		if (selectedIndex != this.selectedIndex) {
			this.selectedIndex = selectedIndex;
			this.updateOptionBackgrounds();
		}
	}

	/**
	 * Selects the option with the given label.
	 */
	public void setSelectedLabel (final String label) {
		for (int x = 0; x < this.labels.size(); x++) {
			// label must not be null. The first match wins, and no match leaves the selection
			// unchanged.
			if (label.equals(this.labels.get(x))) {
				setSelectedIndex(x);
				break;
			}
		}
	}

	/**
	 * @return the index of the selected option.
	 */
	public int getSelectedIndex () {
		return this.selectedIndex;
	}

	/**
	 * Returns the label of the active option.
	 * 
	 * @return String the label, or null if none is selected.
	 */
	public String getSelectedLabel () {
		// selectedIndex must be -1 or a valid index into labels here.
		return this.selectedIndex != -1 ? this.labels.get(this.selectedIndex) : null;
	}

	/* ---------- SHARED METHODS ---------- */

	private void rebuildOptions () {

		// Empty the view first.
		this.removeAllViews();
		// Both are cleared together so optionViews stays index-aligned with labels.
		this.optionViews.clear();

		// The width of this view.
		int measuredWidth = this.getWidth();

		// Create the layout parameters for the first option...
		LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(measuredWidth, optionHeight);
		// The others must have a negative margin so they overlap with their top and bottom borders.
		LinearLayout.LayoutParams otherParams = new LinearLayout.LayoutParams(measuredWidth, optionHeight);
		otherParams.setMargins(0, -borderWidth, 0, 0);
		
		// Loop through the labels creating the options as it goes...
		int count = 0;
		for (final String label: this.labels) {
			
			// Create the option.
			TextView option = (TextView)app.layoutInflater.inflate(R.layout.vertical_choice_option, null);
			option.setGravity(Gravity.LEFT);
			option.setText(label);
			if (count == 0) {
				option.setLayoutParams(firstParams);
			} else {
				option.setLayoutParams(otherParams);
			}
			
			this.addView(option);
			this.optionViews.add(option);
			
			// Attach clicking listeners if applicable.
			if (this.selectable) {
				
				// Each listener captures its own copy of the position.
				final int optionIndex = count;
				option.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick (View v) {
						
						// Only change if it is different from the current one.
						if (VerticalChoice.this.selectedIndex != optionIndex) {
							
							// Set the option as the new selected one.
							VerticalChoice.this.selectedIndex = optionIndex;
							// Unlike setSelectedIndex, a tap also notifies the listener, and only
							// when the selection actually changes.
							VerticalChoice.this.updateOptionBackgrounds();

							// Notify the listener.
							if (VerticalChoice.this.onChangeListener != null) {
								VerticalChoice.this.onChangeListener.onOptionSelected(VerticalChoice.this.selectedIndex, label);
							}
						}
					}
				});
			}
			count++;
		}
		
		// Run once after all options exist, because first and last styling depends on the final
		// count.
		this.updateOptionBackgrounds();
	}

	/**
	 * Updates the backgrounds and text colors of the options to reflect
	 * their position and the selection.
	 */
	private void updateOptionBackgrounds () {

		// A single option gets the fully rounded shape. Otherwise the first gets the top shape,
		// the last the bottom shape and the rest the square shape. Green is used when selectable
		// and grey otherwise, each with a selected variant.
		int count = this.optionViews.size();
		
		for (int x = 0; x < count; x++) {

			TextView view = this.optionViews.get(x);
			
			// Is this the selected one?
			if (this.selectedIndex == x) {
				
				// Selectable?
				if (this.selectable) {
					// First?
					if (x == 0) {
						// Only one?
						if (count == 1) {
							view.setBackgroundDrawable(this.greenSelectedRoundedBackground);
						} else {
							view.setBackgroundDrawable(this.greenSelectedTopBackground);
						}
					} else if (x == (count - 1)) { // Or last?
						view.setBackgroundDrawable(this.greenSelectedBottomBackground);
					} else {
						view.setBackgroundDrawable(this.greenSelectedSquareBackground);
					}
					
				} else { // Not selectable?
					// The grey style is used...
					if (x == 0) {
						// Only one?
						if (count == 1) {
							view.setBackgroundDrawable(this.greySelectedRoundedBackground);
						} else {
							view.setBackgroundDrawable(this.greySelectedTopBackground);
						}
					} else if (x == (count - 1)) { // Or last?
						view.setBackgroundDrawable(this.greySelectedBottomBackground);
					} else {
						view.setBackgroundDrawable(this.greySelectedSquareBackground);
					}
				}
				
				// Update the text color...
				view.setTextColor(this.selectedTextColor);
			
			} else {// Not selected.
			
				if (this.selectable) {
					
					view.setTextColor(this.defaultTextColor);
						
					// First?
					if (x == 0) {
						// Only one?
						if (count == 1) {
							view.setBackgroundDrawable(this.greenRoundedBackground);
						} else {
							view.setBackgroundDrawable(this.greenTopBackground);
						}
					} else if (x == (count - 1)) { // Or last?
						view.setBackgroundDrawable(this.greenBottomBackground);
					} else {
						view.setBackgroundDrawable(this.greenSquareBackground);
					}
				} else {
					
					view.setTextColor(this.disabledTextColor);
						
					// First?
					if (x == 0) {
						// Only one?
						if (count == 1) {
							view.setBackgroundDrawable(this.greyRoundedBackground);
						} else {
							view.setBackgroundDrawable(this.greyTopBackground);
						}
					} else if (x == (count - 1)) { // Or last?
						view.setBackgroundDrawable(this.greyBottomBackground);
					} else {
						view.setBackgroundDrawable(this.greySquareBackground);
					}
				}
			}
		}
	}

	/**
	 * Sets the change listener for this vertical choice.
	 * 
	 * @param onChangeListener
	 *            the new selection listener.
	 */
	public void setOnChangeListener (final OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

	/* ---------- LISTENER ---------- */

	/**
	 * This listener interface is to be implemented by any class that would like
	 * to be notified when the selected option of the same has changed.
	 * 
	 */
	public interface OnChangeListener {
		/**
		 * This method is called when an option has been selected.
		 */
		public void onOptionSelected (final int index, final String option);
	}
}
