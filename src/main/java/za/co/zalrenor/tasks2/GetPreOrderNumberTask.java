package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetPreOrderNumberTask extends ServerTask {

    @Override
    protected void doInBackground() {
        String userId = AppContext.store.getCurrentUserId();

        List<a.a.a.a.y> parameters = new ArrayList<>();
        parameters.add(new a.a.a.a.k.m("PROCESS_ID", "2030"));
        parameters.add(new a.a.a.a.k.m("STORED_PROC", "getNextPreReference"));
        parameters.add(new a.a.a.a.k.m("PROC_ARGS", "1"));
        parameters.add(new a.a.a.a.k.m("SESSION_ID", AppContext.store.getCurrentUser().getSessionId()));
        parameters.add(new a.a.a.a.k.m("USER_ID", userId));
        sendRequest(parameters);

        if (result != null) {
            try {
                JSONObject jsonObj = new JSONObject(result);

                String errorCode = jsonObj.getString("ERROR_CODE");

                if (errorCode.equals("0")) {
                    String resultString = jsonObj.getString("String_1");

                    if (resultString.length() > 0) {
                        PreOrderResult preOrderResult = AppContext.json.fromJson(resultString, PreOrderResult.class);
                        // The number is set only on ERROR_CODE "0" with a non-empty String_1. Any
                        // exception leaves it unchanged.
                        AppContext.store.setPreOrderNumber(preOrderResult.initialReference);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute() {
        // A value of 0 is treated as failure. The failure is logged and reported instead of
        // notifying the pre-order screen.
        if (AppContext.store.getPreOrderNumber() == 0) {
            AppContext.errorLogger.logError("GetPreOrderNumberTask", "execute", "ERROR", "Unable to get pre order number: " + result);
            AppContext.errorLogger.reportFailure();
        }
        else {
            AppContext.getPreOrderScreen().onPreOrderNumberReady();
        }
    }

    public class PreOrderResult {

        @com.google.a.a.c(a = "initialReference")
        public Integer initialReference;
    }
}
