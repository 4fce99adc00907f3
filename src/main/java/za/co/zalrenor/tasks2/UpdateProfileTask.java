package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import a.a.a.a.k.m;
import a.a.a.a.y;
import za.co.zalrenor.model.User;

public class UpdateProfileTask extends ServerTask {
    public User userProfile = null;

    @Override
    protected void doInBackground() {
        String userId = String.valueOf(this.app.model.getCurrentUser().getIdUser());

        List<y> parms = new ArrayList<y>();
        parms.add(new m("PROCESS_ID", "2023"));
        parms.add(new m("PRIM_KEY", userId));
        // Every '+' in the mobile number becomes "%2b". A null mobile throws before anything is
        // sent. The other fields go as they are.
        parms.add(new m("UPDATE_email", this.userProfile.getEmail()));
        parms.add(new m("UPDATE_mobile", this.userProfile.getMobile().replaceAll("\\+", "%2b")));
        parms.add(new m("UPDATE_surname", this.userProfile.getSurname()));
        parms.add(new m("UPDATE_firstname", this.userProfile.getFirstname()));
        parms.add(new m("SESSION_ID", this.app.model.getCurrentUser().getSessionId()));
        parms.add(new m("USER_ID", userId));

        this.sendRequest(parms);
    }
}
