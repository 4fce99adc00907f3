/*
 * Asks the server for terms and conditions newer than the version held in the model, and replaces
 * the stored terms when the reply carries them. doInBackground records the outcome in
 * termsUpdated, and onPostExecute reads it afterwards to re-run the terms task if the terms screen
 * is showing.
 */
package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import za.co.zalrenor.main.Logger;
import za.co.zalrenor.fragment.TermsAndConditionsFragment;
import za.co.zalrenor.model.legal.TermsAndConditions;

public class FetchTermsTask extends ServerTask {
    /**
     * Reset at the start of each run, so a run that finds nothing never triggers a re-render left
     * over from an earlier run.
     */
    private boolean termsUpdated = false;

    @Override
    protected void doInBackground() {
        termsUpdated = false;

        int termsVersion = this.app.model.legal.getTermsAndConditions().getVersion();

        List<NameValuePair> parms = new ArrayList<NameValuePair>();
        parms.add(new BasicNameValuePair("PROCESS_ID", "2030"));
        parms.add(new BasicNameValuePair("STORED_PROC", "getTermsAndConditions"));
        parms.add(new BasicNameValuePair("PROC_ARGS", Integer.toString(termsVersion)));

        String jsonString = this.sendRequest(parms);

        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            String errorCode = jsonObj.getString("ERROR_CODE");
            if(errorCode.equals("0")) {
                String termsJson = jsonObj.getString("String_1");
                // An empty String_1 with ERROR_CODE "0" leaves the model unchanged and
                // termsUpdated false.
                if (termsJson.length() > 0) {
                    TermsAndConditions terms = this.app.gson.fromJson(termsJson, TermsAndConditions.class);
                    this.app.model.legal.setTermsAndConditions(terms);
                    termsUpdated = true;
                    Logger.logDebugWithTag("UpdateTermsAndConditionsTask", "execute", "updated terms and conditions to version: " + terms.getVersion());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute() {
        // The terms are rendered again only if they changed while their screen is showing.
        if (termsUpdated && this.app.currentFragment instanceof TermsAndConditionsFragment) {
            this.app.taskScheduler.runTermsTask();
        }
    }
}
