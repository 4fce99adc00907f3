/*
 * Drains the model's queue of restaurants whose favourite flag changed, one entry per run. Each
 * run removes the head of updatedFavouriteRestaurants and sends it; on completion it asks
 * app.backend.refreshFavourites for another run while entries remain. Both phases stop at once
 * when the user is logged out or the queue is empty, and the task is marked silent.
 */
package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import za.co.zalrenor.model.Restaurant;

public class RefreshFavouritesTask extends ServerTask {

    public RefreshFavouritesTask() {
        this.silent = true;
    }

    /**
     * Comma-joins restaurant id, user id and flag; restaurant 15 marked favourite for user "42"
     * gives "15,42,1".
     */
    private String buildFavouriteArgs(String userId, Restaurant restaurant) {
        return (restaurant.getIdRestaurant() + "," + userId + "," + (restaurant.isFavourite() ? "1" : "0"));
    }

    @Override
    protected void doInBackground() {
        if (app.model.getCurrentUser() == null || app.model.updatedFavouriteRestaurants.size() <= 0) {
            // If the user is logged out or there are no more updated favourites...
            return;
        }

        // Removed before the request is sent, so the next run picks up the following entry.
        Restaurant restaurant = app.model.updatedFavouriteRestaurants.remove(0);

        String userId = this.app.model.getCurrentUserId();
        String args = buildFavouriteArgs(userId, restaurant);

        List<NameValuePair> parms = new ArrayList<NameValuePair>();
        parms.add(new BasicNameValuePair("PROCESS_ID", "2030"));
        parms.add(new BasicNameValuePair("STORED_PROC", "setRestaurantFavourite"));
        parms.add(new BasicNameValuePair("PROC_ARGS", args));
        parms.add(new BasicNameValuePair("SESSION_ID", this.app.model.getCurrentUser().getSessionId()));
        parms.add(new BasicNameValuePair("USER_ID", userId));

        this.sendRequest(parms);
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();

        if (app.model.getCurrentUser() == null || app.model.updatedFavouriteRestaurants.size() <= 0) {
            // If the user is logged out or there are no more updated favourites...
            return;
        }

        this.app.backend.refreshFavourites();
    }
}
