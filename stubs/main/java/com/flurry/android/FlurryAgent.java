/*
 * Stand-in for the Flurry analytics service (not served by any registry): the events it is
 * handed go to the log instead of a server.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean sLogEnabled;
    private static boolean sLogEvents = true;
    private static int sLogLevel = Log.WARN;

    private FlurryAgent() {
    }

    /**
     * The real agent starts recording with this key; here the key is only logged, and only after
     * setLogEnabled(true).
     */
    public static void init(Context context, String apiKey) {
        log("init " + apiKey);
    }

    public static void onStartSession(Context context, String apiKey) {
        log("session started");
    }

    public static void onEndSession(Context context) {
        log("session ended");
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (sLogEvents) {
            Log.i(TAG, "event " + eventId + (parameters == null ? "" : " " + parameters));
        }
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void setLogEvents(boolean logEvents) {
        sLogEvents = logEvents;
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    private static void log(String message) {
        if (sLogEnabled) {
            Log.println(sLogLevel, TAG, message);
        }
    }
}
