/*
 * Holds the state shared by option-section widgets: the target container, the running insert
 * position, the section's option list, and sizes, colors and row drawables read from app resources
 * once at construction. Subclasses call this constructor first, then use these fields and the
 * text-view helpers to build their rows.
 */
package za.co.zalrenor.widget;

import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.main.App;
import za.co.zalrenor.model.MenuItemOption;
import za.co.zalrenor.model.MenuItemOptionSection;

public class OptionSectionView {

	/**
	 * Container index where the next view goes; subclasses post-increment it for each view they
	 * add, so afterwards it points just past the section's last view.
	 */
	public int insertPosition = 0;
	
	/**
	 * All values are in pixels except the two colors, which hold resolved color ints.
	 */
	protected int buttonHeight = 0,
		eightDp = 0,
		twelveDp = 0,
		twoDp = 0,
		horizontalPadding = 0, 
		verticalPadding = 0, 
		panelPadding = 0, 
		pricePadding = 0,
		selectedTextColor = 0,
		unselectedTextColor = 0;
	
	protected Drawable 
		middleDrawable = null,
		middleSelectedDrawable = null,
		middleRequiredDrawable = null;
	
	protected LinearLayout container = null;
	
	protected MenuItemOptionSection section = null;
	
	protected int optionCount = 0;
	
	protected ArrayList<MenuItemOption> options = null;
	
	protected LinearLayout.LayoutParams 
		topLayoutParams = null,
		middleLayoutParams = null,
		bottomLayoutParams = null;
	
	/**
	 * App singleton, used both as the Context for new views and for resource lookups.
	 */
	protected App app = App.getInstance();
	
	public OptionSectionView(LinearLayout pContainer, int pInsertPosition, MenuItemOptionSection pOptionSection) {
		container = pContainer;
		insertPosition = pInsertPosition;
		section = pOptionSection;
		buttonHeight = app.getResources().getDimensionPixelSize(R.dimen.button_height);
		eightDp = app.getResources().getDimensionPixelSize(R.dimen.eight_dp);
		twelveDp = app.getResources().getDimensionPixelSize(R.dimen.twelve_dp);
		panelPadding = app.getResources().getDimensionPixelSize(R.dimen.panel_padding);
		pricePadding = app.getResources().getDimensionPixelSize(R.dimen.padding_for_price);
		twoDp = app.getResources().getDimensionPixelSize(R.dimen.two_dp);
		verticalPadding = eightDp;
		// Example: a panel padding of 16 px and a twelveDp of 24 px give 40 px of left and right
		// row padding.
		horizontalPadding = panelPadding + twelveDp;
		selectedTextColor = app.getResources().getColor(R.color.white);
		unselectedTextColor = app.getResources().getColor(R.color.green_dark_one);
		middleDrawable = app.getResources().getDrawable(R.drawable.choice_middle);
		middleRequiredDrawable = app.getResources().getDrawable(R.drawable.choice_middle_required);
		middleSelectedDrawable = app.getResources().getDrawable(R.drawable.choice_middle_selected);
		// optionCount is fixed here, so options added to the list later are never built or scanned
		// by the subclasses' loops.
		options = section.getMenuItemOptions();
		optionCount = options.size();
	}

	protected TextView createNameView(String pName) {
		TextView textView = new TextView(app);
		textView.setText(pName);
		// Leaves pricePadding pixels on the right of the name text, the side where the price view
		// is pinned.
		textView.setPadding(0, 0, pricePadding, 0);
		return textView;
	}
	
	protected TextView createPriceView(String pPrice) {
		TextView textView = new TextView(app);
		textView.setText(pPrice);
		textView.setLayoutParams(createPriceLayoutParams());
		return textView;
	}
	
	/**
	 * A new instance for every price view: a row's measure pass stores the computed edges in it.
	 */
	protected RelativeLayout.LayoutParams createPriceLayoutParams() {
		RelativeLayout.LayoutParams priceLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		priceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		return priceLayoutParams;
	}
	
}
