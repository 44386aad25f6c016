package com.dalnotix.arviewer.videoplayback;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.dalnotix.arviewer.activities.VideoPlayback;
import com.dalnotix.arviewer.buttons.ButtonRenderer;
import com.dalnotix.arviewer.buttons.ImageTarget;
import com.dalnotix.arviewer.configuration.ARConfiguration;
import com.vuforia.Vuforia;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs once per GL frame: renders through native code, follows the tracked target, and loads,
 * resumes, pauses or restarts its video and button texture.
 */
public class VideoPlaybackRenderer implements GLSurfaceView.Renderer {
    // Used to pass GL matrix to native code:
    private float[] mTexCoordTransformationMatrix;

    // Native function for initializing the renderer.
    public native void initRendering();

    // Native function to update the renderer.
    public native void updateRendering(int width, int height);

    // The video player helper object that provides the methods
    // to control the playback, etc:
    private VideoPlayerHelper mVideoPlayerHelper;
    /**
     * Media type for deferred loads; it falls back to FULLSCREEN when surface texture setup fails
     * in onSurfaceCreated.
     */
    private VideoPlayerHelper.MEDIA_TYPE mCanRequestType;
    /**
     * Set through setVideoIsPaused; while true, a PAUSED video is not resumed when its target is
     * found again.
     */
    private boolean mVideoIsPaused;

    // Resource name of the most recent movie file we've been asked to
    // load
    private String mMovieName;

    // Position from which we should start playing the movie file
    private int mSeekPosition;

    // Whether we should start playing it immediately or not
    private boolean mShouldPlayImmediately;
    // Uptime in millis at which tracking was lost, or -1 while tracking
    private long mLostTrackingSince;

    // Keeps track of whether we've already requested video load
    private boolean mLoadRequested;

    // The activity hosting the playback
    private VideoPlayback mVideoPlayback;

    public static final String TAG = "VideoPlaybackRenderer";

    // Button renderer and current target for button re-rendering.
    private ButtonRenderer mButtonRenderer;
    /**
     * Comes from getCurrentTargetName and is kept after tracking is lost, so the button logic
     * still sees the last target.
     */
    private String mCurrentTarget;
    /**
     * Movie URL now loaded. A target resolving to the same URL continues playback instead of
     * reloading.
     */
    private String mCurrentMovieSource;
    /**
     * onDrawFrame does nothing while this is false.
     */
    public boolean mIsActive = false;
    /**
     * Position used to reload after NOT_READY. It is reset to 0 once the end is reached.
     */
    private int mLastPosition;
    /**
     * Uptime at which REACHED_END was first seen, or -1; drives the 15 s replay.
     */
    private long mVideoFinishedPlaying = -1;
    /**
     * Makes Play_Movie log once per loaded movie. It is cleared when a new source starts.
     */
    private boolean mLoggedPlaybackStarted;

    /**
     * null makes the next PLAYING frame always regenerate the button texture. The background
     * thread in generateNewButtonTexture reads it too.
     */
    private volatile String mLastButtonState = "";
    /**
     * Target that last got the 1x1 placeholder, so it is pushed once per target. It is cleared
     * when tracking is lost.
     */
    private String mEmptyButtonTextureSetFor;
    /**
     * Written by the background thread in generateNewButtonTexture, then handed over and cleared
     * on the GL thread in onDrawFrame, both under the renderer's lock.
     */
    private Texture mButtonTextureUpdateAvailable;

    /**
     * A load requested before a helper or surface exists is held until onSurfaceCreated or
     * onSurfaceChanged.
     */
    public VideoPlaybackRenderer(VideoPlayback playback, ButtonRenderer buttonRenderer) {
        mVideoPlayback = playback;
        mVideoPlayerHelper = null;
        mMovieName = null;
        mTexCoordTransformationMatrix = new float[16];
        mButtonRenderer = buttonRenderer;
        mMovieName = "";
        mCanRequestType = VideoPlayerHelper.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
        mSeekPosition = 0;
        mShouldPlayImmediately = false;
        mLostTrackingSince = -1;
        mLoadRequested = false;
    }

    // Store the player helper object passed from the main activity
    public void setVideoPlayerHelper(int target,
            VideoPlayerHelper newVideoPlayerHelper) {
        // Remember the video player helper object:
        mVideoPlayerHelper = newVideoPlayerHelper;
    }

    // Called when the surface is created or recreated.
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Call native function to initialize rendering:
        initRendering();

        // Call Vuforia function to (re)initialize rendering after first use
        // or after OpenGL ES context was lost (e.g. after onPause/onResume):
        Vuforia.onSurfaceCreated();

        // Without a helper, a pending load stays pending.
        if (mVideoPlayerHelper != null) {
            // The VideoPlayerHelper needs to setup the surface texture:
            if (mVideoPlayerHelper.setupSurfaceTexture(getVideoTextureID(0))) {
                mCanRequestType = VideoPlayerHelper.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
            } else {
                // Surface texture setup failed, so later deferred loads request fullscreen
                // playback instead.
                mCanRequestType = VideoPlayerHelper.MEDIA_TYPE.FULLSCREEN;
            }

            // A load was requested before the video player was instantiated:
            if (mLoadRequested) {
                mVideoPlayerHelper.load(mMovieName, mCanRequestType,
                        mShouldPlayImmediately, mSeekPosition);
                // Cleared so onSurfaceChanged does not load the same movie a second time.
                mLoadRequested = false;
            }
        }
    }

    // Called when the surface changed size.
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        updateRendering(width, height);

        // Call Vuforia function to handle render surface size changes:
        Vuforia.onSurfaceChanged(width, height);
        Log.v(TAG, "In onSurfaceChanged");
        // Covers a request made after onSurfaceCreated, or one made while no helper was set there.
        if (mLoadRequested && mVideoPlayerHelper != null) {
            Log.v(TAG, "Calling mVideoPlayerHelper.load");
            mVideoPlayerHelper.load(mMovieName, mCanRequestType,
                        mShouldPlayImmediately, mSeekPosition);
            mLoadRequested = false;
        }        
    }

    /**
     * Builds the bitmap off the GL thread. The texture reaches the activity only on a later
     * onDrawFrame; a newer result overwrites one not yet consumed, and a result for a button set
     * that is no longer current is dropped.
     */
    public void generateNewButtonTexture(final ImageTarget imageTarget, final int position) {
        final String buttonState = mLastButtonState;
        Thread updateButtonTextureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = imageTarget.getBitmap(mVideoPlayback, position);
                Texture texture = Texture.textureFromBitmap(bitmap);
                synchronized (VideoPlaybackRenderer.this) {
                    if (buttonState.equals(mLastButtonState))
                        mButtonTextureUpdateAvailable = texture;
                }
            }
        });

        updateButtonTextureThread.start();
    }

    // Called to draw the current frame.
    @Override
    public void onDrawFrame(GL10 gl) {
        if (!mIsActive)
            return;

        // Buttons follow only a PLAYING video. The playback position selects which button set
        // applies.
        if (mButtonRenderer != null && mCurrentTarget != null && mVideoPlayerHelper != null) {
            if (mVideoPlayerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING) {
                ImageTarget imageTarget = mButtonRenderer.getImageTarget(mCurrentTarget);
                if (imageTarget != null) {
                    int position = mVideoPlayerHelper.getCurrentPosition();
                    String buttonState = imageTarget.buttonSetString(position);
                    if (mLastButtonState == null || !buttonState.equals(mLastButtonState)) {
                        mLastButtonState = buttonState;
                        generateNewButtonTexture(imageTarget, position);
                    }
                }
                else if (mEmptyButtonTextureSetFor == null || !mEmptyButtonTextureSetFor.equals(mCurrentTarget)) {
                    // The target has no ImageTarget, so a 1x1 bitmap replaces the previous
                    // target's buttons, once per target.
                    mEmptyButtonTextureSetFor = mCurrentTarget;
                    Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    mVideoPlayback.updateButtonTexture(bitmap);
                }
            }
        }

        // Picks up a texture finished by generateNewButtonTexture since the last frame.
        synchronized (this) {
            if (mButtonTextureUpdateAvailable != null) {
                mVideoPlayback.updateButtonTexture(mButtonTextureUpdateAvailable);
                mButtonTextureUpdateAvailable = null;
            }
        }

        if (mVideoPlayerHelper != null) {
            if (mVideoPlayerHelper.isPlayableOnTexture()) {
                // We can render the video frame into the dedicated texture.
                // First, we need to update the IN_TEXTURE_COORDS buffer for this video
                // frame, because this data did not yet reach the native code
                // at this point. Just reset the status since the status of the
                // VideoPlayerHelper may have changed since the last frame,
                // e.g. due to a change in the application state and the consequent pause
                // of the video playback.
                if (mVideoPlayerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING) {
                    mVideoPlayerHelper.updateVideoData();
                }

                // Now we can render the video texture:
                mVideoPlayerHelper.getSurfaceTextureTransformMatrix(mTexCoordTransformationMatrix);
                // Every native call in this class uses video index 0.
                setVideoDimensions(0, mVideoPlayerHelper.getVideoWidth(),
                        mVideoPlayerHelper.getVideoHeight(), mTexCoordTransformationMatrix);
            }

            // Propagate current play-back state to the native code:
            setStatus(0, mVideoPlayerHelper.getStatus().getNumericType());
        }

        // Call our native function to render content from OpenGL context
        // and rendering the input camera preview
        renderFrame();

        // Call our native function to see if the target currently being tracked
        if (isTracking(0)) {
            mCurrentTarget = getCurrentTargetName();
            mLostTrackingSince = -1;

            if (mVideoPlayerHelper != null) {

                // Only names with exactly one "__" yield a source. For example, "x__abc" with base
                // "B" and extension "mp4" gives "Babc.mp4".
                String movieSource = getMovieSource(mCurrentTarget);

                if (movieSource != null) {

                    // Retrieve current playback state from the VideoPlayerHelper object:
                    VideoPlayerHelper.MEDIA_STATE mediaState =
                        mVideoPlayerHelper.getStatus();

                    // Same movie: react only to the player state. Different movie: unload it, then
                    // load the new one from 0.
                    if (mCurrentMovieSource != null && mCurrentMovieSource.equals(movieSource)) {
                        if (mediaState == VideoPlayerHelper.MEDIA_STATE.NOT_READY) {
                            // Reload the current movie from the last known position:
                            mVideoPlayerHelper
                                .load(movieSource,
                                    VideoPlayerHelper.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN,
                                    true, mLastPosition);

                            mVideoPlayback.hideViewFinder();
                            mVideoFinishedPlaying = -1;
                        } else if (mediaState == VideoPlayerHelper.MEDIA_STATE.PAUSED) {
                            // A pause set from outside wins over the resume on target
                            // re-acquisition.
                            if (!mVideoIsPaused) {
                                // Resume because target found:
                                mVideoPlayerHelper.play(false, mVideoPlayerHelper.getCurrentPosition());


                                mVideoPlayback.hideViewFinder();
                                mVideoFinishedPlaying = -1;

                                if (isScanning()) {
                                    Log.d("Ooh-Ar", "Paused Scanning");
                                    pauseScanningMode();
                                }
                                
                            }
                        } else if (mediaState == VideoPlayerHelper.MEDIA_STATE.REACHED_END) {
                            if (mVideoFinishedPlaying == -1) {
                                mVideoFinishedPlaying = SystemClock.uptimeMillis();
                            }
                            // The video restarts from 0 once it has sat at the end for more than
                            // 15000 ms while the target stays tracked.
                            if (SystemClock.uptimeMillis() - mVideoFinishedPlaying > 1000 * 15) {
                                mVideoPlayerHelper.play(false, 0);
                                mVideoFinishedPlaying = -1;
                            }
                            // A NOT_READY reload after the end starts from the beginning.
                            mLastPosition = 0;
                        } else if (mediaState == VideoPlayerHelper.MEDIA_STATE.PLAYING) {

                            // Logged only if an analytics key is configured.
                            if (!mLoggedPlaybackStarted) {
                                mLoggedPlaybackStarted = true;
                                String flurryID = ARConfiguration.getInstance().getFlurryApiKey();
                                if (flurryID != null) {
                                    Map<String, String> flurryParams = new HashMap<String, String>();
                                    flurryParams.put("VideoName", mCurrentTarget);
                                    FlurryAgent.logEvent("Play_Movie", flurryParams);
                                }
                            }

                            // Remembered so a later NOT_READY reload continues from here.
                            mLastPosition = mVideoPlayerHelper.getCurrentPosition();
                            if (isScanning()) {
                                Log.d("Ooh-Ar", "Paused Scanning");
                                   pauseScanningMode();
                               }
                        }

                    } else {
                        
                        
                        String flurryID = ARConfiguration.getInstance().getFlurryApiKey();
                        if (flurryID != null) {
                            Map<String, String> flurryParams = new HashMap<String, String>();
                            flurryParams.put("VideoName", mCurrentTarget);
                            FlurryAgent.logEvent("Init_Movie", flurryParams);
                        }

                        if (isScanning()) {
                            Log.d("Ooh-Ar", "Paused Scanning");
                            pauseScanningMode();
                        }
                        // A new movie clears the outside pause flag and allows one Play_Movie
                        // event.
                        mVideoIsPaused = false;
                        mLoggedPlaybackStarted = false;

                        mCurrentMovieSource = movieSource;
                        // Switch to playing the new target:
                        mVideoPlayerHelper.unload();
                        mVideoPlayerHelper.load(movieSource,
                                                VideoPlayerHelper.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN,
                                                true,
                                                0);

                        mVideoPlayback.hideViewFinder();
                        mVideoFinishedPlaying = -1;
                    }

                }
            }
        } else {
            // The first untracked frame only records the time. Once past 500 ms, pause() is called
            // on every frame until tracking returns.
            if (mLostTrackingSince < 0) {
                mLostTrackingSince = SystemClock.uptimeMillis();
            }
            else
            {
                // only pause after we have not been tracking for 0.5 seconds.
                if (SystemClock.uptimeMillis() - mLostTrackingSince > 500)
                {
                    // if we were tracking and now we are not
                    if (mVideoPlayerHelper != null) {
                        mVideoPlayerHelper.pause();
                    }
                }
            }
            // Forces the button texture to be regenerated when a target is tracked again.
            mLastButtonState = null;

            // no longer able to see video target
            mVideoPlayback.showViewFinder();
            mEmptyButtonTextureSetFor = null;

            if (!isScanning()) {
                Log.d("Ooh-Ar", "Resumed scanning");
                resumeScanningMode();
            }
        }
    }
    
    public void resetButtonState() {
        mLastButtonState = null;
    }

    /**
     * Returns null for names like "abc", "abc__" (the trailing empty part is dropped) or
     * "a__b__c".
     */
    private String getMovieSource(String target) {
        String base = ARConfiguration.getInstance().getVideoBaseURLString();
        String extension = ARConfiguration.getInstance().getExtension();

        String[] parts = target.split("__");

        if (parts.length == 2) {
            return base + parts[1] + "." + extension;
        }

        return null;
    }

    public String getCurrentTarget() {
        return mCurrentTarget;
    }

    /**
     * Sets the position used by the next NOT_READY reload of the current movie.
     */
    public void setLastPosition(int currentPosition) {
        mLastPosition = currentPosition;
    }

    // Requests the VideoPlayerHelper to load the specified movie:
    public void requestLoad(int target, String movieName, int seekPosition,
            boolean playImmediately) {
        // Only records the request, and the target argument is ignored. The load runs in
        // onSurfaceCreated or onSurfaceChanged once a helper exists.
        mMovieName = movieName;
        mSeekPosition = seekPosition;
        mShouldPlayImmediately = playImmediately;
        mLoadRequested = true;
    }

    // Returns the ID of the background video texture:
    public native int getVideoTextureID(int target);

    // Sets the dimensions for the video to be rendered:
    public native void setVideoDimensions(int target, float videoWidth,
            float videoHeight, float[] textureCoordMatrix);

    // Passes the current playback state to native code:
    private native void setStatus(int textureID, int value);

    // Informs whether or not the video target is in sight
    public native boolean isTracking(int imageIndex);

    // Calls the natives function to render the content from the Vuforia
    // framework
    public native void renderFrame();

    // Gets the name of the currently targeted tracker
    public native String getCurrentTargetName();
    
    // Interaction with SDK
    private native void pauseScanningMode();
    private native void resumeScanningMode();
    private native boolean isScanning();

    public void setButtonRenderer(ButtonRenderer buttonRenderer) {
        mButtonRenderer = buttonRenderer;
    }

    /**
     * While true, tracking the target again does not resume a PAUSED video.
     */
    public void setVideoIsPaused(boolean videoIsPaused) {
        mVideoIsPaused = videoIsPaused;
    }
}
