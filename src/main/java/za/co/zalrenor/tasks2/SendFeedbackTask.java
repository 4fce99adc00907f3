/*
 * Posts one feedback entry wrapped in a blank user that carries ids copied from the current user,
 * along with session parameters; TaskManager.sendFeedback shows the loading dialog and queues the
 * task.
 */
package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import za.co.zalrenor.model.Feedback;
import za.co.zalrenor.model.User;

public class SendFeedbackTask extends ServerTask {
    public Feedback feedback = null;

    @Override
    protected void doInBackground() {
        String userId = String.valueOf(this.app.model.getCurrentUser().getIdUser());
        String jsonString = this.buildUserJson();

        List<NameValuePair> parms = new ArrayList<NameValuePair>();
        parms.add(new BasicNameValuePair("PROCESS_ID", "2025"));
        parms.add(new BasicNameValuePair("JSON", jsonString));
        parms.add(new BasicNameValuePair("SESSION_ID", this.app.model.getCurrentUser().getSessionId()));
        parms.add(new BasicNameValuePair("USER_ID", userId));

        this.sendRequest(parms);
    }

    /**
     * Builds a fresh user, so the JSON carries the two copied ids and a one-item feedback list
     * rather than the current user's own data.
     */
    private String buildUserJson() {
        User user = User.createBlankUser();
        user.setIdUser(this.app.model.getCurrentUser().getIdUser());
        user.setIdSolve360(this.app.model.getCurrentUser().getIdSolve360());
        ArrayList<Feedback> feedback = new ArrayList<Feedback>();
        feedback.add(this.feedback);
        user.setFeedback(feedback);
        return this.app.gson.toJson(user);
    }
}
