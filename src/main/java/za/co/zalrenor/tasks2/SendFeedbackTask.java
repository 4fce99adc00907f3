package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import a.a.a.a.k.m;
import a.a.a.a.y;
import za.co.zalrenor.model.Feedback;
import za.co.zalrenor.model.User;

public class SendFeedbackTask extends ServerTask {
    public Feedback feedback = null;

    /**
     * Needs a current user, because both the session and the id are read from it.
     */
    @Override
    protected void doInBackground() {
        String userId = String.valueOf(this.app.model.getCurrentUser().getIdUser());
        String jsonString = this.createHttpClient();

        List<y> parms = new ArrayList<y>();
        parms.add(new m("PROCESS_ID", "2025"));
        parms.add(new m("JSON", jsonString));
        parms.add(new m("SESSION_ID", this.app.model.getCurrentUser().getSessionId()));
        parms.add(new m("USER_ID", userId));

        this.sendRequest(parms);
    }

    /**
     * Wraps the single feedback in a blank user that carries only idUser and idSolve360. A null
     * feedback is still added to the list.
     */
    private String createHttpClient() {
        User user = User.createBlankUser();
        user.setIdUser(this.app.model.getCurrentUser().getIdUser());
        user.setIdSolve360(this.app.model.getCurrentUser().getIdSolve360());
        ArrayList<Feedback> feedback = new ArrayList<Feedback>();
        feedback.add(this.feedback);
        user.setFeedback(feedback);
        return this.app.gson.a(user);
    }
}
