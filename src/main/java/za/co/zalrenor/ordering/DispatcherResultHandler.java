/*
 * Handles backend replies for dispatcher actions by checking only whether the JSON error code is
 * "0". A reply that fails to parse or carries another code shows an alert; that alert's button
 * reloads delivery info on the UI thread. The raw reply is also logged Base64-encoded. A
 * successful reply triggers no action.
 */
package za.co.zalrenor.ordering;

import android.util.Base64;

import za.co.zalrenor.main.AlertDialogPresenter;
import za.co.zalrenor.main.App;
import za.co.zalrenor.tasks2.ResultListener;
import za.co.zalrenor.tasks2.ServerResponse;

public class DispatcherResultHandler implements ResultListener {
    private App app = App.getInstance();
    private AlertDialogPresenter.ClickListener refreshListener = new AlertDialogPresenter.ClickListener() {
        @Override
        public void onButtonClicked(int which) {
            // Any button value triggers the refresh: the loading dialog is shown first, then
            // delivery info is fetched with the fixed argument.
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    app.loadingDialog.show();
                    app.backend.fetchDeliveryInfo(2622);
                }
            };
            app.runOnUiThread(task);
        }
    };

    @Override
    public void onResult(final String resultString) {
        boolean success = false;
        try {
            ServerResponse result = app.gson.fromJson(resultString, ServerResponse.class);
            // A missing errorCode throws here and is caught, leaving success false so the alert
            // path runs.
            success = result.errorCode.equals("0");
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        if(! success) {
            app.alertPresenter.showAlert("Error", "An error occurred. Please press ok to refresh and check the status of both drivers and orders.", refreshListener);
            try {
                // If the reply itself is null, getBytes throws and only the stack trace is
                // printed, after the alert has already been shown.
                String base64Encoded = Base64.encodeToString(resultString.getBytes("UTF-8"), Base64.DEFAULT);
                app.backend.logError("HandleDispatcherBackendResultTask", "onResult", "ERROR", "Error communicating with the backend.\\n\\n*resultString:* " + base64Encoded);
            } catch (Exception e2){
                e2.printStackTrace();
            }
        }
    }
}
