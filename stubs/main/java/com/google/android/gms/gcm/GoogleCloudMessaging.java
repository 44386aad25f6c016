/*
 * Stand-in for Google's push service client (Google Play services, not served by any registry):
 * register hands out a new registration id for this app, unregister gives it up.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final String mPackageName;

    private GoogleCloudMessaging(Context context) {
        mPackageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * The sender ids are ignored here, and this never fails, unlike GCM, which needs at least one.
     */
    public String register(String... senderIds) throws IOException {
        return mPackageName + ":" + UUID.randomUUID();
    }

    public void unregister() throws IOException {
    }
}
