package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import za.co.zalrenor.fragment.HistoryListFragment;
import za.co.zalrenor.model.OrderGroup;

public class PreviousOrdersTask extends ServerTask {

    @Override
    protected void doInBackground() {
        String userId = String.valueOf(AppContext.session.getUser().getIdUser());
        String procArgs = buildProcArgs(userId);

        List<a.a.a.a.y> parameters = new ArrayList<a.a.a.a.y>();
        parameters.add(new a.a.a.a.k.m("PROCESS_ID", "2026"));
        parameters.add(new a.a.a.a.k.m("PROC_ARGS", procArgs));
        parameters.add(new a.a.a.a.k.m("SESSION_ID", AppContext.store.getCurrentUser().getSessionId()));
        parameters.add(new a.a.a.a.k.m("USER_ID", userId));
        sendRequest(parameters);

        if (result != null) {
            OrderListResult orderListResult = AppContext.json.fromJson(result, OrderListResult.class);

            // An empty response leaves the earlier previousOrders list in place. Otherwise the
            // list is rebuilt from orders whose restaurant is accessible, then sorted by
            // OrderGroup's natural order.
            if (orderListResult.orders.size() != 0) {
                AppContext.store.previousOrders = new ArrayList<>();

                for (OrderGroup order : orderListResult.orders) {
                    int restaurantId = order.getOrder().getRestaurantIdentifier().getIdRestaurant();
                    if (AppContext.session.isRestaurantAccessible(restaurantId)) {
                        AppContext.store.previousOrders.add(order);
                    }
                }

                Collections.sort(AppContext.store.previousOrders);
            }
        }
    }

    @Override
    protected void onPostExecute() {
        // When the request returns nothing, orderCache is cleared. The history list reloads either
        // way.
        if (result == null) {
            AppContext.orderCache.clear();
        }

        HistoryListFragment previousOrdersFragment = (HistoryListFragment) AppContext.getFragment(HistoryListFragment.class);
        previousOrdersFragment.reload();
    }

    private String buildProcArgs(String userId) {
        String nofOrdersToShow = "10";

        // Asks for at most 10 orders. For example, user 57 gives "57,10".
        return userId + "," + nofOrdersToShow;
    }

    public class OrderListResult {

        @com.google.a.a.c(a = "JSON")
        public ArrayList<OrderGroup> orders;
    }
}
