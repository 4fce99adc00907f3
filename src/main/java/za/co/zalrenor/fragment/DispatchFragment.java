/*
 * Shows a dispatcher two lists built from the DeliveryInfo held in the shared model under key
 * 2622: pending orders, and drivers with the orders assigned to them. updateBackLabel keeps a
 * loading dialog up until that info exists. reloadOrders then points this fragment's list fields
 * at the info's lists and notifies both adapters, which read those fields on every getCount and
 * getView. A pending order opens DispatchFragment2. On a driver card the user ticks orders and
 * sends a status change for the ticked ones through updateDriverOrders. In call-centre mode the
 * dispatch, tick and driver action controls are hidden.
 */
package za.co.zalrenor.fragment;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.main.App;
import za.co.zalrenor.model.DeliveryInfo;
import za.co.zalrenor.model.DeliveryOrder;
import za.co.zalrenor.model.Driver;
import za.co.zalrenor.widget.CheckBox;
import za.co.zalrenor.widget.TextSelectionListener;

public class DispatchFragment extends AbstractGatedFragment {

	// instance attributes
	private PendingOrderAdapter pendingOrderAdapter = null;
	private DriverAdapter driverAdapter = null;
	/**
	 * reloadOrders replaces this with the DeliveryInfo's own list rather than a copy. It starts
	 * empty, so both lists show no rows before data arrives.
	 */
	private ArrayList<DeliveryOrder> pendingOrders = new ArrayList<DeliveryOrder>();
	private ArrayList<Driver> drivers = new ArrayList<Driver>();
	private ListView pendingOrdersList = null;
	private ListView driversList = null;
	/**
	 * updateDriverOrders calls update() on this. That only works because driver rows can exist
	 * only after reloadOrders has set it to a non-null value.
	 */
	private DeliveryInfo deliveryInfo = null;

	public DispatchFragment() {
		this.parentClass = LowViewFragment.class;
		this.layoutResId = R.layout.fragment_orders;
	}

	@Override
	protected void attachView() {
		super.attachView();

		// bind orders list
		pendingOrdersList = (ListView) this.fragmentView.findViewById(R.id.pendingOrdersListView);
		// Dividers are removed because the gap between cards comes from the per-row padding set in
		// each adapter's getView.
		pendingOrdersList.setDivider(null);
		pendingOrdersList.setDividerHeight(0);
		pendingOrderAdapter = new PendingOrderAdapter();
		pendingOrdersList.setAdapter(pendingOrderAdapter);

		// bind drivers list
		driversList = (ListView) this.fragmentView.findViewById(R.id.detailedDriversListView);
		driversList.setDivider(null);
		driversList.setDividerHeight(0);
		driverAdapter = new DriverAdapter();
		driversList.setAdapter(driverAdapter);
	}

	@Override
	protected void updateBackLabel() {
		super.updateBackLabel();
		// If the info is not in the model yet, the loading dialog stays up until reloadOrders is
		// called.
		deliveryInfo = getDeliveryInfo();
		if (deliveryInfo == null) {
			this.app.loadingDialog.show();
		} else {
			reloadOrders();
		}
	}

	public void reloadOrders() {
		// The dialog is hidden on every call, even when the info is still missing; in that case
		// the lists keep their previous contents.
		this.app.loadingDialog.hide();
		deliveryInfo = getDeliveryInfo();
		if (deliveryInfo != null) {
			// Both adapters read this field directly, so reassigning it and then notifying is
			// enough to redraw the list.
			pendingOrders = deliveryInfo.pendingOrders;
			pendingOrderAdapter.notifyDataSetChanged();
			drivers = deliveryInfo.detailedDrivers;
			driverAdapter.notifyDataSetChanged();
		}
	}

	private DeliveryInfo getDeliveryInfo() {
		// delivery info is looked up under a fixed key
		return this.app.model.deliveryInfo.get(2622);
	}

	// pending orders adapter

	class PendingOrderAdapter extends BaseAdapter {

		// attributes
		protected App app = App.getInstance();
		/**
		 * Read once, when the adapter is created.
		 */
		private int cardPadding = App.getInstance().getResources().getDimensionPixelSize(R.dimen.plain_card_padding);

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The order is captured as final so the click listener below acts on this row's order
			// even after the row view is reused.
			final DeliveryOrder order = pendingOrders.get(position);
			if (convertView == null) {
				// Only a fresh inflate happens here; a reused view keeps its old text and listener
				// until they are overwritten below.
				convertView = this.app.layoutInflater.inflate(R.layout.view_pending_order_card, null);
			}

			TextView summaryTextView = (TextView) convertView.findViewById(R.id.summaryTextView);
			summaryTextView.setText(order.getSummary());

			int margin = this.app.getResources().getDimensionPixelSize(R.dimen.restaurant_card_padding);
			// Only the first card gets top padding; later cards get 0 top, so each gap is the
			// previous card's bottom padding. For example, with a margin of 16 px: card 0 has 16
			// above it, and card 1 sits 16 below card 0 rather than 32.
			if (position == 0) {
				convertView.setPadding(margin, margin, margin, margin);
			} else {
				convertView.setPadding(margin, 0, margin, margin);
			}

			// configure dispatchButton
			Button dispatchToButton = (Button) convertView.findViewById(R.id.dispatchToButton);
			if (this.app.isCallCentreMode()) {
				dispatchToButton.setVisibility(View.GONE);
			} else {
				// The dispatch button is shown only for orders whose group is accepted. The
				// visibility is set on every call because a reused row may have shown a different
				// order.
				if (order.orderGroup.isAccepted()) {
					dispatchToButton.setVisibility(View.VISIBLE);
				} else {
					dispatchToButton.setVisibility(View.GONE);
				}
				dispatchToButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Taps are ignored while a fragment transition is running, so a second
						// screen change cannot start mid-animation.
						if (!app.isTransitionInProgress()) {
							// The chosen order is handed over through the shared model before
							// navigating.
							app.model.selectedDeliveryOrder = order;
							app.showFragment(DispatchFragment2.class);
						}
					}
				});
			}
			return convertView;
		}

		@Override
		public int getCount() {
			return pendingOrders.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are not selectable as list items; only the buttons and text inside them react
			// to taps.
			return false;
		}

	}

	// drivers adapter

	class DriverAdapter extends BaseAdapter {

		// attributes
		protected App app = App.getInstance();
		private int cardPadding = App.getInstance().getResources().getDimensionPixelSize(R.dimen.plain_card_padding);

		@Override
		public int getCount() {
			return drivers.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The driver is captured as final so the action listeners below send updates for this
			// row's driver.
			final Driver driver = drivers.get(position);
			if (convertView == null) {
				convertView = this.app.layoutInflater.inflate(R.layout.view_detailed_driver_card, null);
			}

			// set up driver summary text view
			final TextView driverTextView = (TextView) convertView.findViewById(R.id.driverTextView);
			setDriverSummary(driverTextView, driver);
			if (this.app.isCallCentreMode()) {
				driverTextView.setText(driver.getSummary());
			} else {
				driverTextView.setText(driver.getSummaryWithTotal());
			}

			// add the driver's orders to the detailed driver view
			LinearLayout orderItems = (LinearLayout) convertView.findViewById(R.id.orderItems);
			// A reused row still holds the previous driver's order views, so they are cleared
			// before the order views are rebuilt.
			orderItems.removeAllViews();
			for (final DeliveryOrder deliveryOrder: driver.orders) {
				// create new order view
				View card = this.app.layoutInflater.inflate(R.layout.view_dispatched_order_item, null);
				final TextView summaryTextView = (TextView) card.findViewById(R.id.summaryTextView);
				summaryTextView.setText(deliveryOrder.getSummary());

				final za.co.zalrenor.widget.CheckBox checkBox = (za.co.zalrenor.widget.CheckBox) card.findViewById(R.id.checkBox);
				if (this.app.isCallCentreMode()) {
					// The checkbox is made INVISIBLE rather than GONE, so it still takes up space
					// in each order row.
					checkBox.setVisibility(View.INVISIBLE);
				} else {
					checkBox.setPermanentlySuppressAnimation(true);
					// The tick is restored from the order's selected flag, so selections survive
					// rows being rebuilt or reused.
					checkBox.setChecked(deliveryOrder.selected);
					// Tapping the summary text toggles the checkbox as well, unless a transition
					// is running.
					summaryTextView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!app.isTransitionInProgress()) {
								checkBox.toggle();
							}
						}
					});
					checkBox.setOnChangeListener(new TextSelectionListener() {
						@Override
						public void onValueChanged(String selectedText) {
							// The selected flag on the order is what updateDriverOrders later
							// reads through driver.getSelectedOrders(). The driver summary is
							// refreshed after each toggle.
							deliveryOrder.selected = checkBox.isChecked();
							setDriverSummary(driverTextView, driver);
						}
					});
				}
				orderItems.addView(card);
			}

			// set card padding and prepare cancel, abandon and done buttons on drivers
			int restaurantCardPadding = this.app.getResources().getDimensionPixelSize(R.dimen.restaurant_card_padding);
			// Same padding scheme as the pending order cards: top padding only on the first card.
			if (position == 0) {
				convertView.setPadding(restaurantCardPadding, restaurantCardPadding, restaurantCardPadding, restaurantCardPadding);
			} else {
				convertView.setPadding(restaurantCardPadding, 0, restaurantCardPadding, restaurantCardPadding);
			}

			Button cancelButton = (Button) convertView.findViewById(R.id.cancelButton);
			Button abandonButton = (Button) convertView.findViewById(R.id.abandonButton);
			Button doneButton = (Button) convertView.findViewById(R.id.doneButton);

			// All three action buttons are hidden in call-centre mode, so updateDriverOrders can
			// only be reached outside it.
			if (this.app.isCallCentreMode()) {
				cancelButton.setVisibility(View.GONE);
				abandonButton.setVisibility(View.GONE);
				doneButton.setVisibility(View.GONE);
			} else {
				cancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!app.isTransitionInProgress()) {
							// Each button sends its own status code for the driver's ticked
							// orders: 0 here, 4 for abandon and 10 for done.
							updateDriverOrders(driver, 0);
						}
					}
				});

				abandonButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!app.isTransitionInProgress()) {
							updateDriverOrders(driver, 4);
						}
					}
				});

				doneButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!app.isTransitionInProgress()) {
							updateDriverOrders(driver, 10);
						}
					}
				});
			}

			return convertView;
		}

	}

	/**
	 * Uses the same mode choice as the driver card: the plain summary in call-centre mode,
	 * otherwise the summary with total.
	 */
	private void setDriverSummary(TextView driverTextView, Driver driver) {
		if (this.app.isCallCentreMode()) {
			driverTextView.setText(driver.getSummary());
		} else {
			driverTextView.setText(driver.getSummaryWithTotal());
		}
	}

	private void updateDriverOrders(Driver driver, int status) {
		// get the driver's selected orders
		ArrayList<Integer> orderIds = driver.getSelectedOrders();
		// With no ticked orders, nothing is sent and no local state changes; the user only sees an
		// alert.
		if (orderIds.size() == 0) {
			this.app.alertPresenter.showAlert("Incomplete", "Please select at least one order before proceeding");
		} else {
			// The request is sent, and the local orders are updated straight away below without
			// waiting for the result handler.
			this.app.backend.updateDriverStatuses(driver.getIdDriver(), orderIds, status, this.app.dataLoader.getDispatcherResultHandler());

			// update the local order groups of the selected orders
			for (DeliveryOrder deliveryOrder: driver.orders) {
				// Only ticked orders change locally, matching the ids just sent.
				if (deliveryOrder.selected) {
					if (status == 0) {
						// For status 0 the tick is cleared, so the order drops out of the driver's
						// selection. For other statuses the order stays ticked.
						deliveryOrder.selected = false;
					} else if (status == 8) {
						deliveryOrder.orderGroup.setIdDriver(driver.getIdDriver());
					}
					// Every ticked order gets the new runner status on its order group, whatever
					// the code.
					deliveryOrder.orderGroup.setIdRunnerStatus(status);
				}
			}

			// update any listeners
			deliveryInfo.update();
		}
	}

}
