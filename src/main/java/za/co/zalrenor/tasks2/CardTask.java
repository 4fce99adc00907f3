/*
 * Posts a card id for the current user, adding that user's session id and numeric user id so the
 * server can tie the card to that session.
 */
package za.co.zalrenor.tasks2;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the given card id to the server.
 */
public class CardTask extends ServerTask {

    public String cardId;

    @Override
    protected void doInBackground() {
        // getCurrentUser() is read twice below, so a user must be logged in when this runs.
        final String currentUserId = String.valueOf(app.model.getCurrentUser().getIdUser());
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("PROCESS_ID", "2036"));
        nameValuePairs.add(new BasicNameValuePair("CARD_ID", this.cardId));
        nameValuePairs.add(new BasicNameValuePair("SESSION_ID", app.model.getCurrentUser().getSessionId()));
        nameValuePairs.add(new BasicNameValuePair("USER_ID", currentUserId));
        this.sendRequest(nameValuePairs);
    }

}
