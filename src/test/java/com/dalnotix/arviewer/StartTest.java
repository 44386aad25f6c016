/*
 * Launches the app's start activity through AppHost and checks its first state: a splash image as
 * the first child of the content view, six loaded textures and a started push registration
 * service.
 */
package com.dalnotix.arviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalnotix.app.demo.R;
import com.dalnotix.arviewer.activities.VideoPlayback;
import com.dalnotix.arviewer.gcm.GcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsSplashLoadsTexturesAndStartsPushRegistration() {
        VideoPlayback activity = AppHost.launch().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The splash must be child 0 of the content view, so it has to be added before any other
        // content.
        ImageView splash = (ImageView) content.getChildAt(0);
        assertEquals(R.drawable.splash_screen_video_playback, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(6, activity.getTextureCount());
        assertEquals(GcmIntentService.ACTION_GCM_REGISTER, shadowOf(activity).getNextStartedService().getAction());
    }
}
