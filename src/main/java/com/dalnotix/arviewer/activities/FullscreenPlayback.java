package com.dalnotix.arviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.dalnotix.app.demo.R;
import com.dalnotix.arviewer.buttons.ButtonRenderer;
import com.dalnotix.arviewer.buttons.ButtonRendererDownloader;
import com.dalnotix.arviewer.buttons.ImageTarget;
import com.dalnotix.arviewer.configuration.ARConfiguration;
import com.dalnotix.arviewer.configuration.Constants;
import com.dalnotix.arviewer.logging.DebugLog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Fullscreen video player. A new MediaPlayer is built each time the surface is created, and the
 * position and play state go back to the caller as the activity result.
 */
public class FullscreenPlayback extends Activity implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    public static final String TAG = "FullscreenPlayback";
    // The video view.
    private VideoView mVideoView = null;
    /**
     * Set only after a start() call that did not throw.
     */
    private boolean mVideoStarted;
    // The media player (created when the surface is created).
    private MediaPlayer mMediaPlayer = null;
    // The holder that we cared about when the surface was created.
    private SurfaceHolder mHolder = null;
    // The controller to enable playback control.
    private MediaController mMediaController = null;
    // Layers displayed above the media.
    private ImageView mButtonLayer = null;
    private ProgressBar mProgressBar;
    /**
     * True from onCreate until createMediaPlayer gets through setup without an exception.
     */
    private boolean mCreatingMediaPlayer;
    /**
     * Last button set drawn. Null forces the next timer tick to redraw the button layer.
     */
    private String mLastButtonState;
    private View mParentLayout;
    // Movie passed to this activity.
    private String mMovieName = "";
    // Name of the target passed to this activity
    private String mTargetName = "";
    // Current position of the movie.
    private int mSeekPosition = 0;
    // Requested orientation (default: LANDSCAPE).
    private int mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    // Gesture detector to detect touches.
    private GestureDetector mGestureDetector = null;
    /**
     * Comes from the intent and is raised again by a handled button tap. onPrepared starts
     * playback when it is set, then clears it.
     */
    private boolean mShouldPlayImmediately = false;
    // Listener.
    private GestureDetector.SimpleOnGestureListener mSimpleListener = null;
    // Lock for the media player.
    private ReentrantLock mMediaPlayerLock = null;
    // Lock for the media controller.
    private ReentrantLock mMediaControllerLock = null;
    // Object used to renderer buttons on the content (image targets only).
    private ButtonRenderer mButtonRenderer;
    // Timer to automatically update the buttons layer.
    private Timer mButtonUpdateTimer;
    // Media Player Control Interface.
    private MediaController.MediaPlayerControl playerInterface = new MediaController.MediaPlayerControl() {

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }

        @Override
        public int getBufferPercentage() {
            // Buffering is always reported as complete.
            return 100;
        }

        @Override
        public int getCurrentPosition() {
            int ret = 0;
            // Every access holds mMediaPlayerLock so that destroyMediaPlayer cannot release the
            // player mid-call. With no player yet, or after a release, the getters return 0 or
            // false and the actions do nothing.
            mMediaPlayerLock.lock();
            if (mMediaPlayer != null)
                ret = mMediaPlayer.getCurrentPosition();
            mMediaPlayerLock.unlock();
            return ret;
        }

        @Override
        public int getDuration() {
            int ret = 0;
            mMediaPlayerLock.lock();
            if (mMediaPlayer != null)
                ret = mMediaPlayer.getDuration();
            mMediaPlayerLock.unlock();
            return ret;
        }

        @Override
        public boolean isPlaying() {
            boolean ret = false;
            mMediaPlayerLock.lock();
            if (mMediaPlayer != null)
                ret = mMediaPlayer.isPlaying();
            mMediaPlayerLock.unlock();
            return ret;
        }

        @Override
        public void pause() {
            mMediaPlayerLock.lock();
            if (mMediaPlayer != null) {
                try {
                    mMediaPlayer.pause();
                } catch (Exception e) {
                    DebugLog.LOGE("Could not pause playback");
                }
            }
            mMediaPlayerLock.unlock();
        }

        @Override
        public void seekTo(int pos) {
            mMediaPlayerLock.lock();
            if (mMediaPlayer != null) {
                try {
                    mMediaPlayer.seekTo(pos);
                } catch (Exception e) {
                    DebugLog.LOGE("Could not seek to position");
                }
            }
            mMediaPlayerLock.unlock();
        }

        @Override
        public void start() {
            mMediaPlayerLock.lock();
            if (mMediaPlayer != null) {
                try {
                    mMediaPlayer.start();
                    mVideoStarted = true;
                } catch (Exception e) {
                    DebugLog.LOGE("Could not start playback");
                }
            }
            mMediaPlayerLock.unlock();
        }

    };
    // boolean to indicate if the activity is starting.
    private boolean mStartingActivity;
    // Receiver used to pause the video.
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Pauses through playerInterface, so the lock and the null check apply. The receiver
            // is registered only between onResume and onPause.
            playerInterface.pause();
        }

    };
    // boolean to indicate that the activity should not be finished when it stops
    private boolean mNoTerminationOnPause;
    private boolean mOnPauseCalled;

    /**
     * Called from onCreate, onResume and surfaceCreated, because destroyView clears these fields
     * in onStop.
     */
    protected void prepareViewForMediaPlayer() {
        mVideoView = (VideoView) findViewById(R.id.surface_view);
        // In onCreate this runs before the intent extra is read, so the first call applies
        // landscape. Later calls apply the requested orientation.
        setRequestedOrientation(mRequestedOrientation);
        // In order to be able to show the video, we need to have a SurfaceHolder to hold the
        // media player in order to show it.
        mHolder = mVideoView.getHolder();
        mHolder.addCallback(this);
    }

    /**
     * On create.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCreatingMediaPlayer = true;

        this.setContentView(R.layout.fullscreen_activity);

        mParentLayout = findViewById(R.id.screen);

        mButtonRenderer = ButtonRendererDownloader.getInstance().getButtonRenderer();

        // Create the locks.
        mMediaControllerLock = new ReentrantLock();
        // Both locks must exist before any path can reach createMediaPlayer or playerInterface.
        mMediaPlayerLock = new ReentrantLock();

        prepareViewForMediaPlayer();

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Initialize objects and members.
        mButtonLayer = (ImageView) findViewById(R.id.buttons_view);
        // Get the information sent through the intent.
        mSeekPosition = this.getIntent().getIntExtra("currentSeekPosition", 0);
        mMovieName = this.getIntent().getStringExtra("movieName");
        mTargetName = this.getIntent().getStringExtra("targetName");
        // Requested orientation is used only when the video viewer starts.
        mRequestedOrientation = this.getIntent().getIntExtra("requestedOrientation",
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mShouldPlayImmediately = this.getIntent().getBooleanExtra("shouldPlayImmediately", false);

        mSimpleListener = new GestureDetector.SimpleOnGestureListener();
        mGestureDetector = new GestureDetector(getApplicationContext(), mSimpleListener);

        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Close the video viewer.
                mNoTerminationOnPause = true;
                // Records the position and play state as the result before finishing. The flag
                // keeps onStop from calling finish a second time.
                prepareForTermination();
                finish();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                // Event ignored.
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // If the user touched the button layer, check which button it
                // was to perform the correct action.
                mNoTerminationOnPause = true;
                // Set before the tap is handled. This keeps onStop from finishing the activity
                // while a button's action is shown, and makes the recreated player start on its
                // own. Both are reset when no button took the tap.
                mShouldPlayImmediately = true;
                boolean touchHandled = handleButtonTap(event);
                if (!touchHandled) {
                    mShouldPlayImmediately = false;
                    mNoTerminationOnPause = false;
                    // The user touched the screen, but not a button. Show the
                    // media controller.
                    touchHandled = false;
                    // Before the controller exists, the tap is reported as not handled.
                    mMediaControllerLock.lock();
                    if (mMediaController != null) {
                        boolean isShowing = mMediaController.isShowing();
                        if (isShowing) {
                            mMediaController.hide();
                        } else {
                            mMediaController.show();
                        }
                        touchHandled = true;
                    }
                    mMediaControllerLock.unlock();
                }
                return touchHandled;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tells onResume that this resume follows a start, so playback is left to onPrepared.
        mStartingActivity = true;
        // Flurry
        String flurryKey = ARConfiguration.getInstance().getFlurryApiKey();
        // Analytics run only when a key is configured. onStop checks the same key before ending
        // the session.
        if (flurryKey != null) {
            FlurryAgent.init(this, flurryKey);
            FlurryAgent.onStartSession(this, flurryKey);
            FlurryAgent.setLogEnabled(true);
            FlurryAgent.setLogEvents(true);
            FlurryAgent.setLogLevel(Log.VERBOSE);
            FlurryAgent.logEvent("Play_Fullscreen");
        } else {
            Log.d(TAG, "Flurry not enabled");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The order matters. The position and result are read while the player still exists, then
        // the player is released, then the view references are dropped.
        prepareForTermination();
        destroyMediaPlayer();
        destroyView();

        if (mButtonLayer != null)
            mButtonLayer.setImageDrawable(null);
        // Cleared so that the first update after the player is recreated redraws the buttons.
        mLastButtonState = null;

        // Paths that set the flag (double tap, button tap, back, completion) keep this call from
        // finishing the activity.
        if (!mNoTerminationOnPause) {
            finish();
        }

        // Flurry
        if (ARConfiguration.getInstance().getFlurryApiKey() != null) {
            FlurryAgent.onEndSession(this);
        }
    }

    // This function handles the button tap and return true in case of success,
    // false otherwise.
    private boolean handleButtonTap(MotionEvent event) {
        boolean touchHandled = false;
        if (mButtonLayer != null && mButtonLayer.getDrawable() != null && mMediaPlayer != null) {
            // When the image is small in the layout, we still want to obtain coordinates
            // that are manageable. We do that by using fractions of the video view's size instead
            // of using the coordinates indicated in the event. We therefore need the video view's
            // offset inside the parent layout and its size.
            int offsetX = (mParentLayout.getWidth() - mVideoView.getWidth()) / 2;
            int offsetY = (mParentLayout.getHeight() - mVideoView.getHeight()) / 2;
            float realX = ((event.getX() - offsetX) / (float) mVideoView.getWidth());
            float realY = ((event.getY() - offsetY) / (float) mVideoView.getHeight());

            ImageTarget target = mButtonRenderer.getImageTarget(mTargetName);
            if (target != null) {
                int videoPosition = mMediaPlayer.getCurrentPosition();
                // The drawable is a BitmapDrawable because updateButtonLayer sets it with
                // setImageBitmap.
                Bitmap bitmap = ((BitmapDrawable) mButtonLayer.getDrawable()).getBitmap();
                int x = (int) (bitmap.getWidth() * realX);
                int y = (int) (bitmap.getHeight() * realY);
                StringBuilder errorMessage = new StringBuilder();
                // handleTap writes any failure into errorMessage. A non-empty message is shown in
                // a dialog, and the button state is cleared so the layer is redrawn.
                touchHandled = target.handleTap(this, x, y, videoPosition, mButtonLayer, errorMessage);
                if (touchHandled) {
                    SoundEffects.getInstance().playButtonClickSound();
                }
                String errorMessageString = errorMessage.toString();
                if (!errorMessageString.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(errorMessageString);
                    builder.setNegativeButton("OK", null);
                    builder.create().show();
                    mLastButtonState = null;
                }
            }
        }
        return touchHandled;
    }

    /**
     * Create the media player with the correct file
     */
    private void createMediaPlayer() {
        // Runs on every surface creation and builds a new player and controller each time.
        mCreatingMediaPlayer = true;
        // Create the new MediaPlayer, MediaController.
        mMediaPlayerLock.lock();
        mMediaControllerLock.lock();
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaController = new MediaController(this);
            mMediaPlayer.setDataSource(mMovieName);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setDisplay(mHolder);
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            DebugLog.LOGE("Error while creating the MediaPlayer: " + e.toString());
            // If setup fails, no timer is started and mCreatingMediaPlayer stays true. The locks
            // are released and the failure is handled as a player error.
            mMediaControllerLock.unlock();
            mMediaPlayerLock.unlock();
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        mButtonUpdateTimer = new Timer();
        // Ticks every 250 ms, after a first delay of 250 ms, on the timer's own thread rather than
        // the UI thread.
        mButtonUpdateTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                updateButtonLayer();
            }

        }, 250, 250);
        mMediaControllerLock.unlock();
        mMediaPlayerLock.unlock();
        mCreatingMediaPlayer = false;
    }

    /**
     * Function called when a touch event has occurred in this activity.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Let the gesture detector interpret this event.
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Function called regularly from a timer to update the positions of
     * the buttons on the video.
     */
    public void updateButtonLayer() {
        // Runs on the timer thread. A position below 1 ms means playback has not advanced yet.
        // The position is read under the player lock, so a release on the UI thread cannot
        // happen mid-call.
        if (mMediaPlayer != null && mButtonRenderer != null) {
            int position = playerInterface.getCurrentPosition();
            if (position < 1)
                return;
            final ImageTarget target = mButtonRenderer.getImageTarget(mTargetName);
            if (target != null) {
                String buttonState = target.buttonSetString(position);
                // The bitmap is rebuilt only when the set of visible buttons changes. It is built
                // off the UI thread, and only the assignment is posted to the UI thread.
                if (mLastButtonState != null && buttonState.equals(mLastButtonState))
                    return;
                mLastButtonState = buttonState;
                final Bitmap bitmap = target.getBitmap(this, position);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mButtonLayer.setImageBitmap(bitmap);
                        mButtonLayer.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * When the media player is ready, hook it to the controller so that playback within the
     * application may be controlled. User interface will appear to show the position within
     * the video and allow play/pause.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Bails out if onStop has already dropped the view or the player, or if the view is no
        // longer attached.
        mMediaControllerLock.lock();
        mMediaPlayerLock.lock();
        if (mMediaController != null && mVideoView != null && mMediaPlayer != null
                && mVideoView.getParent() != null) {
            mMediaController.setMediaPlayer(playerInterface);
            View anchor;
            // The anchor may either be the parent view if it
            // exists, or the video view itself.
            if (mVideoView.getParent() instanceof View) {
                anchor = (View) mVideoView.getParent();
            } else {
                anchor = mVideoView;
            }
            mMediaController.setAnchorView(anchor);
            mVideoView.setMediaController(mMediaController);
            mMediaController.setEnabled(true);
            // Start the playback at the requested seek position.
            try {
                // Resumes from the intent position or from the position saved by the last
                // prepareForTermination.
                mMediaPlayer.seekTo(mSeekPosition);
            } catch (Exception e) {
                DebugLog.LOGE("Could not seek to a position");
            }
            // When invoking start() directly from the video viewer.
            if (mShouldPlayImmediately) {
                try {
                    mMediaPlayer.start();
                    mShouldPlayImmediately = false;
                    mVideoStarted = true;
                } catch (Exception e) {
                    DebugLog.LOGE("Could not start playback");
                }
            }
            // The spinner is hidden only when every part needed for playback is present.
            mProgressBar.setVisibility(ProgressBar.GONE);
        }
        mMediaPlayerLock.unlock();
        mMediaControllerLock.unlock();
    }

    private void destroyMediaPlayer() {
        // Cancelled first, so no new button updates are scheduled against a player that is being
        // released.
        if (mButtonUpdateTimer != null) {
            mButtonUpdateTimer.cancel();
        }

        // Release the media controller.
        mMediaControllerLock.lock();
        if (mMediaController != null) {
            mMediaController.removeAllViews();
            mMediaController = null;
        }
        mMediaControllerLock.unlock();

        // Release the media player. If for some reason stop does not work,
        // finish, anyway.
        mMediaPlayerLock.lock();
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (Exception e) {
                DebugLog.LOGE("Could not stop playback");
            }
            // release runs even if stop threw.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mMediaPlayerLock.unlock();
    }

    private void destroyView() {
        mVideoView = null;
        mHolder = null;
    }

    /**
     * On Destroy, release all resources.
     */
    @Override
    protected void onDestroy() {
        prepareForTermination();
        super.onDestroy();
        // The locks are nulled last. Nothing may touch them after onDestroy.
        destroyMediaPlayer();
        mMediaPlayerLock = null;
        mMediaControllerLock = null;
    }

    /**
     * On resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Lets onError finish the activity again.
        mOnPauseCalled = false;

        // Register our broadcast receiver to get notified when the video
        // should be paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter(Constants.BROADCAST_PAUSE_VIDEO));
        prepareViewForMediaPlayer();

        // Starting the activity, we do nothing since it is created just like
        // onPrepared would do.
        if (mStartingActivity) {
            mStartingActivity = false;
        } else {
            mStartingActivity = false;
            mButtonLayer.setVisibility(View.VISIBLE);
            // Through playerInterface: the player may be released by an error, or not prepared.
            playerInterface.start();
        }
    }

    /**
     * Hides the controller, saves the position, pauses, and sets the result with movieName,
     * currentSeekPosition and playing. Without a player, no result is set.
     */
    private void prepareForTermination() {

        // Before finishing, hide the controller.
        mMediaControllerLock.lock();
        if (mMediaController != null) {
            mMediaController.hide();
            mMediaController.removeAllViews();
        }
        mMediaControllerLock.unlock();

        // Get the current position.
        mMediaPlayerLock.lock();
        if (mMediaPlayer != null) {
            mSeekPosition = mMediaPlayer.getCurrentPosition();
            boolean playing = mMediaPlayer.isPlaying();
            if (playing) {
                try {
                    mMediaPlayer.pause();
                } catch (Exception e) {
                    DebugLog.LOGE("Could not pause playback");
                }
            }
            // Return the seek position using the intent.
            Intent intent = new Intent();
            intent.putExtra("movieName", mMovieName);
            intent.putExtra("currentSeekPosition", mSeekPosition);
            intent.putExtra("playing", playing);
            setResult(RESULT_OK, intent);
        }
        mMediaPlayerLock.unlock();
    }

    @Override
    public void onBackPressed() {
        // Sets the result before the default back handling finishes the activity.
        mNoTerminationOnPause = true;
        prepareForTermination();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, onError leaves finishing to onStop.
        mOnPauseCalled = true;
        // Unregister our broadcast receiver, in order to have it sleeping
        // while the activity is not active.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        prepareViewForMediaPlayer();
        createMediaPlayer();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Nothing to be done, we assume that the surface does not change.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Nothing to be done.
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        mMediaPlayerLock.lock();
        // Sizes are read from the current player under the lock. A landscape video fills the
        // screen width, for example 1280x720 on a width of 1920 gives a height of 1080. A portrait
        // or square video fills the height instead, for example 720x1280 on a height of 1920 gives
        // a width of 1080. A 0x0 size takes the else branch, where 0f/0f is NaN and casts to a
        // width of 0.
        int videoWidth = mMediaPlayer.getVideoWidth();
        int videoHeight = mMediaPlayer.getVideoHeight();
        if (videoWidth > videoHeight) {
            int screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
            // To keep the aspect ratio, the video height will be screenWidth * videoHeight / videoWidth.
            int videoDisplayHeight = (int) ((float) videoHeight / videoWidth * screenWidth);
            mVideoView.getLayoutParams().height = videoDisplayHeight;
            mVideoView.getLayoutParams().width = screenWidth;
        } else {
            int screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
            // To keep the aspect ratio, the video width will be screenHeight * videoWidth / videoHeight.
            int videoDisplayWidth = (int) ((float) videoWidth / videoHeight * screenHeight);
            mVideoView.getLayoutParams().width = videoDisplayWidth;
            mVideoView.getLayoutParams().height = screenHeight;
        }
        mMediaPlayerLock.unlock();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean errorHandled = false;
        // Only errors from the current player are handled. Returning false for the others lets
        // MediaPlayer go on to call onCompletion.
        if (mp == mMediaPlayer) {
            String whatMessage;
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    whatMessage = "The video is streamed and its container is not valid for progressive playback";
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    whatMessage = "Media server died";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    whatMessage = "Unspecified media player error";
                    break;
                default:
                    whatMessage = "Unknown error " + what;
            }
            DebugLog.LOGE("Error while opening the file for fullscreen. Unloading the media player (" + whatMessage + ", "
                    + extra + ")");
            prepareForTermination();
            destroyMediaPlayer();
            if (!mOnPauseCalled)
                finish();
            errorHandled = true;
        }
        return errorHandled;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reaching the end returns the position and play state to the caller, and the flag stops
        // onStop from finishing again.
        mNoTerminationOnPause = true;
        prepareForTermination();
        finish();
    }

}
