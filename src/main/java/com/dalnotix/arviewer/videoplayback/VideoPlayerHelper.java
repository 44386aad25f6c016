/*
 * Tracks one movie through MEDIA_STATE and decides whether it plays on the GL texture or full
 * screen. load() either prepares a MediaPlayer that draws into a SurfaceTexture, or only records
 * the movie for FullscreenPlayback. The player's prepared, completion and error callbacks then
 * move the state forward. setupSurfaceTexture must run before load() for playback on the texture,
 * and setActivity before any full-screen play(). A single lock keeps the player and its state
 * consistent between callers and the callbacks.
 */
package com.dalnotix.arviewer.videoplayback;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import com.dalnotix.arviewer.activities.FullscreenPlayback;
import com.dalnotix.arviewer.activities.VideoPlayback;
import com.dalnotix.arviewer.logging.DebugLog;

/**
 * Plays one movie on the video texture of the renderer through a MediaPlayer bound to a
 * SurfaceTexture, or hands it to FullscreenPlayback.
 */
public class VideoPlayerHelper implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    // States of the movie, passed to the native renderer as numbers.
    public enum MEDIA_STATE {
        /**
         * These numbers are what getNumericType() returns.
         */
        REACHED_END(0), PAUSED(1), PLAYING(3), READY(4), NOT_READY(5), ERROR(6);

        private final int mType;

        MEDIA_STATE(int type) {
            mType = type;
        }

        public int getNumericType() {
            return mType;
        }
    }

    // Where a movie may be played.
    public enum MEDIA_TYPE {
        ON_TEXTURE_FULLSCREEN, FULLSCREEN
    }

    // Request code of FullscreenPlayback, checked in VideoPlayback.onActivityResult.
    public static final int FULLSCREEN_REQUEST_CODE = 1;

    /**
     * Non-null only while a movie is loaded for playback on the texture.
     */
    private MediaPlayer mMediaPlayer;
    private MEDIA_TYPE mVideoType;
    private MEDIA_STATE mCurrentState = MEDIA_STATE.NOT_READY;
    private SurfaceTexture mSurfaceTexture;
    private String mMovieName;
    private boolean mShouldPlayImmediately;
    private int mSeekPosition;
    private VideoPlayback mParentActivity;
    /**
     * Every access to mMediaPlayer and mCurrentState that changes them, or the player calls that
     * depend on them, takes this lock.
     */
    private final Object mMediaPlayerLock = new Object();

    public boolean init() {
        return true;
    }

    /**
     * unload() runs first, so the player stops drawing into the SurfaceTexture before it is
     * released. Once it is gone, later load() calls fall back to FULLSCREEN.
     */
    public boolean deinit() {
        unload();
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        return true;
    }

    public void setActivity(VideoPlayback activity) {
        mParentActivity = activity;
    }

    /**
     * Loads a movie (a URL or a file). ON_TEXTURE_FULLSCREEN prepares a player on the texture
     * when one is set up; FULLSCREEN only keeps the name for FullscreenPlayback.
     */
    public boolean load(String filename, MEDIA_TYPE requestedType, boolean playOnTextureImmediately,
            int seekPosition) {
        synchronized (mMediaPlayerLock) {
            // A movie that is already loaded is unloaded, which releases its player, so only one
            // player ever exists.
            if (mCurrentState != MEDIA_STATE.NOT_READY) {
                unload();
            }
            mMovieName = filename;
            mVideoType = requestedType;
            mShouldPlayImmediately = playOnTextureImmediately;
            mSeekPosition = seekPosition;

            // When no SurfaceTexture exists, a request for the texture is quietly turned into
            // FULLSCREEN. The movie counts as READY without any player.
            if (requestedType == MEDIA_TYPE.FULLSCREEN || mSurfaceTexture == null) {
                mVideoType = MEDIA_TYPE.FULLSCREEN;
                mCurrentState = MEDIA_STATE.READY;
                return true;
            }

            try {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(filename);
                Surface surface = new Surface(mSurfaceTexture);
                mMediaPlayer.setSurface(surface);
                // The player keeps its own reference to the surface
                surface.release();
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnErrorListener(this);
                // Preparation runs asynchronously. The state stays NOT_READY, and so
                // isPlayableOnTexture() stays false, until onPrepared() accepts this player.
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                DebugLog.LOGE("Error while creating the MediaPlayer: " + e.toString());
                mCurrentState = MEDIA_STATE.ERROR;
                return false;
            }
            return true;
        }
    }

    public boolean unload() {
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer != null) {
                try {
                    // stop() can throw in some player states; release() must still happen, so the
                    // exception is only logged.
                    mMediaPlayer.stop();
                } catch (Exception e) {
                    DebugLog.LOGE("Could not stop playback");
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            mCurrentState = MEDIA_STATE.NOT_READY;
            mVideoType = null;
            return true;
        }
    }

    /**
     * Playable on the texture means a player exists in READY, PLAYING, PAUSED or REACHED_END.
     */
    public boolean isPlayableOnTexture() {
        return mMediaPlayer != null && mVideoType == MEDIA_TYPE.ON_TEXTURE_FULLSCREEN
                && mCurrentState != MEDIA_STATE.NOT_READY && mCurrentState != MEDIA_STATE.ERROR;
    }

    public boolean isPlayableFullscreen() {
        return mVideoType != null && mCurrentState != MEDIA_STATE.NOT_READY
                && mCurrentState != MEDIA_STATE.ERROR;
    }

    public MEDIA_STATE getStatus() {
        return mCurrentState;
    }

    /**
     * Returns -1 when the movie is not playable on the texture, including while the player is
     * still preparing.
     */
    public int getVideoWidth() {
        return isPlayableOnTexture() ? mMediaPlayer.getVideoWidth() : -1;
    }

    public int getVideoHeight() {
        return isPlayableOnTexture() ? mMediaPlayer.getVideoHeight() : -1;
    }

    public int getCurrentPosition() {
        synchronized (mMediaPlayerLock) {
            return isPlayableOnTexture() ? mMediaPlayer.getCurrentPosition() : -1;
        }
    }

    /**
     * Plays on the texture, or full screen in FullscreenPlayback. A seek position of -1 keeps
     * the current position.
     */
    public boolean play(boolean fullScreen, int seekPosition) {
        if (fullScreen) {
            if (!isPlayableFullscreen()) {
                return false;
            }
            // The position is read before pause(). It is -1 when the movie is not on the texture,
            // and Math.max below turns that into 0, so a FULLSCREEN-only movie starts from the
            // beginning.
            int position = (seekPosition == -1) ? getCurrentPosition() : seekPosition;
            // Stops texture playback so the movie does not play behind FullscreenPlayback. The
            // call has no effect when nothing is playing.
            pause();
            Intent intent = new Intent(mParentActivity, FullscreenPlayback.class);
            intent.putExtra("movieName", mMovieName);
            intent.putExtra("currentSeekPosition", Math.max(position, 0));
            intent.putExtra("targetName", mParentActivity.getRenderer().getCurrentTarget());
            intent.putExtra("requestedOrientation", mParentActivity.getRequestedOrientation());
            intent.putExtra("shouldPlayImmediately", true);
            mParentActivity.startActivityForResult(intent, FULLSCREEN_REQUEST_CODE);
            return true;
        }

        synchronized (mMediaPlayerLock) {
            if (!isPlayableOnTexture()) {
                return false;
            }
            // -1 means no seek, so the player resumes from where it is.
            if (seekPosition != -1) {
                mMediaPlayer.seekTo(seekPosition);
            }
            mMediaPlayer.start();
            mCurrentState = MEDIA_STATE.PLAYING;
            return true;
        }
    }

    public boolean pause() {
        synchronized (mMediaPlayerLock) {
            // Returns false, and leaves the state unchanged, unless the player is actually
            // playing.
            if (isPlayableOnTexture() && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mCurrentState = MEDIA_STATE.PAUSED;
                return true;
            }
            return false;
        }
    }

    public boolean seekTo(int position) {
        synchronized (mMediaPlayerLock) {
            if (!isPlayableOnTexture()) {
                return false;
            }
            mMediaPlayer.seekTo(position);
            return true;
        }
    }

    /**
     * Creates the SurfaceTexture on the renderer's video texture; false when it can't.
     */
    public boolean setupSurfaceTexture(int textureID) {
        try {
            // The texture ID must name a texture of the current GL context.
            mSurfaceTexture = new SurfaceTexture(textureID);
            return true;
        } catch (Exception e) {
            DebugLog.LOGE("Could not create a SurfaceTexture: " + e.toString());
            mSurfaceTexture = null;
            return false;
        }
    }

    // Latches the newest video frame into the texture (on the GL thread).
    public void updateVideoData() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.updateTexImage();
        }
    }

    public void getSurfaceTextureTransformMatrix(float[] matrix) {
        if (mSurfaceTexture != null) {
            // Fills a 4×4 matrix given as 16 floats. When no SurfaceTexture exists, the array is
            // left untouched.
            mSurfaceTexture.getTransformMatrix(matrix);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        synchronized (mMediaPlayerLock) {
            // A callback from a player that has since been unloaded or replaced is ignored, so it
            // cannot change the current movie's state.
            if (mediaPlayer != mMediaPlayer) {
                return;
            }
            mCurrentState = MEDIA_STATE.READY;
            // The seek from load() is applied only here, because the player cannot seek before it
            // is prepared. 0 is skipped.
            if (mSeekPosition > 0) {
                mMediaPlayer.seekTo(mSeekPosition);
            }
            if (mShouldPlayImmediately) {
                mMediaPlayer.start();
                mCurrentState = MEDIA_STATE.PLAYING;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        synchronized (mMediaPlayerLock) {
            if (mediaPlayer == mMediaPlayer) {
                mCurrentState = MEDIA_STATE.REACHED_END;
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        synchronized (mMediaPlayerLock) {
            if (mediaPlayer != mMediaPlayer) {
                return false;
            }
            DebugLog.LOGE("Error while playing the movie on the texture (" + what + ", " + extra + ")");
            mCurrentState = MEDIA_STATE.ERROR;
            // Returning true marks the error as handled, so the player does not also call
            // onCompletion, and the state stays ERROR.
            return true;
        }
    }
}
