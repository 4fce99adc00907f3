/*
 * Shows one delivery order with two driver lists, available drivers and drivers with their current
 * orders, and lets the user assign the order to a driver. Both lists come from one DeliveryInfo
 * looked up in app.model.deliveryInfo. If it is missing when the screen shows, the loading dialog
 * stays up until refreshDrivers runs. The adapters read the availableDrivers and detailedDrivers
 * fields, which refreshDrivers replaces with the info's lists before notifying. Dispatching from
 * either list sends the same request, updates the order group locally and returns to the previous
 * screen.
 */
package za.co.zalrenor.fragment;

import android.view.View;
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

public class DispatchFragment2 extends AbstractGatedFragment {

	private AvailableDriversAdapter availableDriversAdapter = null;
	private DetailedDriversAdapter detailedDriversAdapter = null;
	/**
	 * Both lists start empty, so the adapters draw nothing before info arrives. They are later
	 * replaced by reference.
	 */
	private ArrayList<Driver> availableDrivers = new ArrayList<Driver>();
	private ArrayList<Driver> detailedDrivers = new ArrayList<Driver>();
	private ListView availableDriversListView = null;
	private ListView detailedDriversListView = null;
	private DeliveryInfo deliveryInfo = null;
	private DeliveryOrder deliveryOrder = null;
	private TextView subHeaderText = null;

	public DispatchFragment2() {
		super();
		parentClass = LowViewFragment.class;
		layoutResId = R.layout.fragment_dispatch_to;
	}

	@Override
	protected void attachView() {
		super.attachView();
		subHeaderText = (TextView) fragmentView.findViewById(R.id.subHeaderText);
		availableDriversListView = (ListView) fragmentView.findViewById(R.id.availableDriversListView);
		availableDriversListView.setDivider(null);
		availableDriversListView.setDividerHeight(0);
		availableDriversAdapter = new AvailableDriversAdapter();
		availableDriversListView.setAdapter(availableDriversAdapter);
		detailedDriversListView = (ListView) fragmentView.findViewById(R.id.detailedDriversListView);
		detailedDriversListView.setDivider(null);
		detailedDriversListView.setDividerHeight(0);
		detailedDriversAdapter = new DetailedDriversAdapter();
		detailedDriversListView.setAdapter(detailedDriversAdapter);
	}

	@Override
	protected void updateBackLabel() {
		super.updateBackLabel();
		// The selected order must be set before this screen shows, because the header lines below
		// use it even while driver info is still loading.
		deliveryOrder = app.model.selectedDeliveryOrder;
		deliveryInfo = getDeliveryInfo();
		if (deliveryInfo == null) {
			app.loadingDialog.show();
		} else {
			refreshDrivers();
		}
		headerBar.setHeaderLabel(deliveryOrder.getSummaryLineOne());
		subHeaderText.setText(deliveryOrder.address.getSummary());
	}

	/**
	 * Hides the loading dialog even when the info is still missing. In that case the lists stay as
	 * they were.
	 */
	public void refreshDrivers() {
		app.loadingDialog.hide();
		this.deliveryInfo = getDeliveryInfo();
		if (this.deliveryInfo != null) {
			availableDrivers = deliveryInfo.availableDrivers;
			availableDriversAdapter.notifyDataSetChanged();
			detailedDrivers = deliveryInfo.detailedDrivers;
			detailedDriversAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Looks up entry 2622 on each call, so a later refresh sees info added after the screen
	 * showed.
	 */
	private DeliveryInfo getDeliveryInfo() {
		return app.model.deliveryInfo.get(2622);
	}

	/**
	 * Sends a one-element list of order group ids with status 8, then writes the driver and that
	 * same status to the local order group right away rather than in the result handler. After
	 * that it calls update on the info and goes back.
	 */
	private void dispatchDriver(Driver driver) {
		int idDriver = driver.getIdDriver();
		int idOrderGroup = deliveryOrder.orderGroup.getIdOrderGroup();
		ArrayList<Integer> idOrderGroups = new ArrayList<Integer>();
		idOrderGroups.add(idOrderGroup);
		app.backend.updateDriverStatuses(idDriver, idOrderGroups, 8, app.dataLoader.getDispatcherResultHandler());
		deliveryOrder.orderGroup.setIdDriver(driver.getIdDriver());
		deliveryOrder.orderGroup.setIdRunnerStatus(8);
		deliveryInfo.update();
		app.goBack();
	}

	class AvailableDriversAdapter extends BaseAdapter {

		/**
		 * This field shadows the fragment's app field inside the adapter and holds the App
		 * singleton.
		 */
		protected App app = App.getInstance();

		public boolean isEnabled(int position) {
			return false;
		}

		public int getCount() {
			return availableDrivers.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// The driver is captured on each bind, so a recycled row dispatches the driver it now
			// shows.
			final Driver driver = availableDrivers.get(position);
			if (convertView == null) {
				view = app.layoutInflater.inflate(R.layout.view_available_driver_card, null);
			} else {
				view = convertView;
			}
			TextView summaryTextView = (TextView) view.findViewById(R.id.summaryTextView);
			summaryTextView.setText(driver.getSummary());
			int margin = app.getResources().getDimensionPixelSize(R.dimen.restaurant_card_padding);
			// The first card gets top padding as well; later cards get only sides and bottom, so
			// the gaps are not doubled.
			if (position == 0) {
				view.setPadding(margin, margin, margin, margin);
			} else {
				view.setPadding(margin, 0, margin, margin);
			}
			Button dispatchButton = (Button) view.findViewById(R.id.dispatchButton);
			dispatchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Taps during a screen transition are ignored.
					if (!app.isTransitionInProgress()) {
						dispatchDriver(driver);
					}
				}
			});
			return view;
		}

	}

	class DetailedDriversAdapter extends BaseAdapter {

		protected App app = App.getInstance();
		private int cardPadding = 0;

		public DetailedDriversAdapter() {
			cardPadding = App.getInstance().getResources()
					.getDimensionPixelSize(R.dimen.plain_card_padding);
		}

		public boolean isEnabled(int position) {
			return false;
		}

		public int getCount() {
			return detailedDrivers.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			final Driver driver = detailedDrivers.get(position);
			if (convertView == null) {
				view = app.layoutInflater.inflate(R.layout.view_detailed_driver_card, null);
			} else {
				view = convertView;
			}
			TextView summaryTextView = (TextView) view.findViewById(R.id.driverTextView);
			summaryTextView.setText(driver.getSummary());
			LinearLayout orderItems = (LinearLayout) view.findViewById(R.id.orderItems);
			// Recycled rows still hold the previous driver's order rows, so those are cleared
			// before one row per order is added.
			orderItems.removeAllViews();
			for (DeliveryOrder deliveryOrder : driver.orders) {
				View orderView = app.layoutInflater.inflate(
						R.layout.view_dispatched_order_item, null);
				TextView textView = (TextView) orderView.findViewById(R.id.summaryTextView);
				textView.setText(deliveryOrder.getSummary());
				CheckBox checkBox = (CheckBox) orderView.findViewById(R.id.checkBox);
				// INVISIBLE rather than GONE keeps the checkbox's layout space.
				checkBox.setVisibility(View.INVISIBLE);
				orderItems.addView(orderView);
			}
			int margin = app.getResources().getDimensionPixelSize(R.dimen.restaurant_card_padding);
			if (position == 0) {
				view.setPadding(margin, margin, margin, margin);
			} else {
				view.setPadding(margin, 0, margin, margin);
			}
			// The card layout carries several buttons. Only dispatch is shown on this screen, and
			// this is set again on every bind because rows are recycled.
			Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
			cancelButton.setVisibility(View.GONE);
			Button abandonButton = (Button) view.findViewById(R.id.abandonButton);
			abandonButton.setVisibility(View.GONE);
			Button doneButton = (Button) view.findViewById(R.id.doneButton);
			doneButton.setVisibility(View.GONE);
			Button dispatchButton = (Button) view.findViewById(R.id.dispatchButton);
			dispatchButton.setVisibility(View.VISIBLE);
			dispatchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!app.isTransitionInProgress()) {
						dispatchDriver(driver);
					}
				}
			});
			return view;
		}
	}

}
