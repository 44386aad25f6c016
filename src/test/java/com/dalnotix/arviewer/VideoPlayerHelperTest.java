/*
 * Drives VideoPlayerHelper directly, with no activity, against movies registered with
 * ShadowMediaPlayer by URL. It checks the states on a surface texture from NOT_READY through
 * PLAYING, PAUSED and REACHED_END and back to NOT_READY after unloading. It also checks that
 * without a surface texture a movie loads but can only play fullscreen, and that a failing data
 * source leaves ERROR.
 */
package com.dalnotix.arviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalnotix.arviewer.videoplayback.VideoPlayerHelper;
import com.dalnotix.arviewer.videoplayback.VideoPlayerHelper.MEDIA_STATE;
import com.dalnotix.arviewer.videoplayback.VideoPlayerHelper.MEDIA_TYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerHelperTest {

    /**
     * The same URL as VideoOnTargetTest's movie, which registers it through addMovie.
     */
    static final String MOVIE = "https://media.example.com/videos/intro.mp4";

    static void addMovie(String url, int durationMs) {
        // The second MediaInfo argument is the preparation delay; 0 means preparation finishes as
        // soon as the main looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    @Test
    public void movieOnTexturePlaysPausesAndReachesTheEnd() {
        addMovie(MOVIE, 10000);
        VideoPlayerHelper helper = new VideoPlayerHelper();
        helper.init();
        assertTrue(helper.setupSurfaceTexture(1));

        // This asks to play at once from 2000 ms. The helper stays NOT_READY until the looper
        // delivers the prepared callback, then plays from position 2000.
        assertTrue(helper.load(MOVIE, MEDIA_TYPE.ON_TEXTURE_FULLSCREEN, true, 2000));
        assertEquals(MEDIA_STATE.NOT_READY, helper.getStatus());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MEDIA_STATE.PLAYING, helper.getStatus());
        assertTrue(helper.isPlayableOnTexture());
        assertEquals(2000, helper.getCurrentPosition());

        assertTrue(helper.pause());
        assertEquals(MEDIA_STATE.PAUSED, helper.getStatus());

        assertTrue(helper.play(false, -1));
        // A 10000 ms movie started at 2000 needs 8000 ms more to reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
        assertEquals(MEDIA_STATE.REACHED_END, helper.getStatus());

        helper.unload();
        assertEquals(MEDIA_STATE.NOT_READY, helper.getStatus());
        // After unloading, seeking and fullscreen play both fail until the next load.
        assertFalse(helper.seekTo(0));
        assertFalse(helper.isPlayableFullscreen());
    }

    @Test
    public void withoutSurfaceTextureMovieIsOnlyPlayableFullscreen() {
        VideoPlayerHelper helper = new VideoPlayerHelper();
        helper.init();

        // No surface texture was set up, so loading succeeds but only fullscreen play is allowed,
        // and playing on the texture returns false.
        assertTrue(helper.load(MOVIE, MEDIA_TYPE.ON_TEXTURE_FULLSCREEN, true, 0));
        assertFalse(helper.isPlayableOnTexture());
        assertTrue(helper.isPlayableFullscreen());
        assertFalse(helper.play(false, 0));
    }

    @Test
    public void unknownMovieEndsInError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(MOVIE), new java.io.IOException("no such movie"));
        VideoPlayerHelper helper = new VideoPlayerHelper();
        helper.setupSurfaceTexture(1);

        // Loading fails, the status becomes ERROR, and not even fullscreen play is offered.
        assertFalse(helper.load(MOVIE, MEDIA_TYPE.ON_TEXTURE_FULLSCREEN, true, 0));
        assertEquals(MEDIA_STATE.ERROR, helper.getStatus());
        assertFalse(helper.isPlayableFullscreen());
    }
}
