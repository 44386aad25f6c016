package com.dalnotix.arviewer.activities;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.dalnotix.app.demo.R;

/**
 * SoundEffects
 *
 * A manager class to create and play sounds.
 */
public class SoundEffects  {

    /**
     * Created on first use; configure must run before playButtonClickSound, which needs both the
     * pool and the context.
     */
    private static SoundEffects mInstance;

    /**
     * Returns instance of SoundEffects.
     *
     * @return {@link SoundEffects}
     */
    public static SoundEffects getInstance() {
        if (mInstance == null) {
            mInstance = new SoundEffects();
        }
        return mInstance;
    }

    private SoundPool mSoundPool; // The sound pool

	private Context mContext;

    // Ids that are generated when the sound is loaded
    private int mButtonClickSound; // The buttonclick sound

    private SoundEffects() { }

    /**
     * Initializes the SoundPool and preloads all of the sounds into memory.
     *
     * @param applicationContext The context used to load the sound via a
     *                           resource identifier.
     */
    @SuppressWarnings("deprecation")
	public void configure(Context applicationContext) {
        // At most one stream plays at once, so a click started while another is playing replaces
        // it.
        mSoundPool = new SoundPool(1,
                AudioManager.STREAM_SYSTEM, 0);
        // The returned sample id is what play() uses later.
        mButtonClickSound = mSoundPool.load(applicationContext,
                R.raw.button_press, 1);
		// Keeps the application context so this long-lived instance holds no activity.
		mContext = applicationContext.getApplicationContext();
    }
    
    public void playButtonClickSound() {
		AudioManager audioManager =
                (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		// Follows the user's system volume, e.g. level 5 of 7 plays at about 0.71 on both
		// channels.
		float volume = actualVolume / maxVolume;
		// Priority 1, no loop, normal playback rate.
		mSoundPool.play(mButtonClickSound, volume, volume, 1, 0, 1f);
    }

}
