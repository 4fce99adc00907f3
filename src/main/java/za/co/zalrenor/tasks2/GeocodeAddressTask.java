/*
 * Sends a geocoding request built from the street, suburb and city fields on the address screen.
 * If all three are empty, no request is made.
 */
package za.co.zalrenor.tasks2;

import java.net.URLEncoder;

import za.co.zalrenor.fragment.AddressFragment;

public class GeocodeAddressTask extends ServerTask {

    public GeocodeAddressTask() {
        silent = true;
    }

    @Override
    protected void doInBackground() {
        AddressFragment addressScreen = app.getAddressFragment();
        String streetName = addressScreen.streetField.getValue();
        String suburb = addressScreen.suburbField.getValue();
        String city = addressScreen.cityField.getValue();

        if (streetName.length() == 0 && suburb.length() == 0 && city.length() == 0) return;

        // Each part is URL-encoded on its own and joined with spaces, which the next line turns
        // into %20.
        String url = TaskManager.serverUrl + "/maps/api/geocode/json?address=" + urlEncode(streetName) + " " + urlEncode(suburb) + " " + urlEncode(city) + " South Africa&key=YOUR_GOOGLE_MAPS_API_KEY";
        url = url.replaceAll(" ", "%20");
        sendRequestToUrl(url);

    }

    /**
     * Returns an empty string when encoding throws, so that part of the query is left blank
     * instead of failing the task.
     */
    private String urlEncode(String param) {
        String encodedParam = "";
        try { encodedParam = URLEncoder.encode(param, "UTF-8"); }
        catch (Exception e) { e.printStackTrace(); }
        return encodedParam;
    }

}
