/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services GCM client).
 * The real client only forwards to the Google Play services app, which is not available on this
 * host (and the GCM service itself is shut down). Only the members the app calls are here:
 * registration hands back a token.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** Returns a registration token for the given sender ids. */
    public String register(String... senderIds) throws IOException {
        return "gcm-" + UUID.randomUUID().toString();
    }
}
