package za.co.zalrenor.tasks2;

public class GeocodeLocationTask extends ServerTask {
    public String address;
    public String city;

    public GeocodeLocationTask() {
        allowRetry = false;
    }

    @Override
    protected void doInBackground() {
        String url = TaskManager.serverUrl + "/maps/api/geocode/json?address=" + address + "," + city + "&sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY";
        // Only spaces are replaced with %20. Other characters in address and city are passed
        // through as given.
        url = url.replaceAll(" ", "%20");
        sendRequestToUrl(url);
    }
}
