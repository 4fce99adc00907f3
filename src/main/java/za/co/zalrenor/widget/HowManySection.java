package za.co.zalrenor.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.main.App;
import za.co.zalrenor.main.BaseActivity;
import za.co.zalrenor.util.ViewUtil;

/**
 * Quantity picker with numbered buttons 1..maxOptions and a More button that opens an edit box for
 * larger amounts. selectedOption is the quantity minus one, and -1 means More is selected.
 */
public class HowManySection
		extends FrameLayout
		implements View.OnTouchListener, BaseActivity.OnOrientationChangeListener {

	//attributes
	/**The width of the more button at a minimum.*/
	private int						moreWidth = 0;
	/**The height of the option buttons.*/
	private int						buttonHeight = 0;
	/**The height of the header this component is used in. Used as the
	 * width of the option buttons.*/
	private int						headerHeight = 0;
	/**The border width of the container panel.*/
	private int						panelBorderWidth = 0;
	/**The padding of the container panel.*/
	private int						panelPadding = 0;
	/**The margins of the container panel.*/
	private int						panelMargins = 0;
	/**The width separating the option buttons.*/
	private int						dividerWidth = 0;

	/**The background for an unselected left button.*/
	private Drawable				leftBackground = null;
	/**The background for a selected left button.*/
	private Drawable				selectedLeftBackground = null;
	/**The background for an unselected right button.*/
	private Drawable				rightBackground = null;
	/**The background for a selected right button.*/
	private Drawable				selectedRightBackground = null;
	/**The background for an unselected middle button.*/
	private Drawable				squareBackground = null;
	/**The background for a selected middle button.*/
	private Drawable				selectedSquareBackground = null;

	/**The text color for a selected button.*/
	private int						selectedTextColor = 0;
	/**The text color for an unselected button.*/
	private int						textColor = 0;

	/**The option buttons.*/
	private ArrayList<TextView>		optionViews = new ArrayList<TextView>();
	/**The more button.*/
	private TextView				moreView = null;
	/**Whether or not we are in edit mode.*/
	private boolean					editing = false;
	/**Edit text for entering the amount.*/
	private EditText				editText = null;

	/**The width this component is supposed to use.*/
	private int						availableWidth = 0;

	/**The maximum number of option buttons that can be used without
	 * the edit text.*/
	private int						maxOptions = 0;

	/**The index of the currently selected option. (Used internally as
	 * index of array and might thus be misleading.)*/
	private int						selectedOption = 0;
	/**
	 * Selection as of the last touch release, restored when a drag is cancelled or leaves every
	 * button.
	 */
	private int						pendingOption = 0;
	/**Whether or not this touch event should be ignored (i.e. ignored
	 * by this component that is).*/
	private boolean					touchIgnored = true;

	private OnQuantityChangeListener
									quantityListener = null;

	//other objects
	private App						app = App.getInstance();

	/**Interface to notify listeners of changes in quantity.*/
	public interface OnQuantityChangeListener {
		public void onQuantityChanged(int quantity);
	}

	public HowManySection(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// In the layout editor nothing is loaded and no listeners are registered.
		if (!isInEditMode()) {
  		//reading dimension values from resources
  		buttonHeight = app.getResources().getDimensionPixelSize(R.dimen.button_height);
  		headerHeight = app.getResources().getDimensionPixelSize(R.dimen.header_height);
  		moreWidth = app.getResources().getDimensionPixelSize(R.dimen.ideal_more_width);
  		panelBorderWidth = app.getResources().getDimensionPixelSize(R.dimen.panel_border_width);
  		panelPadding = app.getResources().getDimensionPixelSize(R.dimen.panel_padding);
  		panelMargins = app.getResources().getDimensionPixelSize(R.dimen.panel_margins);
  		dividerWidth = app.getResources().getDimensionPixelSize(R.dimen.one_dp);
  		
  		//reading colors from resources
  		selectedTextColor = app.getResources().getColor(R.color.white);
  		textColor = app.getResources().getColor(R.color.green_dark_one);
  		
  		//reading backgrounds from resources
  		leftBackground = app.getResources().getDrawable(R.drawable.border_green_left_rounded);
  		selectedLeftBackground = app.getResources().getDrawable(R.drawable.border_green_selected_left_rounded);
  		rightBackground = app.getResources().getDrawable(R.drawable.border_green_right_rounded);
  		selectedRightBackground = app.getResources().getDrawable(R.drawable.border_green_selected_right_rounded);
  		squareBackground = app.getResources().getDrawable(R.drawable.border_green_square);
  		selectedSquareBackground = app.getResources().getDrawable(R.drawable.border_green_selected_square);

  		//registering listeners
  		setOnTouchListener(this);
  		app.addOrientationListener(this);
  
  		//redraw the component
  		refreshLayout();
		}
	}

	public void setOnQuantityChangeListener(OnQuantityChangeListener qCL) {
		quantityListener = qCL;
	}

	private void refreshLayout() {
		//determine the maximum width that can be used
		availableWidth = getAvailableWidth();

		//determine maximum number of option buttons, the rest will be taken care of by the more button
		maxOptions = countFittingOptions(availableWidth);

		//create the option buttons that we use
		showOptions(maxOptions);

		//remove option buttons that we don't want
		hideOptions(maxOptions);

		//create the more button
		layoutMoreView();
	}

	private void showOptions(int numberOfOptions) {
		for(int i = 0; i < numberOfOptions; i++) {
			addOption(i);
		}
	}

	/**
	 * Surplus buttons are hidden, not removed, so indexes stay stable and a selection beyond
	 * maxOptions still resolves to a view.
	 */
	private void hideOptions(int lowestOption) {
		for(int i = lowestOption; i < optionViews.size(); i++) {
			optionViews.get(i).setVisibility(View.GONE);
		}
	}

	/**
	 * Based on screen width, not this view's measured width, less the panel margins and padding on
	 * both sides.
	 */
	private int getAvailableWidth() {
		return app.getScreenWidth() - (panelMargins * 2 + panelPadding * 2);
	}

	/**
	 * Counts the buttons that fit beside a More button at least moreWidth wide. Each button
	 * advances by headerHeight - dividerWidth because neighbours overlap by one divider. Example:
	 * headerHeight 48, divider 1, moreWidth 80, allowed 300: x runs 127, 174, 221, 268, 315,
	 * giving 4 buttons. Returns 0 when the start already reaches allowedWidth.
	 */
	private int countFittingOptions(int allowedWidth) {
		int roughOptionWidth = headerHeight - dividerWidth;
		int x = moreWidth + headerHeight - dividerWidth;
		int numberOfOptions = 0;
		while (x < allowedWidth) {
			x += roughOptionWidth;
			numberOfOptions++;
		}
		return numberOfOptions;
	}

	private void addOption(int x) {
		if (x < optionViews.size()) {
			//reuse existing objects
			optionViews.get(x).setVisibility(View.VISIBLE);
		} else {
  		//create layout parameters for new option view
  		int startOfOption = headerHeight * x - dividerWidth * x;
  		FrameLayout.LayoutParams optionParams = new FrameLayout.LayoutParams(headerHeight, buttonHeight);
  		optionParams.gravity = Gravity.TOP;
  		optionParams.setMargins(startOfOption, 0, 0, 0);
  
  		//create new view and add to layout
  		TextView optionView = (TextView)app.layoutInflater.inflate(R.layout.text_view_option, null);
  		optionView.setLayoutParams(optionParams);
  		optionView.setGravity(Gravity.CENTER);
  		optionView.setText(String.valueOf(x + 1));
  		addView(optionView);
  		// x equals size here because showOptions adds indices in ascending order, so the list
  		// index is the shown number minus one.
  		optionViews.add(x, optionView);
  
  		//styling the new option view
  		styleOption(optionView, x);
		}
	}

	/**Sets correct style for an option button.*/
	private void styleOption(TextView optionView, int x) {
		if (x == selectedOption) {
			selectOption(optionView);
		} else {
			deselectOption(optionView);
		}
	}
	
	private void deselectOption(TextView optionView) {
		applyOptionStyle(optionView, false);
	}

	private void selectOption(TextView optionView) {
		applyOptionStyle(optionView, true);
	}

	private void applyOptionStyle(TextView optionView, boolean selected) {
		if (selected) {
  		optionView.setTextColor(selectedTextColor);
  		// Only the first button is rounded; the right rounded end belongs to More, which is always
  		// last.
  		if (optionView == optionViews.get(0)) {
  			optionView.setBackgroundDrawable(selectedLeftBackground);
  		} else {
  			optionView.setBackgroundDrawable(selectedSquareBackground);
  		}
		} else {
  		optionView.setTextColor(textColor);
  		if (optionView == optionViews.get(0)) {
  			optionView.setBackgroundDrawable(leftBackground);
  		} else {
  			optionView.setBackgroundDrawable(squareBackground);
  		}
		}
	}

	private void layoutMoreView() {
		//determine width of "More" button (depending on number of option buttons)
		int optionsWidth = getOptionsWidth();
		// More fills the rest of the row. With 4 buttons in 300 px it is 112 px wide and starts at
		// 188, overlapping the last button by one divider.
		int moreWidth = availableWidth - optionsWidth;

		//create the more button
		if (moreView == null) {
  		moreView = (TextView)app.layoutInflater.inflate(R.layout.text_view_option, null);
  		moreView.setGravity(Gravity.CENTER);
  		moreView.setBackgroundDrawable(rightBackground);
			moreView.setText(app.getResources().getString(R.string.more));
  		addView(moreView);
		}

		//create and apply layout parameters for the view
		FrameLayout.LayoutParams moreParams = new FrameLayout.LayoutParams(moreWidth, buttonHeight);
		moreParams.gravity = Gravity.TOP;
		moreParams.setMargins(optionsWidth, 0, 0, 0);
		moreView.setLayoutParams(moreParams);
	}
	
	private int getOptionsWidth() {
		return headerHeight*maxOptions - dividerWidth*maxOptions;
	}

	/**
	 * The new width can change maxOptions. A typed value is recommitted so it moves onto a button
	 * if one now fits, and a selected button that no longer fits becomes a typed value under More.
	 */
	@Override
	public void onOrientationChanged(boolean isLandscape) {
		refreshLayout();
		if (editing) {
	    commitTypedQuantity();
		} else {
			switchToEditMode();
		}
	}

	/**
	 * While editing, returns the raw typed value, which may be 0 or exceed maxOptions.
	 */
	public int getQuantity() {
		if (editing) {
			String input = editText.getText().toString().trim();
			if (input.length() == 0) {
				return 0;
			} else {
				return Integer.parseInt(input);
			}
		} else {
			return selectedOption + 1;
		}
	}

	/**
	 * Empty or non-positive input reports 0, and values above maxOptions stay typed under More.
	 * Other values select the matching button and close the box. Input is digits only, so parseInt
	 * fails only past int range.
	 */
	private void commitTypedQuantity() {
		//commit value entered by user
		String input = editText.getText().toString().trim();
		if (input.length() == 0) {
  		notifyQuantityChanged(0);
		} else {
  		//parse the entered amount, to see if it exists as an option button
  		int quantity = Integer.parseInt(input);
  
  		if (quantity <= 0) {
  			notifyQuantityChanged(0);
  		} else {
    		if (quantity > maxOptions) {
        	notifyQuantityChanged(quantity);
    		} else {
    			setVisibleOption(quantity);
	      	notifyQuantityChanged(selectedOption + 1);
    		}
  		}
		}
	}

	/**
	 * exitEditMode runs first, and deselectCurrent runs before selectedOption changes because it
	 * reads the old index. An index outside optionViews is only logged and leaves no button
	 * highlighted.
	 */
	private void setVisibleOption(int quantity) {
		//update the GUI
		exitEditMode();
		deselectCurrent();
  	selectedOption = quantity - 1;
  	pendingOption = quantity - 1;
  	if (selectedOption >= 0 && selectedOption < optionViews.size()) {
    	selectOption(optionViews.get(selectedOption));
  	} else {
  		app.backend.logError("HowManySection", "setVisibleOption", "ERROR", "index: " + selectedOption + ", app.model.selectedMenuItem.getQuantity(): " + app.model.selectedMenuItem.getQuantity() + ", app.model.selectedMenuItem.getIdMenuItem(): " + app.model.selectedMenuItem.getIdMenuItem());
  	}
	}

	private void switchToEditMode() {
		// Acts only when the selected button lies beyond the visible ones. That view still exists
		// because hidden buttons are kept.
		if (selectedOption >= maxOptions) {
			//update the GUI
			enterEditMode();
			editText.setText(String.valueOf(selectedOption + 1));
			deselectOption(optionViews.get(selectedOption));
			selectedOption = -1;
			pendingOption = -1;
			selectMore();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		int x = (int)event.getRawX();
		int y = (int)event.getRawY();

		// A press highlights the button under the finger at once, but the choice is committed only
		// on release. A press outside every button makes the rest of the gesture ignored.
		if (action == MotionEvent.ACTION_DOWN) {
			updateTouchSelection(x, y);
		} else {
  		if (touchIgnored) {
  			//ignore the touch event
  		} else {
    		if (action == MotionEvent.ACTION_CANCEL ||
    			action == MotionEvent.ACTION_UP) {
    			touchIgnored = true;

    			if (action == MotionEvent.ACTION_UP) {
    				handleTouchRelease();
    			} else {
    				applyPendingSelection();
    			}
    		} else if (action == MotionEvent.ACTION_MOVE) {
    			// When the finger leaves every button, touchIgnored is set, the last committed
    			// choice is restored, and later events are ignored.
    			updateTouchSelection(x, y);

    			//restore the pending selection, if the touch left all the buttons
    			if (touchIgnored) {
    				applyPendingSelection();
    			}
    		}
  		}
		}

		// Consumes the event only while the touch is over a button.
		return !touchIgnored;
	}

	/**
	 * Does not notify the quantity listener. Values above maxOptions select More and put the
	 * number in the box.
	 */
	public void setQuantity(int quantity) {
		if (quantity > maxOptions) {
			if (selectedOption != -1) {
				deselectCurrent();
			}
			selectedOption = -1;
			pendingOption = -1;
			selectMore();
			enterEditMode();
			editText.setText(String.valueOf(quantity));
		} else {
			setVisibleOption(quantity);
		}
	}

	private void handleTouchRelease() {
		//use the last selected option, as this is the one that was highlighted when the button was released
		pendingOption = selectedOption;

		// Releasing on More opens an empty box with the keyboard and reports 0 until a value is
		// committed.
		if (pendingOption == -1) {
			if (!editing) {
				//show edit box
				enterEditMode();
				editText.setText("");
				app.showSoftKeyboard(editText);
	      	notifyQuantityChanged(0);
			}
		} else {
			if (editing) {
      	//hide edit box
				exitEditMode();
			}
			
			//notify the listener of the selected quantity
			notifyQuantityChanged(selectedOption + 1);
		}
	}
	
	private void notifyQuantityChanged(int quantity) {
		if (quantityListener != null) {
			quantityListener.onQuantityChanged(quantity);
		}
	}

	private void applyPendingSelection() {
		// Deselect before overwriting selectedOption, since deselectCurrent uses the current
		// index.
		if (selectedOption != pendingOption) {
  			deselectCurrent();

  			if (pendingOption == -1) {
  				selectMore();
  			} else {
    			selectOption(optionViews.get(pendingOption));
  			}

  			selectedOption = pendingOption;
		}
	}

	private void deselectCurrent() {
		if (selectedOption == -1) {
			deselectMore();
		} else {
			deselectOption(optionViews.get(selectedOption));
		}
	}

	private void updateTouchSelection(int x, int y) {
		boolean found = false;

		for(int i = 0; i < optionViews.size(); i++) {
			TextView optionView = optionViews.get(i);
			if (optionView.getVisibility() == View.VISIBLE) {
  			if (ViewUtil.isPointInView(optionView, x, y)) {
  				if (i != selectedOption) {
    				deselectCurrent();
  					selectedOption = i;
  					selectOption(optionView);
	  			}
  				found = true;
  				break;
  			}
			}
		}

		if (!found) {
			//search "more" button
			if (ViewUtil.isPointInView(moreView, x, y)) {
				//deselect currently selected item
				if (selectedOption != -1) {
  				deselectOption(optionViews.get(selectedOption));
					selectedOption = -1;
					selectMore();
				}
				found = true;
			}
		}

		touchIgnored = !found;
	}

	private void deselectMore() {
		moreView.setBackgroundDrawable(rightBackground);
		moreView.setTextColor(textColor);
	}

	private void selectMore() {
		moreView.setBackgroundDrawable(selectedRightBackground);
		moreView.setTextColor(selectedTextColor);
	}

	private void enterEditMode() {
		if (!editing) {
  		editing = true;
  		if (editText != null) {
    		//reuse existing object
  			editText.setVisibility(View.VISIBLE);
  		} else {
    		int editTextTop = buttonHeight + panelPadding - panelBorderWidth;
    
    		//create new object and add to layout
    		editText = (EditText)app.layoutInflater.inflate(R.layout.edit_text, null);
    		FrameLayout.LayoutParams editTextParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, buttonHeight);
    		editTextParams.gravity = Gravity.TOP;
    		editTextParams.setMargins(0, editTextTop, 0, 0);
    		editText.setLayoutParams(editTextParams);
    		editText.setPadding(panelPadding, 0, 0, 0);
    		// Digits only, so no sign can be typed; leaving focus commits the value.
    		editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
    		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
  				@Override
  				public void onFocusChange(View v, boolean hasFocus)
  				{
  					if (!hasFocus) {
            	//commit entered quantity
  						commitTypedQuantity();
  					}
  				}
    		});
    		addView(editText);
  		}
  
  		//increase component height to accommodate edit box
  		setMinimumHeight(buttonHeight*2 + panelPadding);
		}
	}

	private void exitEditMode() {
		if (editing) {
			if (editText != null) {
				//restore component height without the edit box
				setMinimumHeight(buttonHeight);
				editing = false;
				editText.setVisibility(View.GONE);
		  	app.hideKeyboard();
			}
		}
	}

}
