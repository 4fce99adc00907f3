/*
 * Builds one row per option of a menu option section inside a shared LinearLayout, starting at the
 * inherited insert position, and keeps the chosen row in selectedIndex. The constructor picks the
 * starting selection before building rows, because building marks that option selected and styles
 * rows from it. Each tap updates the model and selectedIndex, then restyles all rows. The first
 * row has its own layout params and background; the other rows overlap the row above and take
 * middle or last-row backgrounds.
 */
package za.co.zalrenor.widget;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.model.MenuItemOption;
import za.co.zalrenor.model.MenuItemOptionSection;

public class SingleChoiceWidget extends OptionSectionView implements View.OnClickListener {
	
	/**
	 * -1 means no row is selected; otherwise it is the options index of the selected row, and it
	 * drives styling rather than each option's own flag.
	 */
	private int selectedIndex = -1;
	
	private Drawable 
		topDrawable = null,
		topRequiredDrawable = null,
		topSelectedDrawable = null,
		bottomDrawable = null,
		bottomRequiredDrawable = null,
		bottomSelectedDrawable = null;
	
	public SingleChoiceWidget(LinearLayout pContainer, int pInsertPosition, MenuItemOptionSection pOptionSection) {
		super(pContainer, pInsertPosition, pOptionSection);
		topDrawable = app.getResources().getDrawable(R.drawable.choice_top);
		topRequiredDrawable = app.getResources().getDrawable(R.drawable.choice_top_required);
		topSelectedDrawable = app.getResources().getDrawable(R.drawable.choice_top_selected);
		bottomDrawable = app.getResources().getDrawable(R.drawable.choice_bottom);
		bottomRequiredDrawable = app.getResources().getDrawable(R.drawable.choice_bottom_required);
		bottomSelectedDrawable = app.getResources().getDrawable(R.drawable.choice_bottom_selected);
		findInitialSelection();
		buildOptionViews();
	}
	
	/**
	 * Example: selected flags false, true, true give selectedIndex 1; all false give 0 if the
	 * section has a default, otherwise -1.
	 */
	private void findInitialSelection() {
		for (int i=0; i<optionCount; i++)
			if (options.get(i).isSelected()) {
				selectedIndex = i;
				break;
			}
		if ( (selectedIndex == -1) && section.hasDefault())
			selectedIndex = 0;
	}
	
	private void buildOptionViews() {
		
		for (int i=0; i<optionCount; i++) {
			MenuItemOption option = options.get(i);
			option.index = i;
			// Also writes a default pick from findInitialSelection into the model.
			if (i == selectedIndex)
				option.setSelected(true);
			RelativeLayout layout = createOptionLayout(i);
			option.relativeLayout = layout;
			layout.addView(option.nameTextView = createNameView(option.getName()));
			String price = option.getFormattedPriceWithPrefix(!section.isFullPricingModel());
			// A zero price gets no price view; applyOptionStyle then skips the null priceTextView.
			if (!price.equals("+ R 0.00"))
				layout.addView(option.priceTextView = createPriceView(price));
			updateOptionStyle(option, i);
			container.addView(layout, insertPosition++);
			layout.setOnClickListener(this);
		}
		
	}
	
	private RelativeLayout createOptionLayout(int pIndex) {
		RelativeLayout layout = new RelativeLayout(app);
		if (pIndex == 0) // first
			layout.setLayoutParams(getTopLayoutParams());
		else if (pIndex == optionCount)
			layout.setLayoutParams(getBottomLayoutParams());
		else
			layout.setLayoutParams(getMiddleLayoutParams());
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setMinimumHeight(buttonHeight);
		return layout;
	}
	
	private void updateOptionStyle(MenuItemOption pOption, int pIndex) {
		applyOptionStyle(pOption, (pIndex == selectedIndex));
	}
	
	/**
	 * The background follows position: index 0 is tested first, then optionCount - 1, else middle,
	 * so a single-option section uses the top drawable. Unselected rows take the required variant
	 * while nothing is selected and the section's minimum is above zero. Example: three options,
	 * none selected, minimum 1 gives top, middle and bottom required backgrounds.
	 */
	private void applyOptionStyle(MenuItemOption pOption, boolean pSelected) {
		if (pSelected) {
			pOption.nameTextView.setTextColor(selectedTextColor);
			if (pOption.priceTextView != null)
				pOption.priceTextView.setTextColor(selectedTextColor);
			if (pOption.index == 0)
				pOption.relativeLayout.setBackgroundDrawable(topSelectedDrawable);
			else if (pOption.index == optionCount - 1)
				pOption.relativeLayout.setBackgroundDrawable(bottomSelectedDrawable);
			else
				pOption.relativeLayout.setBackgroundDrawable(middleSelectedDrawable);
		} else {
			pOption.nameTextView.setTextColor(unselectedTextColor);
			if (pOption.priceTextView != null)
				pOption.priceTextView.setTextColor(unselectedTextColor);
			if (pOption.index == 0)
				if ((selectedIndex == -1) && (section.getMinimum() > 0))
					pOption.relativeLayout.setBackgroundDrawable(topRequiredDrawable);	
				else
					pOption.relativeLayout.setBackgroundDrawable(topDrawable);
			else if (pOption.index == optionCount - 1)
				if ((selectedIndex == -1) && (section.getMinimum() > 0))
					pOption.relativeLayout.setBackgroundDrawable(bottomRequiredDrawable);
				else
					pOption.relativeLayout.setBackgroundDrawable(bottomDrawable);
			else
				if ((selectedIndex == -1) && (section.getMinimum() > 0))
					pOption.relativeLayout.setBackgroundDrawable(middleRequiredDrawable);
				else
					pOption.relativeLayout.setBackgroundDrawable(middleDrawable);
		}
		// Reapplied after the background, since setting a drawable background can replace the
		// padding.
		pOption.relativeLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
	}
	
	private LinearLayout.LayoutParams getTopLayoutParams() {
		if (topLayoutParams == null)
			topLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		return topLayoutParams;
	}
	
	/**
	 * Shared by every non-first row; the negative top margin makes each row overlap the one above
	 * by twoDp pixels.
	 */
	private LinearLayout.LayoutParams getMiddleLayoutParams() {
		if (middleLayoutParams == null) {
			middleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			middleLayoutParams.setMargins(0, -twoDp, 0, 0);
		}
		return middleLayoutParams;
	}
	
	private LinearLayout.LayoutParams getBottomLayoutParams() {
		if (bottomLayoutParams == null) {
			bottomLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			bottomLayoutParams.setMargins(0, -twoDp, 0, 0);
		}
		return bottomLayoutParams;
	}
	
	@Override
	public void onClick(View pView) {
		// Tapping an unselected row moves the selection to it, and tapping the selected row clears
		// it to -1. Example: with the selection at 0, tapping row 2 deselects option 0, selects
		// option 2 and sets selectedIndex to 2.
		for (int i=0; i<optionCount; i++) {
			MenuItemOption option = options.get(i);
			if (pView == option.relativeLayout) {
				if (!option.isSelected()) {
					if (selectedIndex != -1)
						deselectCurrent();
					option.setSelected(true);
					selectedIndex = i;
				} else {
					deselectCurrent();
					selectedIndex = -1;
				}
				break;
			}
		}
		// Restyles every row, not just the tapped one, because the old selection and the required
		// look of all unselected rows depend on selectedIndex.
		refreshAllOptions();
	}
	

	private void refreshAllOptions() {
		for (int i=0; i<optionCount; i++) {
			MenuItemOption option = options.get(i);
			updateOptionStyle(option, i);
		}
	}
	
	/**
	 * Needs selectedIndex to be a valid index; with -1 the list lookup throws.
	 */
	private void deselectCurrent() {
		options.get(selectedIndex).setSelected(false);
	}

}
