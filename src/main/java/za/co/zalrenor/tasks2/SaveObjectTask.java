package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import a.a.a.a.k.m;
import a.a.a.a.y;

public class SaveObjectTask extends ServerTask {
    public Object object = null;
    public String objectType = null;

    /**
     * Needs a current user. objectType is whatever the caller passes, for example "User" from
     * sendUserObject.
     */
    @Override
    protected void doInBackground() {
        String userId = String.valueOf(this.app.model.getCurrentUser().getIdUser());

        List<y> parms = new ArrayList<y>();
        parms.add(new m("PROCESS_ID", "2072"));
        parms.add(new m("OBJ_TYPE", this.objectType));
        parms.add(new m("SESSION_ID", this.app.model.getCurrentUser().getSessionId()));
        parms.add(new m("USER_ID", userId));
        parms.add(new m("JSON", this.app.gson.a(this.object)));

        this.sendRequest(parms);
    }
}
