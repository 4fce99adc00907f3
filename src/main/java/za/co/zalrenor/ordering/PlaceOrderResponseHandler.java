/*
 * Interprets the backend's reply to placing an order and decides what the user sees next. The JSON
 * is parsed into PlaceOrderResponse. On error code "0" the reply either opens the secure payment
 * page, confirms a created order, or shows the server's process message. Known payment failures
 * are matched by substrings of the error description. Confirmation alerts use confirmListener,
 * which navigates on the UI thread and then resets data after the order. Unexpected replies and
 * exceptions show a generic apology and log details, including Base64-encoded request parameters,
 * to the backend.
 */
package za.co.zalrenor.ordering;

import android.util.Base64;

import com.appetite.conclude.co.za.R;
import com.google.gson.annotations.SerializedName;

import za.co.zalrenor.fragment.CheckoutFragment;
import za.co.zalrenor.fragment.PaymentFragment;
import za.co.zalrenor.fragment.RestaurantsFragment;
import za.co.zalrenor.fragment.ShareFragment;
import za.co.zalrenor.main.AlertDialogPresenter;
import za.co.zalrenor.main.App;
import za.co.zalrenor.tasks2.PrimaryKeyHolder;
import za.co.zalrenor.tasks2.ResultListener;
import za.co.zalrenor.util.StringUtil;
import org.apache.http.util.EntityUtils;

public class PlaceOrderResponseHandler implements ResultListener {
    private CheckoutFragment checkoutFragment = null;
    private App app = App.getInstance();
    /**
     * Button value 64 removes the restaurant list from the back stack and opens the share screen.
     * Any other value marks the current screen for removal and shows the restaurant list. In both
     * cases resetAfterOrder runs after navigation.
     */
    private AlertDialogPresenter.ClickListener confirmListener = new AlertDialogPresenter.ClickListener() {
        @Override
        public void onButtonClicked(final int which) {
            Runnable task = new Runnable(){
                @Override
                public void run() {
                    if (which == 64) {
                        app.removeFromBackStack(RestaurantsFragment.class);
                        app.showFragmentInternal(ShareFragment.class, false);
                    } else {
                        app.removeCurrentFromStack = true;
                        app.showFragmentInternal(RestaurantsFragment.class, false);
                    }
                    app.dataLoader.resetAfterOrder();
                }
            };
            app.runOnUiThread(task);
        }
    };

    public PlaceOrderResponseHandler(){
        // Captured once; buildSuccessMessage reads its card check box and total text.
        checkoutFragment = (CheckoutFragment) app.getFragment(CheckoutFragment.class);
    }

    @Override
    public void onResult(final String resultString) {
        try {
            PlaceOrderResponse result = app.gson.fromJson(resultString, PlaceOrderResponse.class);
            if (result.errorCode.equals("0")) {
                // A secure URL takes precedence over the primary key: the URL is stored in the
                // model and the payment screen shown, with no confirmation alert.
                if (result.secureUrl != null) {
                    app.model.secureUrl = result.secureUrl;
                    app.showFragment(PaymentFragment.class);
                } else if(Integer.parseInt(result.primaryKey) > 0) {
                    String processMsg = result.processMessage;
                    String shareMsg = result.shareMessage;

                    // An empty or missing server message is replaced by the locally built
                    // confirmation text.
                    if(processMsg == null || processMsg.length() == 0){
                        processMsg = buildSuccessMessage(result);
                    }
                    // Without a share message a single-button alert is shown. Otherwise the
                    // message is stored in the model and the alert is shown with button value 65.
                    if(shareMsg == null || shareMsg.length() == 0) {
                        app.alertPresenter.showAlert(app.getResources().getString(R.string.appetite), processMsg, confirmListener);
                    } else {
                        app.model.shareMessage = shareMsg;
                        app.alertPresenter.showAlertWithButtons(app.getString(R.string.appetite), processMsg, 65, confirmListener);
                    }

                } else if (result.processMessage != null && result.processMessage.length() > 0) {
                    app.alertPresenter.showAlert(app.getString(R.string.appetite), result.processMessage);
                } else {
                    reportUnhandledError("No PROCESS_MSG was provided.", result.errorCode, result.errorDesc, result.primaryKey);
                }
            } else if (result.errorCode.equalsIgnoreCase("1111")) {
                app.alertPresenter.showAlert(app.getString(R.string.error), "It appears Your bank is currently unavailable.  Please retry in a few minutes or consider paying cash this time.");
            } else if (result.errorDesc.contains("Card Not Accepted") || result.errorDesc.contains("Invalid Card")) {
                app.alertPresenter.showAlert(app.getString(R.string.error), "Payment could not be processed. It appears that the your card is not valid.");
            } else if (result.errorDesc.contains("Invalid Expiry Date")) {
                app.alertPresenter.showAlert(app.getString(R.string.error), "Payment could not be processed. It appears that the your card is no longer valid.");
            } else if (result.errorDesc.contains("Insufficient Funds")) {
                app.alertPresenter.showAlert(app.getString(R.string.error), "Payment could not be processed due to insufficient funds.");
            } else if (result.errorDesc.contains("Declined")) {
                app.alertPresenter.showAlert(app.getString(R.string.error), "Payment could not be processed. It appears that the transaction was declined.");
            } else if (result.errorDesc.contains("Pending response from Payment Gateway")) {
                app.alertPresenter.showAlert(app.getString(R.string.error), "Payment could not be processed as we did not received a response from the payment gateway. Please retry in a few minutes or consider paying cash this time.");
            } else{
                reportUnhandledError("An unhandled error code was returned.", result.errorCode, result.errorDesc, result.primaryKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportUnhandledException(resultString, e);
        }
    }

    /**
     * The log text holds the exception message (String.valueOf turns a null message into "null"),
     * the Base64 reply, and the Base64 request parameters read from the model's HTTP entity when
     * non-empty. A failure reading the parameters is only printed, so the error is still logged.
     */
    private void reportUnhandledException(String resultString, Exception e) {
        app.alertPresenter.showAlert(app.getString(R.string.error), app.getResources().getString(R.string.apologies_unknown_error_while_ordering));
        StringBuilder builder = new StringBuilder(String.valueOf(e.getMessage()));
        builder.append("\\n\\n*RESULT_STRING:* ");
        builder.append(StringUtil.base64Encode(resultString));
        try {
            String params = EntityUtils.toString(app.model.httpEntity);
            if (params != null && params.length() > 0) {
                String base64Encoded = Base64.encodeToString(params.getBytes("UTF-8"), Base64.DEFAULT);
                builder.append("\\n*PARAMETERS:* " + base64Encoded);
            }
        } catch (Exception e2){
            e2.printStackTrace();
        }
        app.backend.logError("HandlePlaceOrderResponseTask", "onResult", "ERROR", builder.toString());
    }

    /**
     * Same log shape as the exception report, with the error code and description first and the
     * primary key appended after the parameters.
     */
    private void reportUnhandledError(String errorMsg, String errorCode, String errorDesc, String primaryKey) {
        app.alertPresenter.showAlert(app.getString(R.string.error), app.getResources().getString(R.string.apologies_unknown_error_while_ordering));
        StringBuilder builder = new StringBuilder(errorMsg);
        builder.append("\\n\\n*ERROR_CODE:* ");
        builder.append(errorCode);
        builder.append("\\n*ERROR_DESC:* ");
        builder.append(errorDesc);
        try {
            String params = EntityUtils.toString(app.model.httpEntity);
            if (params != null && params.length() > 0) {
                String base64Encoded = Base64.encodeToString(params.getBytes("UTF-8"), Base64.DEFAULT);
                builder.append("\\n*PARAMETERS:* " + base64Encoded);
            }
        } catch (Exception e2){
            e2.printStackTrace();
        }
        builder.append("\\n*PRIM_KEY:* " + primaryKey);
        app.backend.logError("HandlePlaceOrderResponseTask", "reportUnhandledError", "ERROR", builder.toString());
    }

    /**
     * Example: key "123", no award, card box unchecked, delivery address set gives "Thank you for
     * your order! Your order reference number is: 123. Payment is to be made on delivery. You will
     * be notified with status updates for your order." With the card box checked, the total
     * label's text is inserted instead.
     */
    private String buildSuccessMessage(PlaceOrderResponse result) {
        StringBuilder builder = new StringBuilder();
        int awardId = getAwardId(result);

        builder.append("Thank you for your order! Your order reference number is: ");
        builder.append(result.primaryKey);

        // An award takes precedence over card payment; with neither, the wording depends only on
        // whether a delivery address is selected.
        if (awardId > 0) {
            builder.append(". Your meal has been paid for by a Tastely Award");
        } else if (checkoutFragment.payByCardCheckBox.isChecked()) {
            builder.append(". Payment of ");
            builder.append(checkoutFragment.totalTextView.getText());
            builder.append(" has been received");
        } else {
            builder.append(". Payment is to be made on ");
            if (app.model.selectedDeliveryAddress != null)
                builder.append("delivery");
            else {
                builder.append("collection");
            }
        }
        builder.append(". You will be notified with status updates for your order.");
        return builder.toString();
    }

    /************
     *  PRIVATE
     ***********/


    private int getAwardId(PlaceOrderResponse result) {
        // -1 stands for no award when the field is absent. A non-numeric value throws, and the
        // exception reaches onResult's catch.
        int awardId = -1;
        if(result.awardId != null) {
            awardId = Integer.parseInt(result.awardId);
        }
        return awardId;
    }

    /**
     * Adds the optional reply fields that Gson fills from the named JSON keys; a missing key
     * leaves its field null.
     */
    class PlaceOrderResponse extends PrimaryKeyHolder {
        @SerializedName("PROCESS_MSG") public String processMessage;
        @SerializedName("AWARD_ID") public String awardId;
        @SerializedName("SHARE_MSG") public String shareMessage;
        @SerializedName("SECURE_URL") public String secureUrl;
    }
}
