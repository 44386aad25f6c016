/*
 * Tests the start-up of VideoPlayback, driven by AppHost past the licence check. The first test
 * checks a successful start: the button definitions are downloaded, and the splash view stays for
 * about two seconds before the GL view is added. The other two tests check that a stopped web
 * service, or no active network, each end in a specific alert dialog.
 */
package com.dalnotix.arviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dalnotix.arviewer.activities.VideoPlayback;
import com.dalnotix.arviewer.buttons.ButtonRendererDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ArStartUpTest {

    /**
     * The activity's content frame. Its first child is the splash view, and the GL view is added
     * as the second child.
     */
    private static ViewGroup content(VideoPlayback activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void startUpBehindLicenceDownloadsButtonsAndKeepsSplashForTwoSeconds() {
        VideoPlayback activity = AppHost.launchBehindLicence().get();

        assertNotNull(activity.getRenderer());
        // The demo__intro target comes from the button definitions that the web service serves
        // during start-up.
        assertNotNull(ButtonRendererDownloader.getInstance().getButtonRenderer().getImageTarget("demo__intro"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        View splash = content(activity).getChildAt(0);

        // At 1.9 s the splash is still showing and the GL view has not been added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(1, content(activity).getChildCount());

        // 200 ms later, 2.1 s in total, the splash is hidden and the GL view sits behind it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.INVISIBLE, splash.getVisibility());
        assertTrue(content(activity).getChildAt(1) instanceof GLSurfaceView);
        assertTrue(activity.getRenderer().mIsActive);
    }

    @Test
    public void webServiceDownEndsInDialog() {
        AppHost.webService().stop();
        try {
            AppHost.launchBehindLicence();
        } finally {
            // The web service is restarted even when the launch throws, so tests that run later
            // still reach it.
            AppHost.startWebService();
        }
        assertEquals("The AR web server could not be contacted.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void cloudRecoWithoutNetworkEndsInDialog() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network; the launch still runs, but CloudReco initialisation fails and the
        // renderer is left inactive.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        VideoPlayback activity = AppHost.launchBehindLicence().get();

        assertEquals("Failed to initialize CloudReco because the device has no network connection.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.getRenderer().mIsActive);
    }
}
