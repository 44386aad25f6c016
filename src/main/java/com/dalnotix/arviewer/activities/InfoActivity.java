/*
 * Shows the app's info page from a bundled HTML asset and lets the user turn push notifications on
 * or off. onCreate binds the views first and then wires them, because setupViews uses the fields
 * that bindViews fills. Links tapped in the page never load inside it: PDF links go to PdfHandler,
 * and all other links go to BrowserActivity. The notification option is hidden unless push is
 * enabled in ARConfiguration. When it is shown, its checkbox reflects a stored preference, and
 * tapping it saves the new state and runs the GCM registration again.
 */
package com.dalnotix.arviewer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.dalnotix.app.demo.R;
import com.dalnotix.arviewer.configuration.ARConfiguration;
import com.dalnotix.arviewer.content.PdfHandler;
import com.dalnotix.arviewer.gcm.GcmIntentService;

/**
 * Classe che gestisce l'Activity contenente le informazioni
 * del software e l'impostazione del checkbox per le notifiche
 */
public class InfoActivity extends Activity {

	private ImageButton mBackButton;
	private WebView mWebView;
	private CheckBox mNotificationCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activity);

		bindViews();
		setupViews();
	}

	private void bindViews() {
		mBackButton = (ImageButton) findViewById(R.id.backButton);
		mWebView = (WebView) findViewById(R.id.webView);
		mNotificationCheckBox = (CheckBox) findViewById(R.id.notificationCheckBox);
	}

	private void setupViews() {
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundEffects.getInstance().playButtonClickSound();
				InfoActivity.this.finish();
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// If the URL ends with .pdf, open it with the PDF handler.
				if (url.toLowerCase().endsWith(".pdf")) {
					PdfHandler pdfHandler = new PdfHandler(InfoActivity.this, url);
					pdfHandler.show();
				} else {
					// Otherwise, open it in the browser activity
					Intent intent = new Intent(InfoActivity.this, BrowserActivity.class);
					// URL to open extra
					intent.putExtra(BrowserActivity.URL_STRING_EXTRA, url);
					startActivity(intent);
				}
				// Returning true tells the WebView that the URL was handled here, so the info page
				// itself never navigates away.
				return true;
			}
		});
		mWebView.loadUrl("file:///android_asset/info.html");

		if(ARConfiguration.getInstance().isPushNotificationEnabled()) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// A missing preference counts as enabled, so notifications start out checked.
			boolean checked = preferences.getBoolean(GcmIntentService.PREF_KEY_NOTIFICATIONS, true);
			mNotificationCheckBox.setChecked(checked);
		} else {
			findViewById(R.id.notificationOptionLayout).setVisibility(View.GONE);
		}
	}

	public void onNotificationCheckBoxTapped(View view) {
		final String TAG = this.getClass().getName();
		Log.d(TAG, "onNotificationCheckBoxTapped");

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(GcmIntentService.PREF_KEY_NOTIFICATIONS, mNotificationCheckBox.isChecked());
		// commit writes synchronously, so the new value is stored before the registration service
		// is started.
		editor.commit();

		// Update the registration with google.
		startService(GcmIntentService.getRegisterIntent(this));
	}

}
