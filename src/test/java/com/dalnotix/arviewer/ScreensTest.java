/*
 * Exercises the secondary screens under Robolectric: the simple video player, the info page and
 * the in-app browser. Each test builds an activity with Robolectric's setup(), drives it through
 * its views or through the WebViewClient, WebChromeClient and VideoView listeners held by the
 * shadows, and then checks what it started, stored or showed in the latest alert dialog. Before
 * every test, AppHost.newProcess runs, then the application is fetched and SoundEffects is
 * configured with it. Tests otherwise share only mApp and singletons such as ARConfiguration,
 * which the push test restores in a finally block.
 */
package com.dalnotix.arviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.dalnotix.app.demo.R;
import com.dalnotix.arviewer.activities.BrowserActivity;
import com.dalnotix.arviewer.activities.InfoActivity;
import com.dalnotix.arviewer.activities.SimpleVideoPlayerActivity;
import com.dalnotix.arviewer.activities.SoundEffects;
import com.dalnotix.arviewer.configuration.ARConfiguration;
import com.dalnotix.arviewer.gcm.GcmIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The Robolectric application, fetched again before each test; it is the context for the
     * intents built here and the default shared preferences read back.
     */
    private Application mApp;

    /**
     * Runs before every test, so each test gets the application from the current environment and
     * sound effects configured against it.
     */
    @Before
    public void configureSounds() {
        AppHost.newProcess();
        mApp = RuntimeEnvironment.getApplication();
        // As VideoPlayback does at the start
        SoundEffects.getInstance().configure(mApp);
    }

    /**
     * Only the most recently shown dialog is read, so each check must come right after the step
     * that showed its dialog and before any other dialog can appear.
     */
    private static String lastDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void simpleVideoPlayerPlaysItsUrlAndClosesAtTheEnd() {
        String url = "https://media.example.com/videos/extra.mp4";
        Intent intent = new Intent(mApp, SimpleVideoPlayerActivity.class)
                .putExtra(SimpleVideoPlayerActivity.EXTRA_VIDEO_URL, url);
        // setup() takes the activity through create, start and resume, so the video path is
        // already set when the view is looked up.
        SimpleVideoPlayerActivity activity = Robolectric.buildActivity(SimpleVideoPlayerActivity.class, intent).setup().get();

        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.surface_view));
        assertEquals(url, video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertFalse(activity.isFinishing());
        // The completion listener is called directly with a null player, so the activity's
        // end-of-video handling must not rely on that argument; finishing the activity is the
        // expected response.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoShowsPageHandsLinksOnAndStoresNotificationChoice() {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals("file:///android_asset/info.html", shadowWebView.getLastLoadedUrl());

        // Returning true means the WebView does not load the link itself; instead the activity
        // starts BrowserActivity with the same URL as its extra.
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.example.com/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://www.example.com/", browser.getStringExtra(BrowserActivity.URL_STRING_EXTRA));

        CheckBox checkBox = activity.findViewById(R.id.notificationCheckBox);
        assertTrue(checkBox.isChecked());
        // The box starts checked. One click must store false and start the service with the
        // register action, so the choice is applied at once and not only on leaving the screen.
        checkBox.performClick();
        // The default here is true, so a key that was never written makes the assertion fail
        // instead of passing by accident.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean(GcmIntentService.PREF_KEY_NOTIFICATIONS, true));
        assertEquals(GcmIntentService.ACTION_GCM_REGISTER, shadowOf(activity).getNextStartedService().getAction());

        activity.findViewById(R.id.backButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoHidesNotificationChoiceWhenPushIsOff() {
        // The private flag is switched on the shared configuration singleton by reflection; the
        // finally block sets it back to true whether or not the assertion passes, so later code
        // reading the singleton sees push enabled again.
        ReflectionHelpers.setField(ARConfiguration.getInstance(), "mEnablePushNotifications", false);
        try {
            InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
            assertEquals(View.GONE, activity.findViewById(R.id.notificationOptionLayout).getVisibility());
        } finally {
            ReflectionHelpers.setField(ARConfiguration.getInstance(), "mEnablePushNotifications", true);
        }
    }

    /**
     * Builds BrowserActivity with the URL in URL_STRING_EXTRA and brings it to the resumed state,
     * so the first page load has already been requested.
     */
    private BrowserActivity openBrowser(String url) {
        Intent intent = new Intent(mApp, BrowserActivity.class).putExtra(BrowserActivity.URL_STRING_EXTRA, url);
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    @Test
    public void browserLoadsUrlNavigatesAndHandsSchemesOn() {
        BrowserActivity activity = openBrowser("https://www.example.com/");
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals("https://www.example.com/", shadowWebView.getLastLoadedUrl());
        // The browser must turn off password saving in its WebView settings.
        assertFalse(webView.getSettings().getSavePassword());

        // The shadow reports a history entry, so the web back button has a page to go back to; one
        // click must give exactly one goBack call.
        shadowWebView.setCanGoBack(true);
        activity.findViewById(R.id.webBackButton).performClick();
        assertEquals(1, shadowWebView.getGoBackInvocations());

        // http and https links stay in the WebView (false), while tel, mailto and sms links are
        // handed to other apps (true) through ACTION_DIAL, ACTION_SEND and an intent carrying the
        // sms URI as its data.
        assertFalse(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.example.com/more"));
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:+15550100"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:info@example.com?subject=Hello"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // A link with no address opens the mail app with none
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:"));
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "sms:+15550100"));
        assertEquals("sms:+15550100", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.backButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void browserShowsErrorWhenNoAppTakesTheLink() {
        BrowserActivity activity = openBrowser("https://www.example.com/");
        WebView webView = activity.findViewById(R.id.webView);
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no app
        // resolves an intent, so each scheme must fall back to its own error dialog instead of
        // crashing.
        shadowOf(mApp).checkActivities(true);

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:+15550100");
        assertEquals("This device cannot make calls", lastDialogMessage());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:info@example.com");
        assertEquals("This device cannot send emails", lastDialogMessage());
        // The PDF link is still taken over (true), but its dialog only appears after
        // AppHost.TASKS.runAll(), so PDF handling runs as a queued task and not inside the link
        // callback.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "file:///android_asset/buttons/guide.pdf"));
        AppHost.TASKS.runAll();
        assertEquals("This device has no application to view PDF files.", lastDialogMessage());
    }

    @Test
    public void browserAsksBeforeSharingLocation() {
        BrowserActivity activity = openBrowser("https://maps.example.com/");
        WebChromeClient chrome = shadowOf((WebView) activity.findViewById(R.id.webView)).getWebChromeClient();
        // A one-element array lets the anonymous callback pass its answer back to the test; null
        // means the callback has not been called yet.
        final Boolean[] allowed = new Boolean[1];
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                allowed[0] = allow;
            }
        };

        chrome.onGeolocationPermissionsShowPrompt("https://maps.example.com", callback);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("https://maps.example.com would like to use your current location", lastDialogMessage());
        // The positive button grants access; idling the main looper runs any work posted by the
        // click before the callback's answer is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, allowed[0]);

        chrome.onGeolocationPermissionsShowPrompt("https://maps.example.com", callback);
        // Cancelling the dialog counts as a refusal, so the callback gets false and is not left
        // waiting.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, allowed[0]);
    }

    @Test
    public void browserShowsFullscreenVideoUntilBack() {
        BrowserActivity activity = openBrowser("https://www.example.com/video");
        WebChromeClient chrome = shadowOf((WebView) activity.findViewById(R.id.webView)).getWebChromeClient();
        FrameLayout main = activity.findViewById(R.id.main);
        // Any View can be shown as the custom view; the test only checks where it ends up and that
        // the callback fires.
        View video = new View(activity);
        final boolean[] hidden = new boolean[1];

        chrome.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        // Showing the custom view hides the browser layout and adds the view as the second child
        // of main.
        assertEquals(View.GONE, activity.findViewById(R.id.browser).getVisibility());
        assertEquals(video, main.getChildAt(1));

        // One back press is used up by the fullscreen view: the callback hears that it was hidden,
        // main drops back to one child, the browser shows again and the activity keeps running.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(1, main.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.browser).getVisibility());
        assertFalse(activity.isFinishing());
    }
}
