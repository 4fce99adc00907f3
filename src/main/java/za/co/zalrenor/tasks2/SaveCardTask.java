package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import a.a.a.a.k.m;
import a.a.a.a.y;
import za.co.zalrenor.model.Card;
import za.co.zalrenor.model.User;

public class SaveCardTask extends ServerTask {
    public Card card = null;
    public String cardName = null;
    public String cardNumber = null;
    public String cvv = null;

    /**
     * Card number, name and CVV go as separate parameters. The JSON holds only the user id and the
     * card.
     */
    @Override
    protected void doInBackground() {
        String userId = String.valueOf(this.app.model.getCurrentUser().getIdUser());
        String jsonString = this.createHttpClient();

        List<y> parms = new ArrayList<y>();
        parms.add(new m("PROCESS_ID", "2033"));
        parms.add(new m("CC_NO", this.cardNumber));
        parms.add(new m("CC_NAME", this.cardName));
        parms.add(new m("CVV", this.cvv));
        parms.add(new m("JSON", jsonString));
        parms.add(new m("SESSION_ID", this.app.model.getCurrentUser().getSessionId()));
        parms.add(new m("USER_ID", userId));

        this.sendRequest(parms);
    }

    private String createHttpClient() {
        User user = User.createBlankUser();
        user.setIdUser(this.app.model.getCurrentUser().getIdUser());
        ArrayList<Card> cards = new ArrayList<Card>();
        cards.add(this.card);
        user.setCards(cards);
        return this.app.gson.a(user);
    }
}
