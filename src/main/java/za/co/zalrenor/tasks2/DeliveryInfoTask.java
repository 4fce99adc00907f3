/*
 * Fetches delivery info for one restaurant from a stored procedure and caches it in
 * app.model.deliveryInfo. doInBackground sends the request, checks the JSON envelope and unwraps
 * its String_1 payload into a DeliveryInfoResult. It then fills the derived order and driver lists
 * before the object is stored. onPostExecute then reloads the dispatch and driver screens and
 * hides the loading dialog.
 */
package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import za.co.zalrenor.model.DeliveryInfo;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeliveryInfoTask extends ServerTask {

    /**
     * Sent as the only PROC_ARGS value; it stays 0 unless code in the same package sets it before
     * the task runs.
     */
    int restaurantId = 0;

    public DeliveryInfoTask() {
        silent = true;
    }

    @Override
    protected void doInBackground() {
        String procArgs = String.valueOf(restaurantId);

        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("PROCESS_ID", "2030"));
        parameters.add(new BasicNameValuePair("STORED_PROC", "getDeliveryInfoByRestaurant"));
        parameters.add(new BasicNameValuePair("PERSISTENCE_UNIT", "AppetiteReplicaPU"));
        parameters.add(new BasicNameValuePair("PROC_ARGS", procArgs));
        sendRequest(parameters);

        // Any missing key or parse error inside is caught and only printed, so a bad response
        // leaves the cache as it was.
        if (result != null) {
            try {
                JSONObject jsonObj = new JSONObject(result);

                String errorCode = jsonObj.getString("ERROR_CODE");

                // Only an ERROR_CODE of "0" with a non-empty String_1 reaches the cache; any other
                // code is ignored without a report.
                if (errorCode.equals("0")) {
                    String resultString = jsonObj.getString("String_1");

                    if (resultString.length() > 0) {
                        DeliveryInfoResult deliveryInfoResult = app.gson.fromJson(resultString, DeliveryInfoResult.class);
                        DeliveryInfo deliveryInfo = deliveryInfoResult.a;
                        // The cache key comes from the parsed restaurant, not from the field sent
                        // in the request.
                        int restaurantId = deliveryInfo.restaurant.getIdRestaurant();

                        //Store pending orders and drivers
                        deliveryInfo.updatePendingOrdersAndDetailedDrivers(true);

                        //Store available drivers
                        deliveryInfo.updateAvailableDrivers(true);
                        deliveryInfo.populateOffDutyAndOnDutyDrivers();
                        app.model.deliveryInfo.put(restaurantId, deliveryInfo);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute() {
        // The screens are refreshed and the spinner is hidden whether or not the fetch succeeded.
        app.getDispatchFragment().reloadOrders();
        app.getDriversFragment().reload();
        app.getDispatchFragment2().refreshDrivers();

        app.loadingDialog.hide();
    }

    /**
     * Gson target for the String_1 payload; only its single field is read.
     */
    public class DeliveryInfoResult {
        // The field name is the JSON key read on deserialization
        public DeliveryInfo a;
    }
}
