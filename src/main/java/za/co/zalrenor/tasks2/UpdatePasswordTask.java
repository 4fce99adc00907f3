package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import a.a.a.a.k.m;
import a.a.a.a.y;
import za.co.zalrenor.util.StringUtil;

public class UpdatePasswordTask extends ServerTask {
    public String password = null;

    /**
     * Uses the same process and PRIM_KEY as the profile update. The plain password goes as
     * UPDATE_password only when encoding returns null.
     */
    @Override
    protected void doInBackground() {
        String userId = String.valueOf(this.app.model.getCurrentUser().getIdUser());
        String base64 = StringUtil.base64Encode(this.password);

        List<y> parms = new ArrayList<y>();
        parms.add(new m("PROCESS_ID", "2023"));
        parms.add(new m("PRIM_KEY", userId));
        parms.add(new m("SESSION_ID", this.app.model.getCurrentUser().getSessionId()));
        parms.add(new m("USER_ID", userId));

        if(base64 != null) {
            parms.add(new m("BASE_64", base64));
        } else {
            parms.add(new m("UPDATE_password", this.password));
        }

        this.sendRequest(parms);
    }
}
