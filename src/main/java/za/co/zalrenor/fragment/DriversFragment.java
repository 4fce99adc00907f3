/*
 * Shows two lists of drivers, one off duty and one on duty, and lets the user move a driver
 * between them. The lists come from the app model's delivery info, read with the fixed key 2622.
 * Until that data is present the fragment shows the loading dialog, and reload() fills both lists
 * once the data exists. Each card's button calls checkIn or checkOut. These tell the backend about
 * the change and then move the driver between the shared lists at once, without waiting for the
 * backend's reply.
 */
package za.co.zalrenor.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.main.App;
import za.co.zalrenor.model.DeliveryInfo;
import za.co.zalrenor.model.Driver;

public class DriversFragment extends AbstractGatedFragment {

    /**
     * Adapters are created in attachView, so they are null until the view is attached; reload
     * checks for this before notifying them.
     */
    private OffDutyAdapter offDutyAdapter = null;
    private OnDutyAdapter onDutyAdapter = null;

    /**
     * These start as empty lists so the adapters show no rows before reload runs. After reload
     * they point at the same list objects as deliveryInfo, so checkIn and checkOut changes made
     * through deliveryInfo show up in the adapters.
     */
    private ArrayList<Driver> offDutyDrivers = new ArrayList<Driver>();
    private ArrayList<Driver> onDutyDrivers = new ArrayList<Driver>();

    private ListView offDutyListView = null;
    private ListView onDutyListView = null;

    private DeliveryInfo deliveryInfo = null;

    public DriversFragment() {
        super();
        parentClass = LowViewFragment.class;
        layoutResId = R.layout.fragment_drivers;
    }

    @Override
    protected void attachView() {
        super.attachView();
        // Dividers are switched off because each card sets its own padding to space the rows.
        offDutyListView = (ListView) fragmentView.findViewById(R.id.offDutyListView);
        offDutyListView.setDivider(null);
        offDutyListView.setDividerHeight(0);
        offDutyAdapter = new OffDutyAdapter();
        offDutyListView.setAdapter(offDutyAdapter);
        onDutyListView = (ListView) fragmentView.findViewById(R.id.onDutyListView);
        onDutyListView.setDivider(null);
        onDutyListView.setDividerHeight(0);
        onDutyAdapter = new OnDutyAdapter();
        onDutyListView.setAdapter(onDutyAdapter);
    }

    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();
        // When the model has no delivery info yet, only the loading dialog is shown. reload() must
        // run later to hide the dialog and fill the lists.
        deliveryInfo = getDeliveryInfo();
        if (deliveryInfo == null) {
            app.loadingDialog.show();
        } else {
            reload();
        }
        headerBar.setBackLabel("");
    }

    /**
     * Always hides the loading dialog, even when the data is still missing; in that case the lists
     * and adapters keep their previous contents.
     */
    public void reload() {
        app.loadingDialog.hide();
        deliveryInfo = getDeliveryInfo();
        if (deliveryInfo != null) {
            offDutyDrivers = deliveryInfo.offDutyDrivers;
            onDutyDrivers = deliveryInfo.onDutyDrivers;
            if (offDutyAdapter != null) {
                offDutyAdapter.notifyDataSetChanged();
            }
            if (onDutyAdapter != null) {
                onDutyAdapter.notifyDataSetChanged();
            }
        }
    }

    private DeliveryInfo getDeliveryInfo() {
        return app.model.deliveryInfo.get(2622);
    }

    /**
     * Needs deliveryInfo to be non-null. That holds while cards are showing, because rows only
     * exist after reload has copied lists from a non-null deliveryInfo. The local move happens
     * right after the backend call is issued, and updateAvailableDrivers then recomputes from the
     * two updated lists.
     */
    private void checkIn(Driver driver) {
        app.backend.setDriverOnline(driver, app.dataLoader.getDispatcherResultHandler());
        driver.setOnDuty(true);
        deliveryInfo.offDutyDrivers.remove(driver);
        offDutyAdapter.notifyDataSetChanged();
        deliveryInfo.onDutyDrivers.add(driver);
        onDutyAdapter.notifyDataSetChanged();
        deliveryInfo.updateAvailableDrivers();
    }

    private void checkOut(Driver driver) {
        app.backend.setDriverOffline(driver, app.dataLoader.getDispatcherResultHandler());
        driver.setOnDuty(false);
        deliveryInfo.onDutyDrivers.remove(driver);
        onDutyAdapter.notifyDataSetChanged();
        deliveryInfo.offDutyDrivers.add(driver);
        offDutyAdapter.notifyDataSetChanged();
        deliveryInfo.updateAvailableDrivers();
    }

    /**
     * Rows are not selectable (isEnabled is false) and have no item or id; the only interaction is
     * the check-in button on each card.
     */
    class OffDutyAdapter extends BaseAdapter {

        protected App app = App.getInstance();

        @Override
        public int getCount() {
            return offDutyDrivers.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            // Reads the list live by position, so it must stay in step with getCount after each
            // notifyDataSetChanged.
            final Driver driver = offDutyDrivers.get(position);
            if (convertView == null) {
                convertView = app.layoutInflater.inflate(
                        R.layout.view_off_duty_driver_card, null);
            }
            TextView summaryView = (TextView) convertView
                    .findViewById(R.id.summaryTextView);
            summaryView.setText(driver.getSummaryWithMobile());
            int cardPadding = app.getResources().getDimensionPixelSize(
                    R.dimen.restaurant_card_padding);
            // Only the first card gets top padding, and later cards get only bottom padding. Each
            // gap between cards is therefore one padding wide instead of two.
            if (position == 0) {
                convertView.setPadding(cardPadding, cardPadding, cardPadding,
                        cardPadding);
            } else {
                convertView.setPadding(cardPadding, 0, cardPadding,
                        cardPadding);
            }
            Button button = (Button) convertView
                    .findViewById(R.id.checkInButton);
            // The listener is set again on every bind, because a recycled convertView would
            // otherwise keep the driver from its earlier row.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps during a screen transition are ignored so the lists don't change
                    // mid-animation.
                    if (!app.isTransitionInProgress()) {
                        checkIn(driver);
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Mirrors OffDutyAdapter, but it reads onDutyDrivers, inflates the on-duty card and wires the
     * check-out button.
     */
    class OnDutyAdapter extends BaseAdapter {

        protected App app = App.getInstance();

        @Override
        public int getCount() {
            return onDutyDrivers.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            final Driver driver = onDutyDrivers.get(position);
            if (convertView == null) {
                convertView = app.layoutInflater.inflate(
                        R.layout.view_on_duty_driver_card, null);
            }
            TextView summaryView = (TextView) convertView
                    .findViewById(R.id.summaryTextView);
            summaryView.setText(driver.getSummaryWithMobile());
            int cardPadding = app.getResources().getDimensionPixelSize(
                    R.dimen.restaurant_card_padding);
            if (position == 0) {
                convertView.setPadding(cardPadding, cardPadding, cardPadding,
                        cardPadding);
            } else {
                convertView.setPadding(cardPadding, 0, cardPadding,
                        cardPadding);
            }
            Button button = (Button) convertView
                    .findViewById(R.id.checkOutButton);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!app.isTransitionInProgress()) {
                        checkOut(driver);
                    }
                }
            });
            return convertView;
        }
    }

}
