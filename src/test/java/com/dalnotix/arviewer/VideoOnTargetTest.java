/*
 * Plays the movie tied to a recognised target, inside VideoPlayback and in FullscreenPlayback.
 * Setup registers a 60 s movie with ShadowMediaPlayer, accepts the terms once, launches a fresh
 * VideoPlayback, makes the renderer shadow report TARGET in view and draws one frame, so each test
 * starts with the movie playing on the target. Frames are drawn only by calling onDrawFrame
 * directly, and time moves only through idleFor on the main looper, so tests step tracking,
 * playback and timers by hand. Touches are sent straight to Activity.onTouchEvent at fractions of
 * the screen.
 */
package com.dalnotix.arviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.dalnotix.app.demo.R;
import com.dalnotix.arviewer.activities.BrowserActivity;
import com.dalnotix.arviewer.activities.FullscreenPlayback;
import com.dalnotix.arviewer.activities.VideoPlayback;
import com.dalnotix.arviewer.content.PdfHandler;
import com.dalnotix.arviewer.videoplayback.VideoPlaybackRenderer;
import com.dalnotix.arviewer.videoplayback.VideoPlayerHelper;
import com.dalnotix.arviewer.videoplayback.VideoPlayerHelper.MEDIA_STATE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

import stubs.natives.ShadowVideoPlaybackRenderer;

@RunWith(RobolectricTestRunner.class)
public class VideoOnTargetTest {

    private static final String TARGET = "demo__intro";
    private static final String MOVIE = "https://media.example.com/videos/intro.mp4";

    /**
     * Kept so tests can pause, stop, restart and resume the activity the way the system would
     * around a fullscreen screen.
     */
    private ActivityController<VideoPlayback> mController;
    private VideoPlayback mActivity;
    private VideoPlaybackRenderer mRenderer;
    /**
     * Read from the activity's private mVideoPlayerHelper field by reflection; its status and
     * position are what the tests check.
     */
    private VideoPlayerHelper mHelper;
    /**
     * The parent of the info button is the viewfinder layer; it is INVISIBLE while the target is
     * tracked and VISIBLE once it is lost.
     */
    private View mViewFinder;

    @Before
    public void startWithTargetInView() {
        VideoPlayerHelperTest.addMovie(MOVIE, 60000);
        // This first start stores the acceptance, so the launch on the next line goes straight
        // past the terms to the viewfinder.
        TermsAndViewfinderTest.startToViewfinder();
        mController = AppHost.launchBehindLicence();
        mActivity = mController.get();
        idle(2000);
        mRenderer = mActivity.getRenderer();
        mHelper = ReflectionHelpers.getField(mActivity, "mVideoPlayerHelper");
        mViewFinder = (View) mActivity.findViewById(R.id.info_button).getParent();
        // The GL thread creates the surface before it draws
        mRenderer.onSurfaceCreated(null, null);
        ShadowVideoPlaybackRenderer.showTarget(TARGET);
        mRenderer.onDrawFrame(null);
        // idle(0) runs the work posted by the first frame without moving the clock.
        idle(0);
    }

    private static void idle(long ms) {
        // Moves the looper clock by ms and runs every task due by then; 0 runs only tasks that are
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, float x, float y) {
        touch(mActivity, action, x, y);
    }

    private static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state. Calling onTouchEvent on the
        // activity skips the view tree, so the activity's own gesture handling gets the event.
        activity.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Taps at a fraction of the view, which the target covers. */
    private void tapTarget(float fx, float fy) {
        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        touch(MotionEvent.ACTION_DOWN, fx * metrics.widthPixels, fy * metrics.heightPixels);
        touch(MotionEvent.ACTION_UP, fx * metrics.widthPixels, fy * metrics.heightPixels);
        // Waits 10 ms past the double-tap timeout, so any handling that waits out that timeout to
        // rule out a second tap has run before the result is checked.
        idle(ViewConfiguration.getDoubleTapTimeout() + 10);
    }

    @Test
    public void targetInViewPlaysItsMovieAndTrackingDrivesPauseResumeAndReplay() throws InterruptedException {
        assertEquals(MEDIA_STATE.PLAYING, mHelper.getStatus());
        assertEquals(View.INVISIBLE, mViewFinder.getVisibility());

        // The button texture follows the playback position
        for (int i = 0; i < 100 && mActivity.getTexture(mActivity.getTextureCount() - 1).mWidth != 1280; i++) {
            Thread.sleep(10);
            mRenderer.onDrawFrame(null);
        }
        assertEquals(1280, mActivity.getTexture(mActivity.getTextureCount() - 1).mWidth);

        ShadowVideoPlaybackRenderer.hideTarget();
        mRenderer.onDrawFrame(null);
        // After 400 ms without the target the movie still plays but the viewfinder is back; by 600
        // ms it has paused. So pausing waits for the target to stay lost for between 400 and 600
        // ms.
        idle(400);
        mRenderer.onDrawFrame(null);
        assertEquals(MEDIA_STATE.PLAYING, mHelper.getStatus());
        assertEquals(View.VISIBLE, mViewFinder.getVisibility());
        idle(200);
        mRenderer.onDrawFrame(null);
        assertEquals(MEDIA_STATE.PAUSED, mHelper.getStatus());

        ShadowVideoPlaybackRenderer.showTarget(TARGET);
        mRenderer.onDrawFrame(null);
        // Finding the target again resumes playback and hides the viewfinder in the same frame.
        assertEquals(MEDIA_STATE.PLAYING, mHelper.getStatus());
        assertEquals(View.INVISIBLE, mViewFinder.getVisibility());

        // 60000 ms covers the whole 60 s movie, so it has reached the end. At 15 s after that
        // check it is still at the end, and 100 ms later it plays again from position 0, so replay
        // starts after a fixed pause.
        idle(60000);
        mRenderer.onDrawFrame(null);
        assertEquals(MEDIA_STATE.REACHED_END, mHelper.getStatus());
        idle(15000);
        mRenderer.onDrawFrame(null);
        assertEquals(MEDIA_STATE.REACHED_END, mHelper.getStatus());
        idle(100);
        mRenderer.onDrawFrame(null);
        assertEquals(MEDIA_STATE.PLAYING, mHelper.getStatus());
        assertEquals(0, mHelper.getCurrentPosition());
    }

    @Test
    public void tapOnTargetButtonsRunsTheirActions() {
        ShadowActivity shadow = shadowOf(mActivity);

        // "Website" at 40..240 x 40..120 of 1280 x 720
        tapTarget(0.1f, 0.1f);
        // Since the target covers the view, 0.1 x 0.1 maps to 128 x 72 in the 1280 x 720 movie,
        // inside the Website box.
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://www.example.com/", browser.getStringExtra(BrowserActivity.URL_STRING_EXTRA));

        // "Call us" at 40..240 x 600..680, shown for the first 10 s
        tapTarget(0.1f, 0.9f);
        // 0.9 of 720 is 648, inside 600..680. Setup has played well under 10 s, so the Call us
        // button is still shown.
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+15550100", call.getDataString());

        // No button there
        tapTarget(0.5f, 0.5f);
        // 640 x 360 lies in no button box, so no activity starts.
        assertEquals(null, shadow.getNextStartedActivity());
    }

    @Test
    public void doubleTapGoesFullscreenAndPlaybackResumesAtItsPosition() {
        // Plays 1000 ms, and the 50 ms gap between the taps brings this to 1050, so the seek
        // position is read at the second tap.
        idle(1000);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        idle(50);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);

        // The fullscreen screen is started for a result with request code 1, so the position can
        // come back through onActivityResult.
        ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        Intent intent = request.intent;
        assertEquals(FullscreenPlayback.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, request.requestCode);
        assertEquals(MOVIE, intent.getStringExtra("movieName"));
        assertEquals(1050, intent.getIntExtra("currentSeekPosition", -1));
        assertEquals(TARGET, intent.getStringExtra("targetName"));
        assertTrue(intent.getBooleanExtra("shouldPlayImmediately", false));
        // The AR activity is paused and stopped, as it would be when the fullscreen screen covers
        // it.
        mController.pause().stop();

        ActivityController<FullscreenPlayback> fullscreen = Robolectric.buildActivity(FullscreenPlayback.class, intent).setup();
        // Robolectric creates no real surface, so surfaceCreated is called by hand; playback
        // starts from there.
        fullscreen.get().surfaceCreated(null);
        idle(2000);
        fullscreen.get().onBackPressed();
        Activity finished = fullscreen.get();
        assertTrue(finished.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(finished).getResultCode());
        Intent result = shadowOf(finished).getResultIntent();
        int position = result.getIntExtra("currentSeekPosition", -1);
        // It started at 1050 and played 2000 ms, so the returned position is at least 3000.
        assertTrue(position >= 3000);
        fullscreen.pause().stop().destroy();

        // Delivers the result to the AR activity before it restarts; after one frame the helper
        // plays again at exactly the returned position.
        shadowOf(mActivity).receiveResult(intent, Activity.RESULT_OK, result);
        mController.restart().resume();
        mRenderer.onDrawFrame(null);
        idle(0);
        assertEquals(MEDIA_STATE.PLAYING, mHelper.getStatus());
        assertEquals(position, mHelper.getCurrentPosition());
    }

    @Test
    public void pdfPausesPlayingVideoAndUnreachablePdfShowsError() {
        // The address is built from the webservice.host system property and points to a file that
        // does not exist. show() pauses the playing movie once idle(0) has run, before any
        // download result is known.
        new PdfHandler(mActivity, "http://" + System.getProperty("webservice.host") + "/files/missing.pdf").show();
        idle(0);
        assertEquals(MEDIA_STATE.PAUSED, mHelper.getStatus());

        // The download runs as a queued task; when it fails, an error dialog is shown and no
        // viewer is started.
        AppHost.TASKS.runAll();
        assertEquals("The PDF could not be downloaded.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void fullscreenTapRunsButtonAndEndReturnsPosition() throws InterruptedException {
        Intent intent = new Intent(mActivity, FullscreenPlayback.class)
                .putExtra("movieName", MOVIE).putExtra("targetName", TARGET)
                .putExtra("shouldPlayImmediately", true);
        ActivityController<FullscreenPlayback> controller = Robolectric.buildActivity(FullscreenPlayback.class, intent).setup();
        FullscreenPlayback fullscreen = controller.get();
        fullscreen.surfaceCreated(null);
        idle(0);
        ImageView buttonLayer = fullscreen.findViewById(R.id.buttons_view);
        // The button layer follows the position on a timer of its own
        for (int i = 0; i < 100 && buttonLayer.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertEquals(1280, ((BitmapDrawable) buttonLayer.getDrawable()).getBitmap().getWidth());

        View screen = fullscreen.findViewById(R.id.screen);
        // "Website" at 40..240 x 40..120 of 1280 x 720
        touch(fullscreen, MotionEvent.ACTION_DOWN, screen.getWidth() * 0.1f, screen.getHeight() * 0.1f);
        touch(fullscreen, MotionEvent.ACTION_UP, screen.getWidth() * 0.1f, screen.getHeight() * 0.1f);
        idle(ViewConfiguration.getDoubleTapTimeout() + 10);
        Intent browser = shadowOf(fullscreen).getNextStartedActivity();
        assertEquals("https://www.example.com/", browser.getStringExtra(BrowserActivity.URL_STRING_EXTRA));

        // Past the 60 s movie length, the screen finishes by itself and returns a position of more
        // than 59000.
        idle(60000);
        assertTrue(fullscreen.isFinishing());
        assertTrue(shadowOf(fullscreen).getResultIntent().getIntExtra("currentSeekPosition", -1) > 59000);
        controller.pause().stop().destroy();
    }

    @Test
    public void fullscreenPlayerErrorsEndPlaybackWithoutCrash() {
        // A movie that cannot be opened goes back to the caller
        String missing = "https://media.example.com/videos/missing.mp4";
        // The IOException makes setting the data source fail. The screen then finishes at once
        // with RESULT_OK, so the caller gets a normal result and not a cancellation.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("Not found"));
        ActivityController<FullscreenPlayback> controller = Robolectric.buildActivity(FullscreenPlayback.class,
                new Intent(mActivity, FullscreenPlayback.class).putExtra("movieName", missing)).setup();
        controller.get().surfaceCreated(null);
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        controller.pause().stop().destroy();

        // The player fails while the screen is paused, then the screen comes back
        String broken = "https://media.example.com/videos/broken.mp4";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // The error is due 2 s into playback, while the screen is paused for 3 s.
        info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), info);
        controller = Robolectric.buildActivity(FullscreenPlayback.class, new Intent(mActivity, FullscreenPlayback.class)
                .putExtra("movieName", broken).putExtra("shouldPlayImmediately", true)).setup();
        controller.get().surfaceCreated(null);
        idle(0);
        controller.pause();
        idle(3000);
        controller.resume();
        // Resuming after the error must neither crash nor finish the screen.
        assertFalse(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }
}
