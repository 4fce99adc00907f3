/*
 * Sends one menu item and the current user's id to the server, as a hand-built JSON body plus
 * session parameters; TaskManager.addFavouriteMenuItem sets menuItem and queues the task on the
 * server task executor.
 */
package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import za.co.zalrenor.model.MenuItem;

public class FetchMenuItemTask extends ServerTask {
    /**
     * Must be set before the task runs, because buildFavouriteJson reads its id; a null value
     * throws NullPointerException there.
     */
    public MenuItem menuItem;

    public FetchMenuItemTask() {
        this.allowRetry = false;
    }

    @Override
    protected void doInBackground() {
        String userId = String.valueOf(this.app.model.getCurrentUser().getIdUser());
        String favouriteJson = this.buildFavouriteJson(userId);

        List<NameValuePair> parms = new ArrayList<NameValuePair>();
        parms.add(new BasicNameValuePair("PROCESS_ID", "2045"));
        parms.add(new BasicNameValuePair("JSON", favouriteJson));
        parms.add(new BasicNameValuePair("SESSION_ID", this.app.model.getCurrentUser().getSessionId()));
        parms.add(new BasicNameValuePair("USER_ID", userId));

        this.sendRequest(parms);
    }

    /**
     * Concatenates the two ids into literal text; for user "42" and menu item 7 it returns
     * {user:{"idUser":42},"menuItem":{"idMenuItem":7}}.
     */
    private String buildFavouriteJson(String userId) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("user:{");
        sb.append("\"idUser\":");
        sb.append(userId);
        sb.append("},");
        sb.append("\"menuItem\":{");
        sb.append("\"idMenuItem\":");
        sb.append(this.menuItem.getIdMenuItem());
        sb.append("}}");
        return sb.toString();
    }
}
