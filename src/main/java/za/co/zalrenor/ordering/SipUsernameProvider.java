/*
 * Returns the SIP account name up to its first hyphen, for example "abc-1" gives "abc"; a null
 * name stays null.
 */
package za.co.zalrenor.ordering;

import za.co.zalrenor.main.App;

public class SipUsernameProvider {
    private App app = App.getInstance();

    public String getSipUsername() {
        String username = app.model.sipAccountName;
        if(username != null)
            username = username.substring(0, username.indexOf("-"));
        return username;
    }
}
