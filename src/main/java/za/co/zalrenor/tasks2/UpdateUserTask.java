package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import a.a.a.a.k.m;
import a.a.a.a.y;
import za.co.zalrenor.main.Logger;
import za.co.zalrenor.model.User;

public class UpdateUserTask extends ServerTask {
    public User user = null;

    @Override
    protected void doInBackground() {
        // The current device and its Bluetooth status travel inside the user JSON.
        this.user.setDevice(this.app.model.getDevice());
        this.user.getDevice().updateBluetoothStatus();
        if(this.app.isHalaalBuild()) {
            this.user.setActive(true);
        }

        String referralCode = this.app.getReferrer();

        String tempPass = this.user.getPassword();
        String base64 = za.co.zalrenor.util.StringUtil.base64Encode(tempPass);

        // When the password encodes, it goes only as BASE_64. It is blanked before the user is
        // serialised and restored at the end.
        List<y> parms = new ArrayList<y>();
        if(base64 != null) {
            parms.add(new m("BASE_64", base64));

            this.user.setPassword("");
        }

        Logger.logDebug(this.app.gson.a(this.user));

        // The leading '+' of the mobile number is sent URL-encoded
        String userJson = this.app.gson.a(this.user).replaceAll("\"mobile\":\"\\+", "\"mobile\":\"%2b");

        Logger.logDebug(userJson);

        parms.add(new m("PROCESS_ID", "2019"));
        parms.add(new m("JSON", userJson));
        if (referralCode != null) {
            parms.add(new m("REFERRER", referralCode));
        }

        // The caller's User gets its password back whether or not it was blanked.
        this.user.setPassword(tempPass);

        this.sendRequest(parms);
    }
}
