/*
 * Turns an incoming GCM push into a notification that reopens VideoPlayback with the push's
 * extras. Pushes without a message extra are dropped. It reads notification_id and sound from
 * string extras and chooses silent, custom or default sound, loading ARConfiguration on demand for
 * the custom case. If a Flurry key is present it logs a Notification_Received event, then posts
 * the notification under the push's id.
 */
package com.dalnotix.arviewer.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.dalnotix.app.demo.R;
import com.dalnotix.arviewer.activities.VideoPlayback;
import com.dalnotix.arviewer.configuration.ARConfiguration;

import java.util.HashMap;
import java.util.Map;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    private static String TAG = GcmBroadcastReceiver.class.getName();

    // Integer value must be passed as a string in push notification
    private int getIntFromIntentExtras(Intent intent, String identifier, int defaultValue) {
        if (intent != null && intent.getExtras() != null) {
            String stringValue = intent.getExtras().getString(identifier);
            if (stringValue != null) {
                try {
                    defaultValue = Integer.valueOf(stringValue);
                } catch (NumberFormatException e) {
                    Log.d(getClass().getName(), String.format("Integer expected for %s", identifier));
                    // Don't care, returns default value
                }
            }
        }
        return defaultValue;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {

            Log.d(getClass().getName(), "************** RECEIVED NOTIFICATION ************");
            final NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            for (String key : intent.getExtras().keySet()) {
                Log.d(TAG, "Got key " + key);
            }

            String message = intent.getExtras().getString("message");
            if (message == null) {
                Log.d(TAG, "No message included in received notification");
                // Returning here also skips setResultCode, and nothing is posted.
                return;
            }

            Intent launchIntent = new Intent(context, VideoPlayback.class);
            launchIntent.putExtras(intent);
            // If VideoPlayback is already in the task, activities above it are closed and it gets
            // this intent instead of a new instance being created.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // A missing or non-numeric id falls back to 0, so such pushes share slot 0 and replace
            // each other.
            int id = getIntFromIntentExtras(intent, "notification_id", 0);

            // The notification id is the request code, so each notification has its own
            // PendingIntent, and a replacing one updates its extras. FLAG_ONE_SHOT lets it fire
            // only once.
            PendingIntent intentLaunch = PendingIntent.getActivity(context, id,
                    launchIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            // Only a positive value, e.g. "1", turns sound on; "0", a missing extra or non-numeric
            // text means silent.
            boolean sound = (getIntFromIntentExtras(intent, "sound", 0) > 0);

            Log.d(TAG, "Sound has value " + sound);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(intentLaunch)
                    .setTicker(message)
                    .setSmallIcon(R.drawable.ic_stat_notify_alert);

            if (!sound) {
                // Clearing defaults and sound also drops vibration and lights.
                builder.setDefaults(0);
                builder.setSound(null);
            } else {
                // The flag becomes true only when the plist names a push sound and a raw resource
                // called notification_sound exists. The finally block then plays that resource.
                // Otherwise, including when reading the configuration throws, it falls back to the
                // default sound, vibration and lights.
                boolean setNotificationDefaults = false;
                String notificationUriString = null;

                try {
                    ARConfiguration configuration = ARConfiguration.getInstance();

                    if (!configuration.isConfigured()) {
                        configuration.readConfigurationPlist(context);
                    }

                    String packageName = context.getPackageName();
                    int soundResId = context.getResources().getIdentifier("notification_sound", "raw", packageName);

                    // The configured name is only checked for null; the sound played is always the
                    // resource notification_sound, addressed by numeric id.
                    if (configuration.getPushNotificationSound() != null) {
                        if (soundResId > 0) {
                            Log.d(TAG, "Setting notification sound");
                            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                            setNotificationDefaults = true;
                            notificationUriString = String.format("android.resource://%s/raw/%d", packageName,
                                    soundResId);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (setNotificationDefaults) {
                        Log.d(TAG, "URI String is " + notificationUriString);
                        builder.setSound(Uri.parse(notificationUriString));
                    }
                    else {
                        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                                | Notification.DEFAULT_LIGHTS);
                    }
                }
            }

            // The key is non-null only once the configuration has been read in this process; with
            // sound off nothing here reads it, so the event can go unlogged.
            String flurryApiKey = ARConfiguration.getInstance().getFlurryApiKey();
            if (flurryApiKey != null) {
                Map<String, String> flurryEventParams = new HashMap<String, String>();
                // Logged as the raw string extra, which is null when the push lacks it.
                flurryEventParams.put("identifier", intent.getExtras().getString("notification_id"));
                FlurryAgent.onStartSession(context, flurryApiKey);
                FlurryAgent.logEvent("Notification_Received", flurryEventParams);
                FlurryAgent.onEndSession(context);
                Log.d(TAG, "Logged event to Flurry");
            }

            // Posting with an id already shown replaces that notification.
            notificationManager.notify(id, builder.build());
        }
        setResultCode(Activity.RESULT_OK);
    }
}
