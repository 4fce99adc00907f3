/*
 * Shows one menu item's detail screen: its name, an optional description, a quantity picker, a
 * note field, and one panel for each option section, built at runtime inside mainLinearLayout,
 * with a button that puts a copy of the item in the cart. attachView looks up the views and wires
 * the listeners. Each later updateBackLabel binds the item from getSelectedMenuItem() and rebuilds
 * the option views between a fixed set of leading and trailing children. The quantity listener,
 * the note focus listener and the add button all write into the shared menuItem field. The global
 * layout listener is added in updateBackLabel and removed in onPause, and onResume stores the
 * scroll offset back on the item.
 */
package za.co.zalrenor.fragment;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.listener.LineCountLayoutListener;
import za.co.zalrenor.main.App;
import za.co.zalrenor.main.Logger;
import za.co.zalrenor.model.MenuItem;
import za.co.zalrenor.model.MenuItemOptionSection;
import za.co.zalrenor.widget.HowManySection;
import za.co.zalrenor.widget.MultipleChoiceWidget;
import za.co.zalrenor.widget.SingleChoiceWidget;
import za.co.zalrenor.widget.SmartPanelHeader;

public class MenuItemFragment extends FooterFragment implements HowManySection.OnQuantityChangeListener {
	
	protected Button addToCartButton = null;
	protected View removeButton = null;
	protected SmartPanelHeader descriptionHeader = null;
	/**
	 * Read once in attachView: panelMargins is the top margin given to headers, and panelPadding
	 * is the height of each padding view.
	 */
	private int panelMargins = 0;
	private int panelPadding = 0;
	protected HowManySection howManySection = null;
	private SmartPanelHeader howManyHeader = null;
	private SmartPanelHeader noteHeader = null;
	protected EditText noteEditText = null;
	private TextView descriptionTextView = null;
	private int borderWidthCompensation = 0;
	private Drawable topPaddingDrawable = null;
	private Drawable bottomPaddingDrawable = null;
	private ScrollView scrollView = null;
	
	protected MenuItem menuItem = null;
	/**
	 * Set from the selected restaurant in updateBackLabel, and set to 0 when no restaurant is
	 * selected.
	 */
	private int restaurantId = 0;
	
	protected Animation slideInAnimation;
	protected Animation slideOutAnimation;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	private TextView menuItemTextView = null;
	private LinearLayout mainLinearLayout = null;
	private LayoutParams headerLayoutParams = null;
	private LayoutParams unusedLayoutParams = null;
	private LayoutParams dividerLayoutParams = null;
	private LayoutParams noMarginLayoutParams = null;
	private LayoutParams descriptionHeaderLayoutParams = null;
	
	/**
	 * Built in attachView from the name view, the add button and its width; it is registered on
	 * menuItemTextView in updateBackLabel and unregistered in onPause.
	 */
	private LineCountLayoutListener globalLayoutListener = null;
	
	/**
	 * The base class uses parentClass and layoutResId to place and inflate this fragment.
	 */
	public MenuItemFragment() {
		parentClass = LowViewFragment.class;
		layoutResId = R.layout.fragment_menu_item;
	}
	
	@Override
	protected void loadAnimations() {
		// The enter animations use loadAnimationWithListener and the exit animations use plain
		// loadAnimation.
		slideInAnimation = loadAnimationWithListener(R.anim.slide_in_from_right);
		slideOutAnimation = loadAnimation(R.anim.slide_out_to_right);
		fadeInAnimation = loadAnimationWithListener(R.anim.fade_in);
		fadeOutAnimation = loadAnimation(R.anim.fade_out);
	}
	
	@Override protected void attachView() {
		super.attachView();
		
		panelPadding = app.getResources().getDimensionPixelSize(R.dimen.panel_padding);
		panelMargins = app.getResources().getDimensionPixelSize(R.dimen.panel_margins);
		borderWidthCompensation = app.getResources().getDimensionPixelSize(R.dimen.panel_border_width_compensation);
		topPaddingDrawable = app.getResources().getDrawable(R.drawable.panel_body_top);
		bottomPaddingDrawable = app.getResources().getDrawable(R.drawable.panel_body_bottom);
		
		menuItemTextView = (TextView) fragmentView.findViewById(R.id.menuItemTextView);
		mainLinearLayout = (LinearLayout) fragmentView.findViewById(R.id.mainLinearLayout);
		descriptionHeader = (SmartPanelHeader) fragmentView.findViewById(R.id.descriptionPanelHeader);
		howManyHeader = (SmartPanelHeader) fragmentView.findViewById(R.id.howManyPanelHeader);
		noteHeader = (SmartPanelHeader) fragmentView.findViewById(R.id.notePanelHeader);
		descriptionTextView = (TextView) fragmentView.findViewById(R.id.descriptionTextView);
		addToCartButton = (Button) fragmentView.findViewById(R.id.addToOrUpdateCartButton);
		howManySection = (HowManySection) fragmentView.findViewById(R.id.howManySection);
		noteEditText = (EditText) fragmentView.findViewById(R.id.noteEditText);
		scrollView = (ScrollView) fragmentView.findViewById(R.id.scrollView);
		removeButton = fragmentView.findViewById(R.id.removeButton);
		
		// Every quantity change goes straight onto menuItem through onQuantityChanged, not only
		// when the item is added to the cart.
		howManySection.setOnQuantityChangeListener(this);
		
		attachNoteFocusListener();
		
		setupAddToCartButton();
		
		// Created last because it needs addToCartButton, found above, and the width from
		// getAddToCartButtonWidth, which a subclass may override.
		globalLayoutListener = new LineCountLayoutListener(menuItemTextView, addToCartButton, getAddToCartButtonWidth());
	}
	
	protected int getAddToCartButtonWidth() {
		return app.getResources().getDimensionPixelSize(R.dimen.add_to_cart_button_width);
	}

	private void attachNoteFocusListener() {
		noteEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The note is saved only when focus leaves the field, trimmed; the add button
				// saves it again, so text typed while the field still has focus is also kept.
				if (!hasFocus) {
					menuItem.setNote(noteEditText.getText().toString().trim());
				}
			}
		});
	}

	protected void showIncompleteDialog() {
		app.alertPresenter.showAlert(app.getString(R.string.incomplete), "Please specify how many of this item you would like to order.");
	}
	
	protected void setupAddToCartButton() {
		addToCartButton.setText(app.getResources().getString(R.string.add_to_cart));
		addToCartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The note is stored before any check, so a rejected attempt still keeps it. A
				// quantity of 0 or less shows the incomplete dialog; next a missing required
				// option blocks the add; only then is the quantity set, a copy added to the
				// selected restaurant's cart, and app.model.selectedMenuItem reset (in this class
				// that is the same object as menuItem).
				int quantity = howManySection.getQuantity();
				menuItem.setNote(noteEditText.getText().toString().trim());
				if (quantity <= 0) {
					showIncompleteDialog();
				} else {
					String missingOptionMessage = findMissingOptionMessage();
					if (missingOptionMessage != null) {
						app.alertPresenter.showAlert(app.getString(R.string.incomplete), missingOptionMessage);
					} else {
						menuItem.setQuantity(quantity);
						app.dataLoader.addItemToCart(app.model.selectedRestaurant, menuItem.copy());
						app.model.selectedMenuItem.reset();
					}
				}
			}
		});
	}

	/**
	 * Returns a prompt for the first section, in getRecursiveMenuItemOptionSections order, that is
	 * visible, has an options list, has a minimum above 0 and has nothing selected; otherwise it
	 * returns null. Example: a visible "Sauce" section with minimum 1 and 0 selections gives
	 * "Please select Sauce". Only a count of zero selections blocks, so a section with minimum 2
	 * and 1 selection passes.
	 */
	protected String findMissingOptionMessage() {
		String message = null;
		ArrayList<MenuItemOptionSection> recursiveMenuItemOptionSections = menuItem.getRecursiveMenuItemOptionSections();
		for (MenuItemOptionSection section : recursiveMenuItemOptionSections) {
			if (section.isVisible() && section.getMenuItemOptions() != null && section.getMinimum() > 0 && section.getNumberOfSelectedOptions() == 0) {
				message = "Please select " + section.getName();
				break;
			}
		}
		return message;
	}
	
	@Override
	public void startEnterAnimation() {
		// Slides in when arriving from the menu items container, fades when the previous
		// fragment's parent is a LowViewFragment, and runs no animation otherwise.
		if (isPreviousPanelMenuItems()) {
			runAnimation(slideInAnimation);
		} else if (app.previousFragment.parentFragment instanceof LowViewFragment) {
			runAnimation(fadeInAnimation);
		}
	}
	
	protected boolean isPreviousPanelMenuItems() {
		return (app.previousFragment instanceof MenuItemsContainerFragment);
	}

	@Override
	public void startExitAnimation() {
		if (isNextPanelMenuItems()) {
			runAnimation(slideOutAnimation);
		} else if (app.currentFragment.parentFragment instanceof LowViewFragment) {
			runAnimation(fadeOutAnimation);
		}
	}

	protected boolean isNextPanelMenuItems() {
		return (app.currentFragment instanceof MenuItemsContainerFragment);
	}

	@Override
	protected void updateBackLabel() {
		super.updateBackLabel();
		
		// Added on every update and removed in onPause, so each show and pause pair leaves one
		// registration at a time.
		menuItemTextView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
		
		MenuItem selectedMenuItem = getSelectedMenuItem();
		if (isValidItem(selectedMenuItem)) {
			menuItem = selectedMenuItem;
			// Clearing resetFlag lets onResume record the scroll offset for this item again.
			menuItem.resetFlag = false;
	
			// With no selected restaurant the back and header labels keep whatever they showed
			// before.
			if (app.model.selectedRestaurant == null) {
				restaurantId = 0;
			} else {
				restaurantId = app.model.selectedRestaurant.getIdRestaurant();
				setBackLabelToCategory();
				updateHeaderLabel();
			}
			
			menuItemTextView.setText(menuItem.getName());
			howManySection.setQuantity(menuItem.getQuantity());
			noteEditText.setText(menuItem.getNote());
			// The scroll offset is restored only after the option views have been inserted; the
			// offset is the one that onResume stored on this item.
			addMenuItemOptionSections();
			scrollView.scrollTo(0, menuItem.getScrollPosition());
		}
	}

	protected void setBackLabelToCategory() {
		headerBar.setBackLabel(app.model.selectedCategory.getName());
	}

	protected void updateHeaderLabel() {
		headerBar.setHeaderLabel(app.model.selectedRestaurant.getName());
	}

	protected MenuItem getSelectedMenuItem() {
		return app.model.selectedMenuItem;
	}
	
	private boolean isValidItem(MenuItem selectedMenuItem) {
		return true;
	}
	
	@Override protected void onPause() {
		super.onPause();
		menuItemTextView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
	}
	
	@Override protected void onResume() {
		super.onResume();
		// Storing the current offset on the item lets the next updateBackLabel for the same item
		// scroll back to it; it is skipped once the item has been reset.
		if (!menuItem.resetFlag) {
			menuItem.setScrollPosition(scrollView.getScrollY());
		}
	}

	@Override
	public String getTitle() {
		return getSelectedMenuItem().getName();
	}

	@Override
	public void onQuantityChanged(int quantity) {
		menuItem.setQuantity(quantity);
	}
	
	/**
	 * mainLinearLayout keeps 5 or 8 fixed leading views, then the option views, then 5 fixed
	 * trailing views. Each section with options adds a header, a top padding view, the widget's
	 * rows and a bottom padding view. Example: starting at 5, the header goes to 5 and the top
	 * padding to 6; the widget inserts from 7 and returns insertPosition p; the bottom padding
	 * goes to p, and the next section starts at p + 1.
	 */
	private void addMenuItemOptionSections() {
		updateDescription();
		updateNotePanels();
		// Runs after updateDescription because the start index depends on whether the description
		// header is visible; it removes the previous item's option views before the new ones are
		// built.
		removeStaleViews();
		int startIndex = getOptionStartIndex();
		int nextIndex = startIndex;
		ArrayList<MenuItemOptionSection> recursiveMenuItemOptionSections = menuItem.getRecursiveMenuItemOptionSections();
		if (recursiveMenuItemOptionSections != null) {
			for (MenuItemOptionSection section : recursiveMenuItemOptionSections) {
				if (section.getMenuItemOptions() != null && section.getMenuItemOptions().size() != 0) {
					// The header's child count is the option count plus these views: 2 for the two
					// padding views, plus size - 1 more for multiple choice. Example: 3
					// single-choice options give 3 + 2 = 5, and 3 multiple-choice options give 3 +
					// 4 = 7.
					int numberOfAppendedViews = 2;
					if (section.isMultipleChoice()) {
						numberOfAppendedViews += section.getMenuItemOptions().size() - 1;
					}
					SmartPanelHeader header = createOptionHeader(section, nextIndex, numberOfAppendedViews);
					section.smartPanelHeader = header;
					// skip the header and the top padding that follows it
					nextIndex += 2;
					addTopPadding(nextIndex - 1);
					Logger.logDebugWithTag("MenuItemFragment", "addMenuItemOptionSections", "adding top padding at index: " + (nextIndex - 1));
					if (section.isChoice()) {
						SingleChoiceWidget singleChoiceWidget = new SingleChoiceWidget(mainLinearLayout, nextIndex, section);
						nextIndex = singleChoiceWidget.insertPosition;
					} else if (section.isMultipleChoice()) {
						MultipleChoiceWidget multipleChoiceWidget = new MultipleChoiceWidget(mainLinearLayout, nextIndex, section);
						nextIndex = multipleChoiceWidget.insertPosition;
					}
					nextIndex++;
					addBottomPadding(nextIndex - 1);
					Logger.logDebugWithTag("MenuItemFragment", "addMenuItemOptionSections", "adding bottom padding at index: " + (nextIndex - 1));
					// For a hidden section the header is hidden and collapsed, and nextIndex moves
					// back by its child count.
					if (!section.isVisible()) {
						header.setVisibility(View.GONE);
						header.collapseImmediately();
						nextIndex -= header.getNumberOfChildren();
					}
				} else {
					// A section with a null or empty options list adds no views; a warning is
					// logged to the backend.
					app.backend.logError("MenuItemFragment", "addMenuItemOptionSections", "WARNING", "There are no menu item options for menuItem option section: " + section.getIdMenuItemOptionSection());
				}
			}
		}
	}
	
	private void updateDescription() {
		String description = menuItem.getDescription();
		
		if (description == null || description.trim().length() == 0) {
			hideDescriptionPanel();
		} else {
			descriptionTextView.setText(description);
			showDescriptionPanel();
		}
	}

	/**
	 * Acts only when the header is GONE: it gives the quantity header its top margin back, expands
	 * the description, and makes its child views visible again.
	 */
	private void showDescriptionPanel() {
		if (descriptionHeader.getVisibility() == View.GONE) {
			descriptionHeader.setVisibility(View.VISIBLE);
			howManyHeader.setLayoutParams(getTopMarginLayoutParams());
			if (!descriptionHeader.isExpanded()) {
				descriptionHeader.expandImmediately();
			}
			for (View descriptionChildView : descriptionHeader.getChildViews()) {
				descriptionChildView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reverses showDescriptionPanel: the quantity header loses its top margin so it sits first,
	 * and the description collapses.
	 */
	private void hideDescriptionPanel() {
		if (descriptionHeader.getVisibility() == View.VISIBLE) {
			descriptionHeader.setVisibility(View.GONE);
			howManyHeader.setLayoutParams(getNoMarginLayoutParams());
			if (descriptionHeader.isExpanded()) {
				descriptionHeader.collapseImmediately();
			}
		}
	}
	
	private void updateNotePanels() {
		// Expanded on every bind, so a panel the user collapsed for an earlier item does not stay
		// collapsed.
		if (!howManyHeader.isExpanded()) {
			howManyHeader.expandImmediately();
		}
		if (!noteHeader.isExpanded()) {
			noteHeader.expandImmediately();
		}
	}
	
	private SmartPanelHeader createOptionHeader(MenuItemOptionSection section, int nextIndex, int numberOfAppendedViews) {
		SmartPanelHeader header = createHeader(section.getName());
		header.setNumberOfChildren(section.getMenuItemOptions().size() + numberOfAppendedViews);
		mainLinearLayout.addView(header, nextIndex);
		// The ++ in the log changes only this local copy; the caller moves its own index forward
		// by 2.
		Logger.logDebugWithTag("MenuItemFragment", "addSmartPanelHeaderToMainLinearLayout", "adding " + section.getName() + " at index: " + nextIndex++);
		return header;
	}
	
	private void addTopPadding(int index) {
		View paddingView = createPaddingView(topPaddingDrawable);
		mainLinearLayout.addView(paddingView, index);
	}
	
	private void addBottomPadding(int index) {
		View paddingView = createPaddingView(bottomPaddingDrawable);
		mainLinearLayout.addView(paddingView, index);
	}
	
	private View createPaddingView(Drawable backgroundDrawable) {
		View view = new View(app);
		view.setLayoutParams(getDividerLayoutParams());
		view.setBackgroundDrawable(backgroundDrawable);
		return view;
	}
	
	/**
	 * One cached LayoutParams object, full width and panelPadding tall, is shared by every padding
	 * view.
	 */
	private LayoutParams getDividerLayoutParams() {
		if (dividerLayoutParams == null) {
			dividerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, panelPadding);
		}
		return dividerLayoutParams;
	}

	private SmartPanelHeader createHeader(String text) {
		SmartPanelHeader smartPanelHeader = new SmartPanelHeader(app);
		smartPanelHeader.setHeading(text);
		smartPanelHeader.setLayoutParams(getHeaderLayoutParams());
		return smartPanelHeader;
	}
	
	/**
	 * A cached full-width, wrap-content object with a panelMargins top margin, kept separate from
	 * the one returned by getTopMarginLayoutParams.
	 */
	private LayoutParams getHeaderLayoutParams() {
		if (headerLayoutParams == null) {
			headerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			headerLayoutParams.setMargins(0, panelMargins, 0, 0);
		}
		return headerLayoutParams;
	}

	private LayoutParams getNoMarginLayoutParams() {
		if (noMarginLayoutParams == null) {
			noMarginLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			noMarginLayoutParams.setMargins(0, 0, 0, 0);
		}
		return noMarginLayoutParams;
	}

	protected LayoutParams getTopMarginLayoutParams() {
		if (descriptionHeaderLayoutParams == null) {
			descriptionHeaderLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			descriptionHeaderLayoutParams.setMargins(0, panelMargins, 0, 0);
		}
		return descriptionHeaderLayoutParams;
	}

	/**
	 * Always removes at the start index, because each removal shifts the later children down; the
	 * loop runs (end - start) times. Example: 20 children, start 8 and 5 trailing give 7 removals,
	 * leaving 13 children.
	 */
	private void removeStaleViews() {
		int actualOptionStartIndex = getOptionStartIndex();
		int trailingNumberOfViews = getTrailingCount();
		int actualOptionEndIndex = mainLinearLayout.getChildCount() - trailingNumberOfViews;
		for (int i = actualOptionStartIndex; i < actualOptionEndIndex; i++) {
			mainLinearLayout.removeViewAt(actualOptionStartIndex);
		}
	}
	
	// Index in mainLinearLayout where the option sections begin
	private int getOptionStartIndex() {
		// The 3-view difference counts leading views that apply only while the description header
		// is visible.
		return descriptionHeader.getVisibility() == View.VISIBLE ? 8 : 5;
	}

	/**
	 * The fixed views after the option sections; removeStaleViews never removes them.
	 */
	private int getTrailingCount() {
	    return 5;
    }

}
