/*
 * Asks the server for the next pre-order reference for the signed-in user and stores it with
 * app.model.setPreOrderNumber. onPostExecute reads a stored value of 0 as failure: it logs the raw
 * response and shows a connection alert. Any other value refreshes the order number on the order
 * summary screen.
 */
package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import com.google.gson.annotations.SerializedName;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetPreOrderNumberTask extends ServerTask {

    @Override
    protected void doInBackground() {
        String userId = app.model.getCurrentUserId();

        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("PROCESS_ID", "2030"));
        parameters.add(new BasicNameValuePair("STORED_PROC", "getNextPreReference"));
        parameters.add(new BasicNameValuePair("PROC_ARGS", "1"));
        // A signed-in user is required here, because getCurrentUser is dereferenced for the
        // session id without a null check.
        parameters.add(new BasicNameValuePair("SESSION_ID", app.model.getCurrentUser().getSessionId()));
        parameters.add(new BasicNameValuePair("USER_ID", userId));
        sendRequest(parameters);

        if (result != null) {
            try {
                JSONObject jsonObj = new JSONObject(result);

                String errorCode = jsonObj.getString("ERROR_CODE");

                // A non-zero ERROR_CODE, an empty String_1 or any parse error leaves the stored
                // number unchanged; parse errors are only printed.
                if (errorCode.equals("0")) {
                    String resultString = jsonObj.getString("String_1");

                    if (resultString.length() > 0) {
                        PreOrderResult preOrderResult = app.gson.fromJson(resultString, PreOrderResult.class);
                        app.model.setPreOrderNumber(preOrderResult.initialReference);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute() {
        // The failure test looks at the stored number, not at result or ERROR_CODE.
        if (app.model.getPreOrderNumber() == 0) {
            app.backend.logError("GetPreOrderNumberTask", "execute", "ERROR", "Unable to get pre order number: " + result);
            app.alertPresenter.showConnectionTrouble();
        }
        else {
            app.getOrderSummaryFragment().refreshOrderNumber();
        }
    }

    /**
     * Gson target for the String_1 payload, holding the reference under the key initialReference.
     */
    public class PreOrderResult {

        @SerializedName("initialReference")
        public Integer initialReference;
    }
}
