package com.dalnotix.arviewer.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalnotix.arviewer.configuration.ARConfiguration;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;

/**
 * Registers this device for push notifications and tells the app's web service its
 * registration id. Runs on the registration service's background thread.
 */
public class GcmHelper {

	private static final String TAG = GcmHelper.class.getName();

	private static final String PREF_KEY_REGISTRATION_ID = "pref_key_gcm_registration_id";

	/**
	 * The stored registration id, or null when this device is not registered.
	 */
	public static String getRegistrationId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_REGISTRATION_ID, null);
	}

	/**
	 * Stores the id only once the web service has it, so a failed attempt is retried on the
	 * next start.
	 */
	public static void register(Context context) {
		try {
			// Blocks on the network, so this must not run on the main thread.
			String registrationId = GoogleCloudMessaging.getInstance(context).register();
			sendRegistrationId(registrationId);
			// Reached only when sendRegistrationId did not throw; a failed send leaves no stored
			// id, so the next start registers again.
			storeRegistrationId(context, registrationId);
		} catch (IOException e) {
			Log.e(TAG, "Registration failed: " + e.toString());
		}
	}

	public static void unregister(Context context) {
		try {
			GoogleCloudMessaging.getInstance(context).unregister();
			// Cleared only after unregister succeeded; on an IOException the old id stays stored.
			storeRegistrationId(context, null);
		} catch (IOException e) {
			Log.e(TAG, "Unregistration failed: " + e.toString());
		}
	}

	private static void storeRegistrationId(Context context, String registrationId) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(PREF_KEY_REGISTRATION_ID, registrationId);
		// commit writes synchronously, so the value is on disk before this returns.
		editor.commit();
	}

	private static void sendRegistrationId(String registrationId) throws IOException {
		// Builds <register URL>/<app identifier>/registration_id/<id>, each part escaped by
		// Uri.encode so a "/" inside it cannot add path segments.
		String url = ARConfiguration.WEBSERVICE_GCM_REGISTER_URL + "/"
				+ Uri.encode(ARConfiguration.getInstance().getAppIdentifier())
				+ "/registration_id/" + Uri.encode(registrationId);
		HttpClient client = new DefaultHttpClient();
		HttpResponse response = client.execute(new HttpGet(url));
		// The body is read and dropped before the status check, so it is consumed on the error
		// path too.
		response.getEntity().consumeContent();
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new IOException("The web service answered " + response.getStatusLine());
		}
	}
}
