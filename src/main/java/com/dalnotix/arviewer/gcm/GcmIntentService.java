/*
 * Does GCM registration work on the IntentService worker thread, bringing the device's
 * registration in line with the notifications preference.
 */
package com.dalnotix.arviewer.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class GcmIntentService extends IntentService {

	private static final String TAG = GcmIntentService.class.getName();

    public static final String PREF_KEY_NOTIFICATIONS = "pref_key_notifications";

	public static final String ACTION_GCM_REGISTER = "ACTION_GCM_REGISTER";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent");

		if (ACTION_GCM_REGISTER.equals(intent.getAction())) {
			gcmRegister();
		}
	}

	/**
	 * Builds the intent that starts this service with the register action; onHandleIntent ignores
	 * any other action.
	 */
	public static Intent getRegisterIntent(Context context) {
		Intent intent = new Intent(context, GcmIntentService.class);
		intent.setAction(ACTION_GCM_REGISTER);
		return intent;
	}

	/**
	 * The preference defaults to true when unset, and a null id is taken as not registered. A
	 * stored id with the preference off leads to unregistering, and no id with it on leads to
	 * registering. Any matching state is left as it is.
	 */
	private void gcmRegister() 
	{
		Context context = getApplicationContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		String gcmId = GcmHelper.getRegistrationId(context);
        boolean notifyPref = preferences.getBoolean(PREF_KEY_NOTIFICATIONS, true);

		if (gcmId != null && !notifyPref) {
			Log.d(TAG, "Unregistering from GCM");
			GcmHelper.unregister(context);
		}
		else if (gcmId == null && notifyPref) {
			Log.d(TAG, "Registering with GCM");
			GcmHelper.register(context);
		}
		else {
			Log.d(TAG, "Nothing to do");
		}
	}
}
