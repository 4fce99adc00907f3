/*
 * Lists the cart items as cards inside a host screen: OrderSummaryFragment in call-centre mode,
 * CartFragment otherwise. The adapter reads app.model.cart directly on every bind, so code that
 * changes the cart must call refreshAdapter to redraw. Tapping a card stores its item as
 * app.model.selectedCartMenuItem and highlights the card before opening CartItemFragment, and
 * onResume restores the normal look. In call-centre mode each card also shows its note and a
 * remove button that edits the cart in place.
 */
package za.co.zalrenor.fragment;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.util.Iterator;

import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.model.MenuItem;

public class CartListFragment extends FooterFragment {

	private ListView listView = null;
	private CartAdapter adapter = null;
	private View selectedItemView = null;
	private int cardPadding = 0;
	private Parcelable listState = null;

	public CartListFragment() {
		super();
		viewId = R.id.cartListView;
		bringToFrontOnShow = false;
		hideOnExit = false;
		preloadClasses.add(ProfileFragment.class);
		preloadClasses.add(CheckoutFragment.class);
	}

	/**
	 * The host's root view becomes the container for this list.
	 */
	@Override
	protected ViewGroup getParentContainer() {
		BaseFragment hostFragment = null;
		if (app.isCallCentreMode()) {
			hostFragment = app.getFragment(OrderSummaryFragment.class);
		} else {
			hostFragment = app.getFragment(CartFragment.class);
		}
		return (ViewGroup) hostFragment.fragmentView;
	}

	@Override
	protected void attachView() {
		super.attachView();
		cardPadding = app.getResources().getDimensionPixelSize(R.dimen.card_padding);
		listView = (ListView) fragmentView.findViewById(R.id.cartListView);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		adapter = new CartAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	protected void updateBackLabel() {
		super.updateBackLabel();
		// Restores the scroll state saved in onPause, so returning to the cart keeps the list
		// where it was.
		if (listState != null) {
			listView.onRestoreInstanceState(listState);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		listState = listView.onSaveInstanceState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the card highlighted on tap. Padding is set after the background because setting
		// a drawable background can replace the view's padding with the drawable's own.
		if (selectedItemView != null) {
			selectedItemView.setBackgroundDrawable(app.getResources().getDrawable(
					R.drawable.background_white_with_red_border));
			selectedItemView.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
			selectedItemView = null;
		}
	}

	public void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}

	class CartAdapter extends BaseAdapter {

		/**
		 * The list treats rows as disabled; taps are handled instead by the listener that getView
		 * sets on each row view.
		 */
		public boolean isEnabled(int position) {
			return false;
		}

		public int getCount() {
			return app.model.cart.size();
		}

		public Object getItem(int i) {
			return null;
		}

		public long getItemId(int i) {
			return 0L;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			final MenuItem menuItem = app.model.cart.get(position);
			if (convertView == null) {
				view = app.layoutInflater.inflate(R.layout.view_cart_item_card, null);
				// Call-centre extras are made visible only when a row is inflated; the note's
				// visibility is then set again on every bind below.
				if (app.isCallCentreMode()) {
					View removeButton = view.findViewById(R.id.removeButton);
					removeButton.setVisibility(View.VISIBLE);
					TextView noteTextView = (TextView) view.findViewById(R.id.noteTextView);
					noteTextView.setVisibility(View.VISIBLE);
				}
			} else {
				view = convertView;
			}
			TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
			nameTextView.setText(menuItem.getName());
			TextView priceTextView = (TextView) view.findViewById(R.id.priceTextView);
			priceTextView.setText(menuItem.getFormattedSubTotal());
			TextView optionsTextView = (TextView) view.findViewById(R.id.optionsTextView);
			String optionsString = menuItem.getOptionsString();
			TextView quantityTextView = (TextView) view.findViewById(R.id.quantityTextView);
			quantityTextView.setText(String.valueOf(menuItem.getQuantity()));
			if (app.isCallCentreMode()) {
				String note = menuItem.getNote();
				TextView noteTextView = (TextView) view.findViewById(R.id.noteTextView);
				if (note == null || note.length() == 0) {
					noteTextView.setVisibility(View.GONE);
				} else {
					noteTextView.setText(note);
					noteTextView.setVisibility(View.VISIBLE);
				}
				// A new listener on each bind keeps a recycled row tied to its current item.
				// Removal matches by identity, then refreshes the list and the badge.
				view.findViewById(R.id.removeButton).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								for (Iterator<MenuItem> iterator = app.model.cart.iterator(); iterator
										.hasNext();) {
									if (iterator.next() == menuItem) {
										iterator.remove();
										break;
									}
								}
								adapter.notifyDataSetChanged();
								app.getFooterTabBarFragment().updateBadge();
							}
						});
			}
			if (optionsString == null || optionsString.length() == 0) {
				optionsTextView.setVisibility(View.GONE);
			} else {
				optionsTextView.setText(optionsString);
				optionsTextView.setVisibility(View.VISIBLE);
			}
			final View cardLayout = view.findViewById(R.id.linearLayout);
			int margin = app.getResources().getDimensionPixelSize(R.dimen.restaurant_card_padding);
			// The first card also gets top padding, later cards only sides and bottom. With margin
			// m, each gap between cards is therefore m rather than 2m.
			if (position == 0) {
				view.setPadding(margin, margin, margin, margin);
			} else {
				view.setPadding(margin, 0, margin, margin);
			}
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Taps during a transition are ignored. The inner card layout, not the row, is
					// kept so onResume can restore it.
					if (!app.isTransitionInProgress()) {
						app.model.selectedCartMenuItem = menuItem;
						selectedItemView = cardLayout;
						cardLayout.setBackgroundResource(R.drawable.asset_red_inner_glow);
						cardLayout.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
						app.showFragment(CartItemFragment.class);
					}
				}
			});
			return view;
		}
	}

}
