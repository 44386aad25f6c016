/*
 * Plays the video whose path arrives in the EXTRA_VIDEO_URL intent extra, using the full-screen
 * layout with its button bar hidden. A progress bar stays on screen until the player reports it is
 * prepared, and the activity closes itself when playback reaches the end.
 */
package com.dalnotix.arviewer.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.dalnotix.app.demo.R;

public class SimpleVideoPlayerActivity extends Activity {

	public static final String TAG = "SimpleVideoPlayerActivity";

	public static final String EXTRA_VIDEO_URL = "com.dalnotix.arviewer.activities.SimpleVideoPlayerActivity.EXTRA_VIDEO_URL";

	private VideoView mVideoView;
	private ProgressBar mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fullscreen_activity);

		// hide buttons
		View mControlsView = findViewById(R.id.buttons_view);
		// The shared full-screen layout includes a button bar, which this player hides so that
		// only the video and its progress bar remain.
		mControlsView.setVisibility(View.GONE);

		mVideoView = (VideoView) findViewById(R.id.surface_view);
		mProgress = (ProgressBar) findViewById(R.id.progressBar);

		String videoUrl = getIntent().getStringExtra(EXTRA_VIDEO_URL);
		mVideoView.setVideoPath(videoUrl);

		mVideoView
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Fires once the media is ready to play, so the progress bar covers the
						// whole loading time and no longer.
						mProgress.setVisibility(View.GONE);
					}
				});

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Ends the activity at the end of the video, which returns the user to the screen
				// that started it.
				finish();
			}
		});
		
		MediaController mediaController = new MediaController(this);
		// Anchoring to the video view places the playback controls over the video.
		mediaController.setAnchorView(mVideoView);
		mVideoView
			.setMediaController(mediaController);
		mVideoView.start();
		
	}

}
