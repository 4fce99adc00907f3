/*
 * Builds one tappable row per option of a menu option section inside a shared LinearLayout,
 * starting at the inherited insert position, with a divider view between consecutive rows. A tap
 * flips only that row's option, so several options can be selected at once. Rows and model objects
 * are linked through fields written onto each MenuItemOption (index, row layout, text views),
 * which onClick and applyOptionStyle read back.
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

public class MultipleChoiceWidget extends OptionSectionView implements View.OnClickListener {
	
	private LinearLayout.LayoutParams dividerLayoutParams = null;
	
	private Drawable dividerDrawable = null;
	
	protected int dividerHeight = 0;
	
	public MultipleChoiceWidget(LinearLayout pContainer, int pInsertPosition, MenuItemOptionSection pOptionSection) {
		super(pContainer, pInsertPosition, pOptionSection);
		dividerDrawable = app.getResources().getDrawable(R.drawable.panel_body_top);
		dividerHeight = app.getResources().getDimensionPixelSize(R.dimen.multiple_choice_padding);
		// Runs last because addDivider needs the divider drawable and height loaded above.
		buildOptionViews();
	}
	
	private void buildOptionViews() {
		for (int i=0; i<optionCount; i++) {
			// Post-increment puts dividers and rows in consecutive slots: with insertPosition 4
			// and three options, rows land at 4, 6 and 8, dividers at 5 and 7, and insertPosition
			// ends at 9.
			if (i>0)
				addDivider(insertPosition++);
			MenuItemOption option = options.get(i);
			option.index = i;
			RelativeLayout layout = createOptionLayout(i);
			option.relativeLayout = layout;
			layout.addView(option.nameTextView = createNameView(option.getName()));
			String price = option.getFormattedPriceWithPrefix();
			// A zero price gets no price view and leaves priceTextView null, which
			// applyOptionStyle checks.
			if (!price.equals("+ R 0.00"))
				layout.addView(option.priceTextView = createPriceView(price));
			applyOptionStyle(option, option.isSelected());
			container.addView(layout, insertPosition++);
			layout.setOnClickListener(this);
		}
	}
	
	private void addDivider(int pPosition) {
		View divider = new View(app);
		divider.setLayoutParams(getDividerLayoutParams());
		divider.setBackgroundDrawable(dividerDrawable);
		container.addView(divider, pPosition);
	}
	
	/**
	 * Created on first use and then shared by every divider of this widget.
	 */
	private LinearLayout.LayoutParams getDividerLayoutParams() {
		if (dividerLayoutParams == null) {
			dividerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, dividerHeight);
		}
		return dividerLayoutParams;
	}
	
	private RelativeLayout createOptionLayout(int pIndex) {
		RelativeLayout layout = new RelativeLayout(app);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setMinimumHeight(buttonHeight);
		return layout;
	}
	
	private void applyOptionStyle(MenuItemOption pOption, boolean pSelected) {
		if (pSelected) {
			pOption.relativeLayout.setBackgroundDrawable(middleSelectedDrawable);
			pOption.nameTextView.setTextColor(selectedTextColor);
			if (pOption.priceTextView != null)
				pOption.priceTextView.setTextColor(selectedTextColor);
		} else {
			pOption.relativeLayout.setBackgroundDrawable(middleDrawable);
			pOption.nameTextView.setTextColor(unselectedTextColor);
			if (pOption.priceTextView != null)
				pOption.priceTextView.setTextColor(unselectedTextColor);
		}
		// Padding is set after the background because setting a drawable background can replace
		// the view's padding with the drawable's own.
		pOption.relativeLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
	}
	
	@Override
	public void onClick(View pView) {
		for (int i=0; i<optionCount; i++) {
			MenuItemOption option = options.get(i);
			if (pView == option.relativeLayout) {
				option.setSelected(!option.isSelected());
				applyOptionStyle(option, option.isSelected());
			}
		}
	}

}
