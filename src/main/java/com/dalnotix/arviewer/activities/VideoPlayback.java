package com.dalnotix.arviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnotix.app.demo.R;
import com.dalnotix.arviewer.buttons.ButtonRenderer;
import com.dalnotix.arviewer.buttons.ButtonRendererDownloader;
import com.dalnotix.arviewer.buttons.ImageTarget;
import com.dalnotix.arviewer.configuration.ARConfiguration;
import com.dalnotix.arviewer.configuration.Constants;
import com.dalnotix.arviewer.configuration.OverlayButtonDefinition;
import com.dalnotix.arviewer.content.PdfHandler;
import com.dalnotix.arviewer.gcm.GcmIntentService;
import com.dalnotix.arviewer.logging.DebugLog;
import com.dalnotix.arviewer.videoplayback.OpenGLView;
import com.dalnotix.arviewer.videoplayback.Texture;
import com.dalnotix.arviewer.videoplayback.VideoPlaybackRenderer;
import com.dalnotix.arviewer.videoplayback.VideoPlayerHelper;
import com.vuforia.Vuforia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Main Activity: initialises Vuforia and CloudReco, shows the splash screen,
 * the terms and the viewfinder, and handles taps on the recognised targets.
 */
public class VideoPlayback extends Activity {
	public static final String TAG = "VideoPlayback";

	private GestureDetector mGestureDetector = null;
	private GestureDetector.SimpleOnGestureListener mSimpleListener = null;

	private Activity mCurrentActivity = null;

	private VideoPlayerHelper mVideoPlayerHelper = null;
	private int mSeekPosition = 0;
	private boolean mWasPlaying = false;
	private String mMovieName = null;

	private View mViewFinder;
	private boolean mTerminateOnPause;

	private boolean mTermsNotAccepted;

    private ImageView mSplashScreenView;
    private Handler mSplashScreenHandler;
    private Runnable mSplashScreenRunnable;
    long mSplashScreenStartTime = 0;
	private boolean mNotFirstStart;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
	private static final long MIN_SPLASH_SCREEN_TIME = 2000;

	private static final int FOCUS_MODE_NORMAL = 0;
	private static final int FOCUS_MODE_CONTINUOUS_AUTO = 1;

	private static final String NATIVE_LIB_SAMPLE = "VideoPlayback";
	private static final String NATIVE_LIB_QCAR = "Vuforia";

	// Application status constants:
	private static final int APPSTATUS_UNINITED = -1;
	private static final int APPSTATUS_INIT_APP = 0;
	private static final int APPSTATUS_INIT_QCAR = 1;
	private static final int APPSTATUS_INIT_TRACKER = 2;
	private static final int APPSTATUS_INIT_APP_AR = 3;
	private static final int APPSTATUS_INIT_CLOUDRECO = 4;
	private static final int APPSTATUS_INITED = 5;
	private static final int APPSTATUS_CAMERA_STOPPED = 6;
	private static final int APPSTATUS_CAMERA_RUNNING = 7;

	// Result codes of initCloudReco():
	static final int INIT_SUCCESS = 2;
	/**
	 * Negative codes are the failures that get a specific message in InitCloudRecoTask.
	 */
	static final int INIT_ERROR_NO_NETWORK_CONNECTION = -1;
	static final int INIT_ERROR_SERVICE_NOT_AVAILABLE = -2;

	static final int UPDATE_ERROR_AUTHORIZATION_FAILED = -1;
	static final int UPDATE_ERROR_PROJECT_SUSPENDED = -2;
	static final int UPDATE_ERROR_NO_NETWORK_CONNECTION = -3;
	static final int UPDATE_ERROR_SERVICE_NOT_AVAILABLE = -4;
	static final int UPDATE_ERROR_BAD_FRAME_QUALITY = -5;
	static final int UPDATE_ERROR_UPDATE_SDK = -6;
	static final int UPDATE_ERROR_TIMESTAMP_OUT_OF_RANGE = -7;
	static final int UPDATE_ERROR_REQUEST_TIMEOUT = -8;

	public native int initCloudReco();

	public native void deinitCloudReco();
	
	public native void onQCARInitializedNative();

	public native int initTracker();

	public native void deinitTracker();
	
	private native void initApplicationNative(int width, int height);

	private native void deinitApplicationNative();

	private native void startCamera();

	private native void stopCamera();

	private native void setProjectionMatrix();

	private native boolean isTapOnScreenInsideTarget(int viewIndex, float x,
			float y);

	private native float targetTapX(int viewIndex, float x, float y);

	private native float targetTapY(int viewIndex, float x, float y);
	
	private native void updateTexture(int textureIndex);

	private native boolean setFocusMode(int mode);

	private native boolean autofocus();

	private native void setActivityPortraitMode(boolean isPortrait);

	// An object used for synchronizing QCAR initialization, dataset loading and
	// the Android onDestroy() life cycle event. If the application is destroyed
	// while a data set is still being loaded, then we wait for the loading
	// operation to finish before shutting down QCAR.
	private final Object mShutdownLock = new Object();

	private int mQCARFlags = 0;
	private int mAppStatus = APPSTATUS_UNINITED;

	// The async tasks to initialize the TargetFinder:
	private InitCloudRecoTask mInitCloudRecoTask;
	private InitQCARTask mInitQCARTask;
	
	// A boolean to indicate whether we come from full screen:
	private boolean mReturningFromFullScreen = false;
	// Our renderer:
	private VideoPlaybackRenderer mRenderer;
	private ButtonRenderer mButtonRenderer;
	private OpenGLView mGlView;

	private int mSplashScreenImageResource;
	private int mFocusMode;
	
	// The textures we will use for rendering:
	private Vector<Texture> mTextures;
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Pause video due to broadcast");
			mRenderer.setVideoIsPaused(true);
			mVideoPlayerHelper.pause();
		}
	};

	static {
		loadLibrary(NATIVE_LIB_QCAR);
		loadLibrary(NATIVE_LIB_SAMPLE);
	}

	// //////////////////////////////////////////////////
	// LIFECYCLE ///////

	private void storeScreenDimensions()
	{
		// Query display dimensions:
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;
	}

	/** Called when the activity first goes live. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.LOGD("VideoPlayback::onCreate");
		super.onCreate(savedInstanceState);

		if (!ARConfiguration.getInstance().isConfigured()) {
			try {
				ARConfiguration.getInstance().readConfigurationPlist(this);
			} catch (Exception e) {
				DebugLog.LOGE("Unable to read plist configuration");
				e.printStackTrace();
			}
		}

		if (ARConfiguration.getInstance().isPushNotificationEnabled())
			startService(GcmIntentService.getRegisterIntent(this));

		SoundEffects.getInstance().configure(this);

		mSplashScreenImageResource = R.drawable.splash_screen_video_playback;
		mTextures = new Vector<Texture>();
		loadTextures();

		mQCARFlags = getInitializationFlags();

		// Update the application status to start initializing application
		updateApplicationStatus(APPSTATUS_INIT_APP);

		// //////////////////////////////////////////////////////////////
		mSimpleListener = new GestureDetector.SimpleOnGestureListener();
		mGestureDetector = new GestureDetector(getApplicationContext(),
				mSimpleListener);

		mSeekPosition = 0;
		mWasPlaying = false;
		mMovieName = null;
		mVideoPlayerHelper = new VideoPlayerHelper();
		mVideoPlayerHelper.init();
		mVideoPlayerHelper.setActivity(this);
		mCurrentActivity = this;

		GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Only a double tap while playing, on a video that can go full screen, does
				// anything. The event is consumed in every case.
				if (mVideoPlayerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING
						&& mVideoPlayerHelper.isPlayableFullscreen()) {
					mVideoPlayerHelper.play(true, -1);
				}
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// The tap is first hit-tested against the target in view 0. Only a tap inside it
				// is mapped to bitmap pixels and passed to the button renderer.
				boolean result = false;
				if (mRenderer != null && mButtonRenderer != null) {
					if (isTapOnScreenInsideTarget(0, e.getX(),
							e.getY())) {
						ImageTarget currentTarget = mButtonRenderer.getImageTarget(mRenderer.getCurrentTarget());
						if (currentTarget != null) {
							Bitmap bitmap = currentTarget.getBitmap(
									VideoPlayback.this,
									mVideoPlayerHelper.getCurrentPosition());
							float x = targetTapX(0, e.getX(), e.getY());
							// targetTapX/Y are scaled by the current bitmap size. For example,
							// 0.25 on an 800-pixel-wide bitmap gives x = 200. The bitmap depends
							// on the playback position, so the same tap can hit different buttons
							// over time.
							x *= bitmap.getWidth();
							float y = targetTapY(0, e.getX(), e.getY());
							y *= bitmap.getHeight();
							// handleTap may write text into this builder. Any non-empty text is
							// shown as an alert and resets the renderer's button state, whether or
							// not the tap was handled.
							StringBuilder errorMessage = new StringBuilder();
							result = mButtonRenderer.handleTap(
									VideoPlayback.this,
									mRenderer.getCurrentTargetName(),
									(int) x,
									(int) y,
									mVideoPlayerHelper.getCurrentPosition(),
									errorMessage);
							if (result) {
								// Play button click sound
								SoundEffects.getInstance().playButtonClickSound();
								showViewFinder();
							}

							String errmsg = errorMessage.toString();
							if (!errmsg.isEmpty()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										VideoPlayback.this);
								builder.setMessage(errmsg);
								// TODO Change OK to R.string.dismiss
								builder.setNegativeButton("OK", null);
								builder.create().show();
								mRenderer.resetButtonState();
							}
						}
					}
				} else {
					Log.e(TAG, "No renderer or button renderer");
				}
				return result;
			}
		};

		mGestureDetector.setOnDoubleTapListener(doubleTapListener);

	}

	// Load specific textures from the APK, which we will later use for rendering.
	private void loadTextures()
	{
		// Indices 0 to 4 are the loading frames. The last entry is the button texture that
		// updateButtonTexture() replaces, so new textures must be added before it.
		mTextures.add(Texture.loadTextureFromApk("loading_1.png", getAssets()));
		mTextures.add(Texture.loadTextureFromApk("loading_2.png", getAssets()));
		mTextures.add(Texture.loadTextureFromApk("loading_3.png", getAssets()));
		mTextures.add(Texture.loadTextureFromApk("loading_4.png", getAssets()));
		mTextures.add(Texture.loadTextureFromApk("loading_5.png", getAssets()));

		mTextures.add(Texture.loadTextureFromApk("test.png", getAssets()));
	}
	/**
	 * Replaces the Java-side texture at textureID and then asks native code to upload that index.
	 * textureID must be an existing index, because set() does not grow the vector.
	 */
	public void updateTexture(int textureID, String textureName) {
		mTextures.set(textureID, Texture.loadTextureFromApk(textureName, getAssets()));
		updateTexture(textureID);
	}

	public void updateTexture(int textureID, Bitmap aBitmap) {
		mTextures.set(textureID, Texture.textureFromBitmap(aBitmap));
		updateTexture(textureID);
	}

	public void updateTexture(int textureID, Texture aTexture) {
		mTextures.set(textureID, aTexture);
		updateTexture(textureID);
	}


	public void updateButtonTexture(String textureName) {
		// Always the last index. With the six textures loaded in onCreate, that is index 5.
		updateTexture(mTextures.size()-1, textureName);
	}

	public void updateButtonTexture(Bitmap aBitmap) {
		updateTexture(mTextures.size()-1, aBitmap);
	}

	public void updateButtonTexture(Texture aTexture) {
		updateTexture(mTextures.size()-1, aTexture);
	}

	// Flags passed to Vuforia.setInitParameters()
	private int getInitializationFlags() {
		// This same value is passed to Vuforia.setInitParameters() and to OpenGLView.init().
		return 1;
	}


	@Override
	protected void onResume() {
		DebugLog.LOGD("VideoPlayback::onResume");

		super.onResume();

		mTerminateOnPause = true;

		if (mRenderer != null) {
			mRenderer.setVideoIsPaused(false);
		}

		// QCAR-specific resume operation
		Vuforia.onResume();

		// Restarts the camera only if it was stopped by onPause(). Before initialization finishes,
		// the status is something else and the camera is left alone.
		if (mAppStatus == APPSTATUS_CAMERA_STOPPED) {
			updateApplicationStatus(APPSTATUS_CAMERA_RUNNING);
		}

		// Resume the GL view:
		if (mGlView != null) {
			mGlView.setVisibility(View.VISIBLE);
			mGlView.onResume();
		}

		if (mReturningFromFullScreen) {
			// here we re-layout the AR window
			if (mRenderer == null) {
				mRenderer = new VideoPlaybackRenderer(this, mButtonRenderer);
				mRenderer.setVideoPlayerHelper(0, mVideoPlayerHelper);
			}
			// If seeking fails, the renderer is given the position so it can apply it later.
			if (!mVideoPlayerHelper.seekTo(mSeekPosition)) {
				mRenderer.setLastPosition(mSeekPosition);
			}

			mReturningFromFullScreen = false;

		}
		
	    // Registered here and unregistered first thing in onPause(), so the pause broadcast is
	    // only handled while the activity is in the foreground.
	    LocalBroadcastManager.getInstance(this)
	        .registerReceiver(mBroadcastReceiver, new IntentFilter(Constants.BROADCAST_PAUSE_VIDEO));
	}

	/*
	 *  (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 * This is invoked when exiting full screen view.  Restore the last position and
	 * state of playback
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The full-screen request code with RESULT_OK is the return from full screen. The playback
		// state is applied in the onResume() that follows.
		if (requestCode == VideoPlayerHelper.FULLSCREEN_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				mReturningFromFullScreen = true;
				mSeekPosition = data.getIntExtra("currentSeekPosition", 0);
				mWasPlaying = data.getBooleanExtra("playing", false);
			}
		}
	}


	/*
	 *  (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 * Stores the new screen dimensions and updates the projection matrix
	 * while the camera is running
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DebugLog.LOGD("VideoPlayback::onConfigurationChanged");
		super.onConfigurationChanged(newConfig);

		storeScreenDimensions();
		// The projection matrix is recomputed only while the camera runs. Otherwise the new
		// dimensions are just stored.
		if (Vuforia.isInitialized() && mAppStatus == APPSTATUS_CAMERA_RUNNING)
			setProjectionMatrix();

	}


	@Override
	protected void onStart() {
		super.onStart();
		String flurryApiKey = ARConfiguration.getInstance().getFlurryApiKey();
		// A null key disables all analytics calls. onStop() uses the same check, so sessions are
		// only ended if they were started.
		if (flurryApiKey != null) {
			Log.d(TAG,"Enabling Flurry");
			FlurryAgent.init(this, flurryApiKey);
			FlurryAgent.onStartSession(this, flurryApiKey);
			FlurryAgent.setLogEnabled(true);
			FlurryAgent.setLogEvents(true);
			FlurryAgent.setLogLevel(Log.VERBOSE);
		} else {
			Log.d(TAG,"Flurry not enabled");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (ARConfiguration.getInstance().getFlurryApiKey() != null) {
			FlurryAgent.onEndSession(this);
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 * On pause, if we are playing the movie, store our location and
	 * pause playback.
	 */
	@Override
	protected void onPause() {
		DebugLog.LOGD("VideoPlayback::onPause");
		
		LocalBroadcastManager.getInstance(this)
								.unregisterReceiver(mBroadcastReceiver);
		super.onPause();

		if (mGlView != null) {
			mGlView.setVisibility(View.INVISIBLE);
			mGlView.onPause();
		}

		if (mAppStatus == APPSTATUS_CAMERA_RUNNING) {
			updateApplicationStatus(APPSTATUS_CAMERA_STOPPED);
		}
		// Store the playback state of the movie and unload it:
		if (mVideoPlayerHelper.isPlayableOnTexture()) {
			mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
			mWasPlaying = (mVideoPlayerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING);
		}
		mVideoPlayerHelper.unload();

		mReturningFromFullScreen = false;

		// QCAR-specific pause operation
		Vuforia.onPause();
		
	}

	/*
	 *  (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 * Cleanup on exit.  Release the video helper.
	 */
	@Override
	protected void onDestroy() {
		DebugLog.LOGD("VideoPlayback::onDestroy");
		super.onDestroy();

		if (mVideoPlayerHelper != null)
			mVideoPlayerHelper.deinit();
		mVideoPlayerHelper = null;

		// The pending splash runnable is removed so it cannot touch views or the renderer after
		// destroy.
		if (mSplashScreenHandler != null)
		{
			mSplashScreenHandler.removeCallbacks(mSplashScreenRunnable);
			mSplashScreenRunnable = null;
			mSplashScreenHandler = null;
		}
		
		// Waits for any init task still holding the lock. Then the native app, the tracker and
		// Vuforia are torn down, in that order.
		synchronized (mShutdownLock) {

			// Call the native function to deinitialize the application.
			// The native side uninitialized trackers, targetfinders, datasets...
			deinitApplicationNative();
			mTextures.clear();
			mTextures = null;

			deinitTracker();

			// Deinitialise QCAR SDK:
			Vuforia.deinit();
		}

		System.gc();
	}

	// /////////////////////////////////////////////////////
	// Application status management

	// Update applicationStatus and take the appropriate action as we move
	// through the startup sequence
	// but ignoring duplicate requests
	private synchronized void updateApplicationStatus(int appStatus)
	{
		if (mAppStatus != appStatus)
		{
			mAppStatus = appStatus;

			switch (mAppStatus)
			{

			case APPSTATUS_INIT_APP:
				// Application initialization
				DebugLog.LOGE("APPSTATUS_INIT_APP");
				initApplication();
				updateApplicationStatus(APPSTATUS_INIT_QCAR);
				break;

			case APPSTATUS_INIT_QCAR:
				DebugLog.LOGE("APPSTATUS_INIT_QCAR");
				// Initialize QCAR SDK asynchronously to avoid blocking the
				// main (UI) thread.
				//
				// NOTE: This task instance must be created and invoked on the
				// UI thread and it can be executed only once!
				try
				{
					mInitQCARTask = new InitQCARTask();
					mInitQCARTask.execute();
				}
				catch (Exception e)
				{
					DebugLog.LOGE("Initializing QCAR SDK failed");
				}
				break;

			case APPSTATUS_INIT_TRACKER:
				// Initialize the Tracker
				DebugLog.LOGE("APPSTATUS_INIT_TRACKER");
				// If initTracker() returns 0 or less, nothing is logged and the status stays at
				// INIT_TRACKER, so startup stops here and the splash screen is never removed.
				if (initTracker() > 0)
				{
					DebugLog.LOGE("APPSTATUS_INIT_TRACKER > 0 YES");
					updateApplicationStatus(APPSTATUS_INIT_APP_AR);
				}
				break;

			case APPSTATUS_INIT_APP_AR:
				// Do application initialization in native code (e.g. registering
				// callbacks, etc.)
				DebugLog.LOGE("APPSTATUS_INIT_APP_AR");
				initApplicationAR();
				updateApplicationStatus(APPSTATUS_INIT_CLOUDRECO);
				break;

			case APPSTATUS_INIT_CLOUDRECO:
				// Initialize CloudReco asynchronously to avoid blocking the
				// main (UI) thread.
				DebugLog.LOGE("APPSTATUS_INIT_CLOUDRECO");
				// This task instance must be created and invoked on the UI
				// thread and it can be executed only once!
				try
				{
					mInitCloudRecoTask = new InitCloudRecoTask();
					mInitCloudRecoTask.execute();
				}
				catch (Exception e)
				{
					DebugLog.LOGE("Failed to initialise CloudReco");
				}
				break;

			case APPSTATUS_INITED:
				// Hint to the virtual machine that it would be a good time to
				// run the garbage collector:
				//
				// NOTE: This is only a hint. There is no guarantee that the
				// garbage
				// collector will actually be run.
				System.gc();

				// Native post initialization:
				onQCARInitializedNative();
				
				// Make sure that the splash screen stays up for at least
				// MIN_SPLASH_SCREEN_TIME since it was added. Remove it
				// from the UI after the remaining time elapses
			    long splashScreenTime = System.currentTimeMillis() - mSplashScreenStartTime;
			    // Worked example: if INITED is reached 500 ms after the splash was added, the
			    // delay is 2000 - 500 = 1500 ms. At 2500 ms the delay stays 0 and the runnable is
			    // posted at once.
			    long newSplashScreenTime = 0;
			    if(splashScreenTime < MIN_SPLASH_SCREEN_TIME){
			    	newSplashScreenTime = MIN_SPLASH_SCREEN_TIME - splashScreenTime;
			    }

			    mSplashScreenHandler = new Handler();
			    mSplashScreenRunnable = new Runnable() {
				    public void run() {
				    	// This removes the SplashScreen graphic, after which AR is fully functional
				    	mSplashScreenView.setVisibility(View.INVISIBLE);
				    	// The GL view is added only now, on top of the splash view, and the camera
				    	// starts only after that. Until then the renderer is inactive.
				    	mRenderer.mIsActive = true;

						addContentView(mGlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		                        ViewGroup.LayoutParams.FILL_PARENT));
	
						updateApplicationStatus(APPSTATUS_CAMERA_RUNNING);

				        // Show the terms until accepted, otherwise the viewfinder
		        		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		        		// Checked on every start. Once the accept button commits true, later
		        		// starts go straight to the viewfinder.
		        		boolean termsAccepted = prefs.getBoolean("termsAccepted", false);
		        		if (!termsAccepted) {
		        			mTermsNotAccepted = true;
		        			showTerms();
		        		} else {
		        			showViewFinder();
		        		}

			        }
			    };
			    mSplashScreenHandler.postDelayed(mSplashScreenRunnable, newSplashScreenTime);
				break;

			case APPSTATUS_CAMERA_STOPPED:
				// Call the native function to stop the camera
				stopCamera();
				break;

			case APPSTATUS_CAMERA_RUNNING:
				// Call the native function to start the camera
				startCamera();
				setProjectionMatrix();
				
				// Set continuous auto-focus if supported by the device,
				// otherwise default back to regular auto-focus mode.
				mFocusMode = FOCUS_MODE_CONTINUOUS_AUTO;
				boolean result = setFocusMode(mFocusMode);
				if (!result)
				{
					mFocusMode = FOCUS_MODE_NORMAL;
					setFocusMode(mFocusMode);
				}
				break;
			default:
				throw new RuntimeException("Invalid application state");
			}
		}
	}

	private void showTerms() {
		hideViewFinder();

        // Inflates the Overlay Layout to be displayed above the Camera View
        final LayoutInflater inflater = (LayoutInflater) getApplicationContext()
        		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View termsView = inflater.inflate(R.layout.terms_activity, null);
        ImageButton acceptButton = (ImageButton)termsView.findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Play button click sound
				SoundEffects.getInstance().playButtonClickSound();

				SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
				// commit() writes synchronously, so the flag is stored before the viewfinder is
				// shown.
				prefs.edit().putBoolean("termsAccepted", true).commit();
				// Remove the terms view from the content root
				ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
				// Removes the terms view by identity. Other views added to the content root, such
				// as the splash, GL view and viewfinder, are left in place.
				for (int i = 0; i < rootView.getChildCount(); ++i) {
				    if (rootView.getChildAt(i) == termsView) {
				    	rootView.removeViewAt(i);
				    	break;
				    }
				}
				mTermsNotAccepted = false;
        		showViewFinder();
			}

        });
        try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
			        getAssets().open("eula.txt")));
			StringBuilder buffer = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				// readLine() drops line breaks, so each line gets '\n' back to keep the text's
				// layout.
				buffer.append(line).append('\n');
			}
			TextView textView = (TextView) termsView.findViewById(R.id.textView);
			textView.setText(buffer);
			in.close();
		} catch (IOException e) {
			DebugLog.LOGE("Could not read eula.txt");
		}

        addContentView(termsView, new ViewGroup.LayoutParams(
                      ViewGroup.LayoutParams.FILL_PARENT,
                      ViewGroup.LayoutParams.FILL_PARENT));

    }

	
	public void showViewFinder() {

		// While the terms are still unaccepted this does nothing, so a tap cannot show the
		// viewfinder over the terms view.
		if (!mTermsNotAccepted)
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Bitmap.Config conf = Bitmap.Config.ARGB_8888;
					// A 1x1 bitmap clears the button texture, so no button overlay from the
					// previous target remains when the viewfinder comes back.
					Bitmap emptyBitmap = Bitmap.createBitmap(1, 1, conf);

					updateButtonTexture(emptyBitmap);
					// Inflates the Overlay Layout to be displayed above the Camera View
					if (mViewFinder == null) {
						addViewFinder();
					}
					mViewFinder.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	private void addViewFinder() {
		final LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mViewFinder = inflater.inflate(R.layout.viewfinder_layout, null);
		addContentView(mViewFinder, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		View infoButton = mViewFinder.findViewById(R.id.info_button);
		infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Play button click sound
				SoundEffects.getInstance().playButtonClickSound();
				mTerminateOnPause = false;
				Intent intent = new Intent(VideoPlayback.this, InfoActivity.class);
				startActivity(intent);
			}

		});

		// Handle ARConfiguration overlay buttons and positioning:
		final LinearLayout buttonArray = (LinearLayout) mViewFinder.findViewById(R.id.overlayButtons);
		String overlayAlignment = ARConfiguration.getInstance().getOverlayButtonAlignment();

		if(overlayAlignment!= null){
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// The comparison is case-sensitive. "left" and "right" pin the buttons to that edge,
			// and any other value centres them. A null alignment keeps the layout params from the
			// XML.
			if (overlayAlignment.equals("left")) {
				layoutParams.gravity = Gravity.LEFT
						| Gravity.CENTER_VERTICAL;
			} else if (overlayAlignment.equals("right")) {
				layoutParams.gravity = Gravity.RIGHT
						| Gravity.CENTER_VERTICAL;
			} else {
				layoutParams.gravity = Gravity.CENTER_VERTICAL
						| Gravity.CENTER_HORIZONTAL;
			}
			buttonArray.setLayoutParams(layoutParams);
		}

		List<OverlayButtonDefinition> buttonDefinitions = ARConfiguration.getInstance().getOverlayButtons();
		if(buttonDefinitions!=null){
			// Buttons are added in list order. A pressed image is used while the button is held,
			// and the normal image otherwise.
			for(final OverlayButtonDefinition buttonDefinition: ARConfiguration.getInstance().getOverlayButtons()){
				ImageButton button = new ImageButton(this);
				button.setBackgroundColor(Color.TRANSPARENT);
				StateListDrawable stateListDrawable = new StateListDrawable();
				stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(getResources(), buttonDefinition.getPressedImage()));
				stateListDrawable.addState(new int[] {}, new BitmapDrawable(getResources(), buttonDefinition.getNormalImage()));
				button.setImageDrawable(stateListDrawable);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						overlayButtonClicked(buttonDefinition);
					}
				});
				buttonArray.addView(button);
			}
		}
	}

	private void overlayButtonClicked(final OverlayButtonDefinition buttonDefinition){
		String url = buttonDefinition.getUrl();
		// A button with no URL, or an empty one, is silent: no sound, no logging, no navigation.
		if(url == null || url.isEmpty())
			return;
		// Play button click sound
		SoundEffects.getInstance().playButtonClickSound();
		mTerminateOnPause = false;

		// Flurry
		 if(ARConfiguration.getInstance().getFlurryApiKey()!=null){
			 Map<String, String> params = new HashMap<String, String>();
			 params.put("ButtonURL", buttonDefinition.getUrl());
			 FlurryAgent.logEvent("Overlay_Button_Tapped", params);
		 }

		// Check for PDF, which is opened in a separate app:
		if(url.toLowerCase().endsWith(".pdf")){
			PdfHandler pdfHandler = new PdfHandler(this, url);
			pdfHandler.show();
		} else {
			Intent webbrowserActivity = new Intent(this, BrowserActivity.class);
			webbrowserActivity.putExtra(BrowserActivity.URL_STRING_EXTRA, buttonDefinition.getUrl());
			startActivity(webbrowserActivity);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Launching any activity for a result clears mTerminateOnPause, just as the info and
		// overlay button handlers do.
		mTerminateOnPause = false;
		super.startActivityForResult(intent, requestCode);
	}

	public void hideViewFinder() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mViewFinder != null) {
					mViewFinder.setVisibility(View.INVISIBLE);
				}
			}
		});
	}


	// Initialize the application native parts
	private void initApplication() {
		// Landscape is fixed here, and native code is told the same through
		// setActivityPortraitMode(false).
		int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

		// Apply screen orientation
		setRequestedOrientation(screenOrientation);
		setActivityPortraitMode(false);
		
		// These dimensions are passed to initApplicationNative() in INIT_APP_AR.
		storeScreenDimensions();
		
		// As long as this window is visible to the user, keep the device's
		// screen turned on and bright:
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// We configure the content view with the SplashScreen and then hide it
		// in APPSTATUS_INITED

        mSplashScreenView = new ImageView(this);
        // The splash is the first content view. Its start time is stored at the end of this method
        // and used in APPSTATUS_INITED.
        mSplashScreenView.setImageResource(mSplashScreenImageResource);
        addContentView(mSplashScreenView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        // Cache the time the SplashScreen was added in order to measure how much time it will be
        // present for.
        mSplashScreenStartTime = System.currentTimeMillis();
	}

	// Initialize the application AR:
	private void initApplicationAR() {
		// Do application initialization in native code (e.g. registering
		// callbacks, etc.)
		initApplicationNative(mScreenWidth, mScreenHeight);

		// 16-bit depth, no stencil buffer. These are passed with mQCARFlags and the alpha setting
		// to the GL view before its renderer is set.
		int depthSize = 16;
		int stencilSize = 0;
		boolean translucent = Vuforia.requiresAlpha();

		// Initialize the GLView with proper flags
		mGlView = new OpenGLView(this);
		mGlView.init(mQCARFlags, translucent, depthSize, stencilSize);

		// Setups the Renderer of the GLView
		mRenderer = new VideoPlaybackRenderer(this, mButtonRenderer);
		mRenderer.setVideoPlayerHelper(0, mVideoPlayerHelper);
		mGlView.setRenderer(mRenderer);
	}


	public int getTextureCount() {
		return mTextures.size();
	}

	public Texture getTexture(int i)
	{
		return mTextures.elementAt(i);
	}

	public String getCloudAccessKey() {
		return ARConfiguration.getInstance().getCloudAccessKey();
	}

	public String getCloudSecretKey() {
		return ARConfiguration.getInstance().getCloudSecretKey();
	}

	// Load a native library.
	public static boolean loadLibrary(String nLibName) {
		try {
			System.loadLibrary(nLibName);
			DebugLog.LOGI("Native library lib" + nLibName + ".so loaded");
			return true;
		} catch (UnsatisfiedLinkError ulee) {
			DebugLog.LOGE("The library lib" + nLibName
					+ ".so could not be loaded");
		} catch (SecurityException se) {
			DebugLog.LOGE("The library lib" + nLibName
					+ ".so was not allowed to be loaded");
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes only to the gesture detector. Single taps act only once they are
		// confirmed not to be the start of a double tap.
		return mGestureDetector.onTouchEvent(event);
	}

	// The CloudReco initialisation is done on a separate thread to prevent UI blocking
	private class InitCloudRecoTask extends AsyncTask<Void, Integer, Boolean>
	{
		private int mInitResult = -1;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Prevent the onDestroy() method to overlap with initialization:
			synchronized (mShutdownLock)
			{
				// Runs in the background while holding mShutdownLock, so onDestroy() cannot deinit
				// Vuforia halfway through. The download below is also under the lock, so
				// onDestroy() can block until it finishes.
				mInitResult = initCloudReco();

				// Save ButtonRenderer, and attach it to the Renderer:
				mButtonRenderer = ButtonRendererDownloader.getInstance().download(VideoPlayback.this);
				// The renderer is created in INIT_APP_AR, which runs before this task. So this
				// call attaches the button renderer that was null when the renderer was built.
				if(mRenderer!=null){
					mRenderer.setButtonRenderer(mButtonRenderer);
				}

				// Only INIT_SUCCESS (2) counts as success. Every other code, including 0 and 1, is
				// a failure.
				return (mInitResult == INIT_SUCCESS);
			}
		}
		@Override
		protected void onPostExecute(Boolean result)
		{
			DebugLog.LOGD("InitCloudRecoTask::onPostExecute: execution "
					+ (result ? "successful" : "failed"));

			// A failed button download wins over the CloudReco result. Even a successful init ends
			// in the exit dialog.
			if(mButtonRenderer==null){
				// We could not download the buttons, warn the user!
				// TODO Handle with localised string
				AlertDialog dialogError = new AlertDialog.Builder(VideoPlayback.this).create();

				dialogError.setButton(DialogInterface.BUTTON_POSITIVE,
						"Exit App", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								System.exit(1);
							}
						});
				dialogError.setMessage("The AR web server could not be contacted.");
				dialogError.show();
			} else if (result) {
				// Done loading the tracker, update application status
				// indicating we are ready to start QCAR
				updateApplicationStatus(APPSTATUS_INITED);
			} else {
				// Create dialog box for display error:
				AlertDialog dialogError = new AlertDialog.Builder(VideoPlayback.this).create();

				dialogError.setButton(DialogInterface.BUTTON_POSITIVE,
						"OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								System.exit(1);
							}
						});

				String logMessage = "Failed to initialize CloudReco.";
				if (mInitResult == INIT_ERROR_NO_NETWORK_CONNECTION)
					logMessage = "Failed to initialize CloudReco because the device has no network connection.";
				else if (mInitResult == INIT_ERROR_SERVICE_NOT_AVAILABLE)
					logMessage = "Failed to initialize CloudReco because the service is not available.";

				dialogError.setMessage(logMessage);
				dialogError.show();
			}
		}
	}

	// The InitQCARTask class is an AsyncTask to initialize QCAR asynchronously
	// Initializing Vuforia is a potentially lengthy operation, so it is done on a
	// separate thread to avoid blocking the UI thread.
	// Note: do not access UI elements in this method and any method it calls.
	private class InitQCARTask extends AsyncTask<Void, Integer, Boolean>
	{
		private int mProgressValue = -1;
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Prevent the onDestroy() method to overlap:
			synchronized (mShutdownLock)
			{
				Vuforia.setInitParameters(VideoPlayback.this, mQCARFlags, ARConfiguration.getInstance().getVuforiaLicenseKey());
				// Vuforia.init() is called repeatedly and returns a progress value. The loop ends
				// at 100, on any negative value, or on cancellation.
				do
				{
					mProgressValue = Vuforia.init();
					publishProgress(mProgressValue);
				}
				while (!isCancelled() && mProgressValue >= 0
						&& mProgressValue < 100);

				// Negative values mean failure and are handled in onPostExecute. The value -2 gets
				// its own message there.
				return (mProgressValue > 0);
			}
		}
		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}
		@Override
		protected void onPostExecute(Boolean result)
		{
			// Done initializing QCAR, proceed to the next application
			// initialization status:
			if (result)
			{
				DebugLog.LOGD("InitQCARTask::onPostExecute: QCAR initialization successful");
				updateApplicationStatus(APPSTATUS_INIT_TRACKER);
			} else
			{
				// Any failure other than -2 ends the process with no message.
				if(mProgressValue!=-2){
					// Only an unsupported device gets an error dialog,
					// any other failure exits straight away
					System.exit(1);
				} else {
					// Create dialog box for display error:
					AlertDialog dialogError = new AlertDialog.Builder(VideoPlayback.this).create();

					dialogError.setButton(DialogInterface.BUTTON_POSITIVE,
							"Close", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									System.exit(1);
								}
							});
					String logMessage = "Failed to initialize QCAR.";
					if(mProgressValue == -2){
						logMessage = "Failed to initialize QCAR because this " +
								"device is not supported.";
					}
					DebugLog.LOGE("InitQCARTask::onPostExecute: "+logMessage+" Exiting.");
					dialogError.setMessage(logMessage);
					dialogError.show();
				}
			}
		}
	}

	public VideoPlaybackRenderer getRenderer(){
		return mRenderer;
	}
}
