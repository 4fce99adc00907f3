package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import a.a.a.a.k.m;
import a.a.a.a.y;
import za.co.zalrenor.model.MenuItem;

public class FetchMenuItemTask extends ServerTask {
    public MenuItem menuItem;

    /**
     * Retry is switched off for this task.
     */
    public FetchMenuItemTask() {
        this.allowRetry = false;
    }

    @Override
    protected void doInBackground() {
        String userId = String.valueOf(this.app.model.getCurrentUser().getIdUser());
        String errorJson = this.reportServerError(userId);

        List<y> parms = new ArrayList<y>();
        parms.add(new m("PROCESS_ID", "2045"));
        parms.add(new m("JSON", errorJson));
        parms.add(new m("SESSION_ID", this.app.model.getCurrentUser().getSessionId()));
        parms.add(new m("USER_ID", userId));

        this.sendRequest(parms);
    }

    /**
     * Builds the JSON by hand with the ids unquoted and unescaped. Example: user "42", item 7
     * gives {user:{"idUser":42},"menuItem":{"idMenuItem":7}}.
     */
    private String reportServerError(String username) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("user:{");
        sb.append("\"idUser\":");
        sb.append(username);
        sb.append("},");
        sb.append("\"menuItem\":{");
        sb.append("\"idMenuItem\":");
        sb.append(this.menuItem.getIdMenuItem());
        sb.append("}}");
        return sb.toString();
    }
}
