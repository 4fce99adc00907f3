package za.co.zalrenor.tasks2;

import a.a.a.a.k.m;
import a.a.a.a.y;

import java.util.ArrayList;
import java.util.List;

import za.co.zalrenor.model.MenuItem;

/**
 * Sends the id of a given menu item to the server.
 */
public class MenuItemTask extends ServerTask {

    public MenuItem menuItem;

    /**
     * A failure never triggers retry handling. The default alert still shows when online and not
     * silent.
     */
    public MenuItemTask() {
        this.allowRetry = false;
    }

    @Override
    protected void doInBackground() {
        final String currentUserId = String.valueOf(app.appData.getCurrentUser().getIdUser());
        // menuItem must be set before the task runs, because it is dereferenced here.
        final String menuItemId = String.valueOf(this.menuItem.getIdMenuItem());
        final List<y> nameValuePairs = new ArrayList<y>();
        nameValuePairs.add(new m("PROCESS_ID", "2046"));
        nameValuePairs.add(new m("MENU_ITEM_ID", menuItemId));
        nameValuePairs.add(new m("SESSION_ID", app.appData.getCurrentUser().getSessionId()));
        nameValuePairs.add(new m("USER_ID", currentUserId));
        this.sendRequest(nameValuePairs);
    }

}
