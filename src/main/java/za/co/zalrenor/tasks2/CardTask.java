package za.co.zalrenor.tasks2;

import a.a.a.a.k.m;
import a.a.a.a.y;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the given card id to the server.
 */
public class CardTask extends ServerTask {

    public String cardId;

    /**
     * Requires a current user. cardId is sent unchanged as CARD_ID, including when it is null.
     */
    @Override
    protected void doInBackground() {
        final String currentUserId = String.valueOf(app.appData.getCurrentUser().getIdUser());
        final String permissionId = this.cardId;
        final List<y> nameValuePairs = new ArrayList<y>();
        nameValuePairs.add(new m("PROCESS_ID", "2036"));
        nameValuePairs.add(new m("CARD_ID", permissionId));
        nameValuePairs.add(new m("SESSION_ID", app.appData.getCurrentUser().getSessionId()));
        nameValuePairs.add(new m("USER_ID", currentUserId));
        this.sendRequest(nameValuePairs);
    }

}
