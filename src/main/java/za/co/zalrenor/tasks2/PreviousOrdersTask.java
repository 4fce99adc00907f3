/*
 * Fetches the user's ten most recent orders and rebuilds app.model.previousOrders from those whose
 * restaurant dataLoader knows. The rebuilt list is sorted with Collections.reverseOrder.
 * onPostExecute hides the spinner if the request returned nothing, then refreshes the history
 * list.
 */
package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import za.co.zalrenor.fragment.HistoryListFragment;
import za.co.zalrenor.model.OrderGroup;
import com.google.gson.annotations.SerializedName;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PreviousOrdersTask extends ServerTask {

    @Override
    protected void doInBackground() {
        // The user id comes from dataLoader and the session id from app.model's current user, so
        // both must be present.
        String userId = String.valueOf(app.dataLoader.getUser().getIdUser());
        String procArgs = buildProcArgs(userId);

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("PROCESS_ID", "2026"));
        parameters.add(new BasicNameValuePair("PROC_ARGS", procArgs));
        parameters.add(new BasicNameValuePair("SESSION_ID", app.model.getCurrentUser().getSessionId()));
        parameters.add(new BasicNameValuePair("USER_ID", userId));
        sendRequest(parameters);

        if (result != null) {
            OrderListResult orderListResult = app.gson.fromJson(result, OrderListResult.class);

            // An empty response leaves the earlier previousOrders list in place. Otherwise the
            // list is rebuilt from orders whose restaurant is accessible, then sorted newest first.
            if (orderListResult.orders.size() != 0) {
                app.model.previousOrders = new ArrayList<>();

                for (OrderGroup order : orderListResult.orders) {
                    int restaurantId = order.getOrder().getRestaurantIdentifier().getIdRestaurant();
                    // Orders for restaurants that dataLoader does not know are dropped, so the
                    // list can hold fewer than ten.
                    if (app.dataLoader.hasRestaurant(restaurantId)) {
                        app.model.previousOrders.add(order);
                    }
                }

                // reverseOrder inverts OrderGroup's natural ordering.
                Collections.sort(app.model.previousOrders, Collections.reverseOrder());
            }
        }
    }

    @Override
    protected void onPostExecute() {
        // When the request returns nothing, the spinner is hidden. The history list reloads either
        // way.
        if (result == null) {
            app.loadingDialog.hide();
        }

        // The history fragment is looked up by class and used without a null check.
        HistoryListFragment previousOrdersFragment = (HistoryListFragment) app.getFragment(HistoryListFragment.class);
        previousOrdersFragment.refreshOrderHistory();
    }

    /**
     * The count is fixed at ten. Example: user id "57" gives "57,10".
     */
    private String buildProcArgs(String userId) {
        String nofOrdersToShow = "10";

        return userId + "," + nofOrdersToShow;
    }

    /**
     * Gson target mapping the key "JSON" to the order list.
     */
    public class OrderListResult {

        @SerializedName("JSON")
        public ArrayList<OrderGroup> orders;
    }
}
