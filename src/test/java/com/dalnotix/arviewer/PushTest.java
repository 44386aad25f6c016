/*
 * Tests push registration and incoming pushes. The registration service runs directly on the test
 * thread, with its result checked in the stored registration ID and in the web service's record.
 * Incoming pushes are sent as broadcasts, and the posted notifications are read back from the
 * notification manager.
 */
package com.dalnotix.arviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalnotix.app.demo.R;
import com.dalnotix.arviewer.activities.VideoPlayback;
import com.dalnotix.arviewer.gcm.GcmHelper;
import com.dalnotix.arviewer.gcm.GcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Calls onHandleIntent directly, so registration finishes synchronously before the next line
     * of the test.
     */
    private void runRegistrationService() {
        GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                ClassParameter.from(Intent.class, GcmIntentService.getRegisterIntent(mApp)));
    }

    /**
     * commit() writes synchronously, so the next service run already sees the new value.
     */
    private void setNotificationsWanted(boolean wanted) {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(GcmIntentService.PREF_KEY_NOTIFICATIONS, wanted).commit();
    }

    @Test
    public void registrationFollowsThePreference() {
        // With the preference still unset, the service registers.
        runRegistrationService();
        String id = GcmHelper.getRegistrationId(mApp);
        assertNotNull(id);
        // The web service records each registration as the app identifier, a space and the
        // registration ID.
        assertTrue(AppHost.webService().registrations().contains("com.dalnotix.app.demo " + id));

        // Registered and wanted: nothing to do
        runRegistrationService();
        assertEquals(id, GcmHelper.getRegistrationId(mApp));

        // Turning notifications off makes the next run unregister, which clears the stored ID.
        setNotificationsWanted(false);
        runRegistrationService();
        assertNull(GcmHelper.getRegistrationId(mApp));
    }

    @Test
    public void registrationIsNotStoredWhenWebServiceIsDown() {
        AppHost.webService().stop();
        try {
            // GcmHelper.register sends the ID before storing it, so the IOException from the
            // stopped web service skips storing it.
            runRegistrationService();
        } finally {
            AppHost.startWebService();
        }
        assertNull(GcmHelper.getRegistrationId(mApp));
    }

    private Intent push(String message, String sound) {
        // The broadcast is limited to the app's own package, so only its receiver handles it.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(mApp.getPackageName());
        if (message != null) {
            intent.putExtra("message", message);
        }
        // The notification ID travels as a string; "7" shows up as notification 7.
        return intent.putExtra("sound", sound).putExtra("notification_id", "7");
    }

    @Test
    public void pushWithMessagePostsNotificationWithCustomSound() {
        mApp.sendBroadcast(push("New video online", "1"));
        // Lets the main looper run the broadcast receiver before the notifications are checked.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("AR Viewer", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New video online", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("New video online", notification.tickerText.toString());
        // Sound "1" selects the app's bundled sound, addressed by its raw resource ID.
        assertEquals("android.resource://com.dalnotix.app.demo/raw/" + R.raw.notification_sound, notification.sound.toString());
        assertEquals(VideoPlayback.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void eachNotificationOpensWithItsOwnPush() {
        mApp.sendBroadcast(push("First video", "0"));
        // Only this push uses ID 8, so it gets a notification of its own.
        mApp.sendBroadcast(push("Second video", "0").putExtra("notification_id", "8"));
        // Same id: replaces the first notification
        mApp.sendBroadcast(push("Third video", "0"));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification's content intent carries the message of the push that posted it; ID 7
        // shows the later "Third video".
        assertEquals("Third video",
                shadowOf(shadowOf(manager).getNotification(7).contentIntent).getSavedIntent().getStringExtra("message"));
        assertEquals("Second video",
                shadowOf(shadowOf(manager).getNotification(8).contentIntent).getSavedIntent().getStringExtra("message"));
    }

    @Test
    public void pushWithoutMessagePostsNothing() {
        // A push without a message extra posts no notification, whatever its sound.
        mApp.sendBroadcast(push(null, "1"));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }
}
