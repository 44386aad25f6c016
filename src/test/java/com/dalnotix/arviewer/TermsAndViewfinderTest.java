/*
 * Covers the way from launch to the camera viewfinder: the licence agreement on first run, its
 * acceptance stored in the "prefs" file under "termsAccepted", and the overlay and info buttons
 * that appear after that. The two static helpers build on each other, and VideoOnTargetTest uses
 * them to reach the viewfinder. Each start goes through AppHost.launchBehindLicence and then two
 * seconds of main-looper time.
 */
package com.dalnotix.arviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnotix.app.demo.R;
import com.dalnotix.arviewer.activities.BrowserActivity;
import com.dalnotix.arviewer.activities.InfoActivity;
import com.dalnotix.arviewer.activities.VideoPlayback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TermsAndViewfinderTest {

    /** Starts behind the licence check and waits out the splash screen. */
    static VideoPlayback startToCamera() {
        VideoPlayback activity = AppHost.launchBehindLicence().get();
        // This moves Robolectric's looper clock forward without any real waiting, so the two
        // seconds cost the test nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    @Test
    public void termsShowEulaOnFirstRunAndAcceptLeadsToViewfinderForGood() {
        VideoPlayback activity = startToCamera();
        TextView terms = activity.findViewById(R.id.textView);
        assertTrue(terms.getText().toString().startsWith("END USER LICENCE AGREEMENT\n"));
        // The info button is not in the view tree at all until the terms are accepted, so
        // findViewById returns null.
        assertNull(activity.findViewById(R.id.info_button));

        activity.findViewById(R.id.accept_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("termsAccepted", false));
        assertNull(activity.findViewById(R.id.accept_button));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_button).getVisibility());

        // A second start in the same test reads the stored flag, so no terms text is shown and the
        // info button appears at once.
        VideoPlayback second = startToCamera();
        assertNull(second.findViewById(R.id.textView));
        assertEquals(View.VISIBLE, second.findViewById(R.id.info_button).getVisibility());
    }

    /**
     * Clicks accept without checking, so it needs a start where the terms are still on screen; if
     * acceptance were already stored, accept_button would be null and performClick would throw a
     * NullPointerException.
     */
    static VideoPlayback startToViewfinder() {
        VideoPlayback activity = startToCamera();
        activity.findViewById(R.id.accept_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void viewfinderButtonsFollowConfigurationAndOpenTheirPages() {
        VideoPlayback activity = startToViewfinder();
        ShadowActivity shadow = shadowOf(activity);

        LinearLayout overlay = activity.findViewById(R.id.overlayButtons);
        // The configuration gives two overlay buttons, placed on the right edge and centred
        // vertically: the first opens the website, the second the PDF guide.
        assertEquals(2, overlay.getChildCount());
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                ((FrameLayout.LayoutParams) overlay.getLayoutParams()).gravity);

        overlay.getChildAt(0).performClick();
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://www.example.com/", browser.getStringExtra(BrowserActivity.URL_STRING_EXTRA));

        overlay.getChildAt(1).performClick();
        // The PDF viewer intent is only started once the queued tasks have run.
        AppHost.TASKS.runAll();
        Intent pdf = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertTrue(pdf.getData().getPath().endsWith("/guide.pdf"));

        activity.findViewById(R.id.info_button).performClick();
        assertEquals(InfoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
