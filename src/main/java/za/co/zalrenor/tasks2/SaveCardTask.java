/*
 * Saves a card on the server: the card number, holder name and CVV go as separate parameters,
 * while the card object travels inside a blank user that carries the current user's id.
 * TaskManager.saveCard fills the public fields and shows the loading dialog before queuing the
 * task.
 */
package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import za.co.zalrenor.model.Card;
import za.co.zalrenor.model.User;

public class SaveCardTask extends ServerTask {
    public Card card = null;
    public String cardName = null;
    public String cardNumber = null;
    public String cvv = null;

    @Override
    protected void doInBackground() {
        String userId = String.valueOf(this.app.model.getCurrentUser().getIdUser());
        String jsonString = this.buildUserJson();

        List<NameValuePair> parms = new ArrayList<NameValuePair>();
        parms.add(new BasicNameValuePair("PROCESS_ID", "2033"));
        parms.add(new BasicNameValuePair("CC_NO", this.cardNumber));
        parms.add(new BasicNameValuePair("CC_NAME", this.cardName));
        parms.add(new BasicNameValuePair("CVV", this.cvv));
        parms.add(new BasicNameValuePair("JSON", jsonString));
        parms.add(new BasicNameValuePair("SESSION_ID", this.app.model.getCurrentUser().getSessionId()));
        parms.add(new BasicNameValuePair("USER_ID", userId));

        this.sendRequest(parms);
    }

    /**
     * Builds a fresh user instead of serializing the current one, so the JSON holds the copied
     * user id and a one-element list with this card.
     */
    private String buildUserJson() {
        User user = User.createBlankUser();
        user.setIdUser(this.app.model.getCurrentUser().getIdUser());
        ArrayList<Card> cards = new ArrayList<Card>();
        cards.add(this.card);
        user.setCards(cards);
        return this.app.gson.toJson(user);
    }
}
