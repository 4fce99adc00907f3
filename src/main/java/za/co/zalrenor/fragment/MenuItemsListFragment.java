/*
 * Lists the menu items of the selected category as cards in a ListView. The list sits inside the
 * order summary in call-centre mode and inside the menu items container otherwise. showCategory
 * copies the category's items into menuItems, which the inner adapter reads. The adapter shares
 * selectedView, favouritesChanged and category with the fragment: a tap on an in-stock card
 * highlights it, sets app.model.selectedMenuItem and opens MenuItemFragment, and onResume undoes
 * the highlight and saves the scroll state. The star toggles a favourite both in the local
 * favourites category and on the backend.
 */
package za.co.zalrenor.fragment;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.main.AlertDialogPresenter;
import za.co.zalrenor.main.App;
import za.co.zalrenor.model.Category;
import za.co.zalrenor.model.MenuItem;

public class MenuItemsListFragment extends AbstractGatedFragment {
	
	private MenuItemListAdapter adapter = null;
	private ListView listView = null;
	private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
	private int restaurantId = 0;
	public Category category = null;
	/**
	 * Set when a favourite is toggled while the selected category has id 0; onResume then clears
	 * category, so the next showCategory reloads the list.
	 */
	private boolean favouritesChanged = false;
	
	/**
	 * The card highlighted on tap; onResume gives it back its normal background and padding, then
	 * clears it.
	 */
	private View selectedView = null;
	private int cardPadding = 0;
	private int plainCardPadding = 0;
	
	/**
	 * Stores the user's "do not show again" choice from the favourite note dialog.
	 */
	private AlertDialogPresenter.ResultListener favouriteToggleCallback = new AlertDialogPresenter.ResultListener() {
		@Override
		public void onResult(int action, boolean doNotShowAgain) {
			app.setDoNotShowFavouriteMenuItemsMessage(doNotShowAgain);
		}
	};
	
	public MenuItemsListFragment() {
		viewId = R.id.menuItemsListView;
		bringToFrontOnShow = false;
		hideOnExit = false;
		preloadClasses.add(MenuItemFragment.class);
		preloadClasses.add(MenuCategoriesFragment.class);
		preloadClasses.add(CartFragment.class);
	}
	
	@Override
	protected ViewGroup getParentContainer() {
		// Call-centre mode places the list in the order summary's view instead of the menu items
		// container's view.
		return (ViewGroup) (app.isCallCentreMode() ? app.getFragment(OrderSummaryFragment.class) : app.getFragment(MenuItemsContainerFragment.class)).fragmentView;
	}
	
	@Override
	protected void attachView() {
		super.attachView();
		
		cardPadding = app.getResources().getDimensionPixelSize(R.dimen.card_padding);
		plainCardPadding = app.getResources().getDimensionPixelSize(R.dimen.plain_card_padding);
		
		listView = (ListView) fragmentView.findViewById(R.id.menuItemsListView);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		adapter = new MenuItemListAdapter();
		listView.setAdapter(adapter);
		
	}
	
	@Override
	protected void updateBackLabel() {
		super.updateBackLabel();

		// When returning from an item detail the list is left as it was, without calling
		// showCategory.
		if (app.previousFragment instanceof MenuItemFragment) {
			return;
		}
		
		showCategory(app.model.selectedCategory);
		favouritesChanged = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list's scroll state is kept on the category so that showCategory can restore it
		// later.
		if (category != null) {
			category.setScrollState(listView.onSaveInstanceState());
		}
		if (selectedView != null) {
			selectedView.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.background_white_with_red_border));
			selectedView.setPadding(plainCardPadding, plainCardPadding, plainCardPadding, plainCardPadding);
			selectedView = null;
		}
		if (favouritesChanged) {
			category = null;
		}
	}
	
	/**
	 * A null category empties the list. The same category for the same restaurant leaves
	 * everything as it is. Otherwise the items are copied, the list is refreshed, and it either
	 * restores the saved scroll state or goes to the top.
	 */
	public void showCategory(Category newCategory) {
		if (newCategory == null) {
			menuItems.clear();
			adapter.notifyDataSetChanged();
		} else if (isCategoryChanged(newCategory)) {
			category = newCategory;
			menuItems.clear();
			if (newCategory.getMenuItems() != null) {
				for (MenuItem item : newCategory.getMenuItems()) {
					menuItems.add(item);
				}
			}
			restaurantId = (app.model.selectedRestaurant == null ? 0 : app.model.selectedRestaurant.getIdRestaurant());
			adapter.notifyDataSetChanged();
			Parcelable scrollState = newCategory.getScrollState();
			if (scrollState != null) {
				listView.onRestoreInstanceState(scrollState);
			} else {
				listView.setSelectionAfterHeaderView();
			}
		}
	}
	
	/**
	 * True when nothing is loaded yet, the category id differs, or the selected restaurant differs
	 * from the one loaded. The restaurant check needs app.model.selectedRestaurant to be non-null
	 * whenever a category is already loaded.
	 */
	private boolean isCategoryChanged(Category newCategory) {
		return category == null ||
				category.getIdCategory() != newCategory.getIdCategory() ||
				restaurantId != app.model.selectedRestaurant.getIdRestaurant();
	}
	
	class MenuItemListAdapter extends BaseAdapter {
		
		protected App app = App.getInstance();
		private int itemPadding = App.getInstance().getResources().getDimensionPixelSize(R.dimen.plain_card_padding);
		
		@Override
		public int getCount() {
			return menuItems.size();
		}
		
		@Override
		public Object getItem(int position) {
			// The list's own item lookup is not used; getView reads menuItems by position
			// directly.
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final MenuItem item = menuItems.get(position);
			
			// Views are reused, so every field below is set again on each call so that no state
			// from an earlier row is left behind.
			if (convertView == null) {
				convertView = app.layoutInflater.inflate(R.layout.view_menu_item_card, null);
			}
			
			((TextView) convertView.findViewById(R.id.nameTextView)).setText(item.getName());
			((TextView) convertView.findViewById(R.id.priceTextView)).setText(item.getFormattedPrice());
			TextView description = ((TextView) convertView.findViewById(R.id.descriptionTextView));
			String itemDescription = item.getDescription();
			
			final ImageView favourite = ((ImageView) convertView.findViewById(R.id.favouriteImageView));
			final View linearLayout = convertView.findViewById(R.id.linearLayout);
			
			// The star is hidden when there is no current user or in kiosk mode.
			if (app.model.getCurrentUser() == null || app.isKioskMode()) {
				favourite.setVisibility(View.GONE);
			} else {
				favourite.setVisibility(View.VISIBLE);
				favourite.setImageResource(item.isFavourite() ? R.drawable.asset_star_red : R.drawable.asset_star_red_empty);
				favourite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (app.isLoggedIn()) {
							// With category id 0, the star acts on the matching item from the
							// restaurant's menu; that item is found once and cached on this item,
							// and favouritesChanged makes the list reload later.
							if (app.model.selectedCategory.getIdCategory() == 0) {
								if (item.getMatchingMenuItem() == null) {
									item.setMatchingMenuItem(app.findMenuItem(item, app.model.selectedRestaurant.getMenu()));
								}
								toggleFavourite(item.getMatchingMenuItem(), favourite);
								favouritesChanged = true;
							} else {
								toggleFavourite(item, favourite);
							}
						} else {
							app.alertPresenter.showLoginPrompt();
						}
					}
				});
			}
			
			// The description is hidden when it is null or empty, and always in call-centre mode.
			if (itemDescription == null || itemDescription.length() == 0 || app.isCallCentreMode()) {
				description.setVisibility(View.GONE);
			} else {
				description.setText(item.getDescription());
				description.setVisibility(View.VISIBLE);
			}
			
			if (item.isInStock()) {
				linearLayout.setBackgroundResource(R.drawable.background_white_with_red_border);
			} else {
				linearLayout.setBackgroundResource(R.drawable.background_grey_with_grey_border);
			}
			int restaurantPadding = app.getResources().getDimensionPixelSize(R.dimen.restaurant_card_padding);
			// Only the first card gets top padding, so the gap between two cards is one
			// restaurantPadding, not two.
			if (position == 0) {
				convertView.setPadding(restaurantPadding, restaurantPadding, restaurantPadding, restaurantPadding);
			} else {
				convertView.setPadding(restaurantPadding, 0, restaurantPadding, restaurantPadding);
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The tap is ignored in do-not-disturb mode or when the item is out of stock.
					if (!app.isDoNotDisturb() && item.isInStock()) {
						app.model.selectedMenuItem = item;
						selectedView = linearLayout;
						linearLayout.setBackgroundResource(R.drawable.asset_red_inner_glow);
						linearLayout.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
						app.showFragment(MenuItemFragment.class);
					}
				}
			});
			
			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row reports itself disabled, so the ListView's own selection is not used;
			// clicks come only through the listeners set on each card.
			return false;
		}
		
		/**
		 * The flag is flipped and the star updated first; the favourites category and backend are
		 * changed only if the menu has a favourites category, and the note is shown unless the
		 * user has hidden it.
		 */
		private void toggleFavourite(MenuItem item, final ImageView favouriteImageView) {
			item.toggleFavourite();
			favouriteImageView.setImageResource(item.isFavourite() ? R.drawable.asset_star_red : R.drawable.asset_star_red_empty);
			Category favouritesCategory = app.model.selectedRestaurant.getMenu().getFavouritesCategory();
			if (favouritesCategory != null) {
				if (item.isFavourite()) {
					favouritesCategory.addMenuItem(item);
					app.backend.addFavouriteMenuItem(item);
				} else {
					favouritesCategory.removeMenuItem(item);
					app.backend.removeFavouriteMenuItem(item);
				}
			}
			if (!app.isFavouriteMenuItemsMessageHidden()) {
				app.alertPresenter.showAlert("Note", buildFavouriteMessage(item), favouriteToggleCallback);
			}
		}
		
		private String buildFavouriteMessage(MenuItem item) {
			StringBuilder message = new StringBuilder();
			message.append(item.getName());
			if (item.isFavourite()) {
				message.append(" is now one of your favourite menu items.");
			} else {
				message.append(" is no longer one of your favourite menu items.");
			}
			return message.toString();
		}
		
	}
}
