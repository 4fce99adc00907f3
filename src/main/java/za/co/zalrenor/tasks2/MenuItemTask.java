/*
 * Posts one menu item's id with the current user's session id and user id. The constructor turns
 * off allowRetry, so canRetry is false and ServerTask.onPostExecute does not hide the loading
 * dialog.
 */
package za.co.zalrenor.tasks2;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

import za.co.zalrenor.model.MenuItem;

/**
 * Sends the id of a given menu item to the server.
 */
public class MenuItemTask extends ServerTask {

    public MenuItem menuItem;

    public MenuItemTask() {
        this.allowRetry = false;
    }

    @Override
    protected void doInBackground() {
        final String currentUserId = String.valueOf(app.model.getCurrentUser().getIdUser());
        // menuItem must be set before execution; only its id is sent.
        final String menuItemId = String.valueOf(this.menuItem.getIdMenuItem());
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("PROCESS_ID", "2046"));
        nameValuePairs.add(new BasicNameValuePair("MENU_ITEM_ID", menuItemId));
        nameValuePairs.add(new BasicNameValuePair("SESSION_ID", app.model.getCurrentUser().getSessionId()));
        nameValuePairs.add(new BasicNameValuePair("USER_ID", currentUserId));
        this.sendRequest(nameValuePairs);
    }

}
