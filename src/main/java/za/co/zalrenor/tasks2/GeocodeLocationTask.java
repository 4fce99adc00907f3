/*
 * Sends one geocoding request for the public address and city fields, with retry switched off.
 */
package za.co.zalrenor.tasks2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GeocodeLocationTask extends ServerTask {
    public String address;
    public String city;

    public GeocodeLocationTask() {
        allowRetry = false;
    }

    @Override
    protected void doInBackground() {
        String query;
        try {
            // String.valueOf turns a null field into the text "null" rather than throwing.
            query = URLEncoder.encode(String.valueOf(address), "UTF-8") + "," + URLEncoder.encode(String.valueOf(city), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
        String url = TaskManager.serverUrl + "/maps/api/geocode/json?address=" + query + "&sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY";
        // Address and city are URL-encoded as UTF-8. Any remaining spaces are replaced
        // with %20.
        url = url.replaceAll(" ", "%20");
        sendRequestToUrl(url);
    }
}
