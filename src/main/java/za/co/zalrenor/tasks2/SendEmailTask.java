package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import a.a.a.a.k.m;
import a.a.a.a.y;

public class SendEmailTask extends ServerTask {
    public String email = null;

    /**
     * Sends only the email. A null email is still added to the parameters.
     */
    @Override
    protected void doInBackground() {
        List<y> parms = new ArrayList<y>();
        parms.add(new m("PROCESS_ID", "2015"));
        parms.add(new m("EMAIL", this.email));

        this.sendRequest(parms);
    }
}
