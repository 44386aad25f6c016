/*
 * Loads app settings from the configuration.plist asset into one shared instance and serves them
 * through getters. readConfigurationPlist must run before the getters return anything but null or
 * false. isConfigured reports whether the video URL, video extension and both cloud keys are
 * loaded, which lets callers such as the push receiver read the plist on demand. The two cloud
 * keys are stored as read and passed through rot13 each time they are fetched.
 */
package com.dalnotix.arviewer.configuration;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ARConfiguration {

    public final static String TAG = "ARConfiguration";

    // Host (and port) of the app's web service; the JVM property webservice.host points it elsewhere.
    private final static String WEBSERVICE_HOST = System.getProperty("webservice.host", "203.0.113.10");

    /**
     * Both URLs are built once when the class loads, so setting webservice.host after that has no
     * effect.
     */
    public final static String WEBSERVICE_BASE_BUTTONS_URL =
            "http://" + WEBSERVICE_HOST + "/webService/fetchApp/app_identifier";
    public final static String WEBSERVICE_GCM_REGISTER_URL =
            "http://" + WEBSERVICE_HOST + "/webService/setPushNotification/app_identifier";

    private String mBundleID;
    private String mVideoBaseURLString;
    private String mVideoExtension;
    private String mFlurryApiKey;
    private String mCloudAccessKey;
    private String mCloudSecretKey;
    private List<OverlayButtonDefinition> mOverlayButtonDefinitions;
    private String mOverlayButtonAlignment;
    private String mAppIdentifier;
    private boolean mEnablePushNotifications;
    private String mPushNotificationSound;
    private String mVuforiaLicenseKey;

    private static ARConfiguration mInstance;

    private ARConfiguration() {

    }

    /**
     * Creates the instance on the first call and returns the same one afterwards; until the plist
     * is read, its fields are null or false.
     */
    public static ARConfiguration getInstance() {
        if (mInstance == null) {
            mInstance = new ARConfiguration();
        }
        return mInstance;
    }

    public String getBundleID() {
        return mBundleID;
    }

    public String getVideoBaseURLString() {
        return mVideoBaseURLString;
    }

    public String getExtension() {
        return mVideoExtension;
    }

    public String getFlurryApiKey() {
        return mFlurryApiKey;
    }

    /**
     * The stored value goes through rot13 on every call, e.g. stored "nop" comes back as "abc".
     */
    public String getCloudAccessKey() {
        return rot13(mCloudAccessKey);
    }

    public String getCloudSecretKey() {
        return rot13(mCloudSecretKey);
    }

    public String getAppIdentifier() {
        return mAppIdentifier;
    }

    public boolean isPushNotificationEnabled() {
        return mEnablePushNotifications;
    }

    public String getPushNotificationSound() {
        return mPushNotificationSound;
    }

    public List<OverlayButtonDefinition> getOverlayButtons() {
        return mOverlayButtonDefinitions;
    }

    public String getVuforiaLicenseKey() {
        return mVuforiaLicenseKey;
    }

    /**
     * Flurry, button and push settings are not checked, so a plist lacking them still counts as
     * configured.
     */
    public boolean isConfigured() {
        return (mVideoBaseURLString != null && mVideoExtension != null && mCloudAccessKey != null && mCloudSecretKey != null);
    }

    /**
     * Exceptions from opening or parsing reach the caller, and the stream is closed before any
     * field is set. A missing key leaves its field null, or false for EnablePushNotifications,
     * while missing buttons become an empty list.
     */
    public void readConfigurationPlist(Context context) throws Exception {
        // read assets/configuration.plist
        InputStream is = context.getAssets().open("configuration.plist");
        // NSDictionary parse
        NSDictionary d;
        try {
            // The plist root must be a dictionary, or this cast throws.
            d = (NSDictionary) PropertyListParser.parse(is);
        } finally {
            is.close();
        }

        mVideoBaseURLString = stringFromDictionary("BaseURL", d);

        if (!mVideoBaseURLString.endsWith("/"))
            mVideoBaseURLString += "/";

        mBundleID = stringFromDictionary("BundleID", d);
        mVideoExtension = stringFromDictionary("VideoExtension", d);
        mFlurryApiKey = stringFromDictionary("AndroidFlurryAppKey", d);
        mCloudAccessKey = stringFromDictionary("VuforiaClientAccessKey", d);
        mCloudSecretKey = stringFromDictionary("VuforiaClientSecretKey", d);
        mOverlayButtonDefinitions = overlayButtonsFromArray(context, (NSArray) d.objectForKey("CustomButtons"));
        mOverlayButtonAlignment = stringFromDictionary("CustomButtonsAlignment", d);
        // Read from the same BundleID key, so this always equals mBundleID.
        mAppIdentifier = stringFromDictionary("BundleID", d);
        mEnablePushNotifications = boolFromDictionary("EnablePushNotifications", d);
        mPushNotificationSound = stringFromDictionary("PushNotificationSound", d);
        mVuforiaLicenseKey = stringFromDictionary("VuforiaLicenseKey", d);

        if (!mEnablePushNotifications) {
            Log.d(TAG, "Push notifications are not enabled");
        }
    }

    /**
     * Any value type is turned into text with toString; only a missing key gives null.
     */
    private String stringFromDictionary(String key, NSDictionary d) {
        NSObject obj = d.objectForKey(key);
        return (obj == null) ? null : obj.toString();
    }

    /**
     * Plist booleans parse as NSNumber, so only that type is read; a missing key or any other type
     * gives false.
     */
    private boolean boolFromDictionary(String key, NSDictionary d) {
        NSObject obj = d.objectForKey(key);
        return (obj != null && obj instanceof NSNumber) ? ((NSNumber)obj).boolValue() : false;
    }

    /**
     * Each element must be a dictionary or the cast throws; a null array yields an empty list, not
     * null.
     */
    private List<OverlayButtonDefinition> overlayButtonsFromArray(Context context, NSArray array) {
        List<OverlayButtonDefinition> listOfButtons = new ArrayList<OverlayButtonDefinition>();

        if (array != null) {
            for (int i = 0; i < array.count(); i++) {
                NSDictionary buttonDefinition = (NSDictionary) array.objectAtIndex(i);

                String normalFilename = stringFromDictionary("image", buttonDefinition);
                String pressedFilename = stringFromDictionary("imagePressed", buttonDefinition);
                String url = stringFromDictionary("url", buttonDefinition);

                OverlayButtonDefinition button = new OverlayButtonDefinition(context, normalFilename, pressedFilename, url);

                listOfButtons.add(button);
            }
        }

        return listOfButtons;
    }

    /**
     * Shifts ASCII letters by 13 within their case and copies other characters unchanged, so
     * applying it twice gives back the input; e.g. 'a' becomes 'n' and 'Z' becomes 'M'.
     */
    private String rot13(String input) {
        StringBuilder sb = new StringBuilder();
        char c;

        for (int i = 0; i < input.length(); i++) {
            c = input.charAt(i);

            if ((c >= 'a') && (c <= 'm')) {
                c += 13;
            } else if ((c >= 'A') && (c <= 'M')) {
                c += 13;
            } else if ((c >= 'n') && (c <= 'z')) {
                c -= 13;
            } else if ((c >= 'N') && (c <= 'Z')) {
                c -= 13;
            }

            sb.append(c);
        }

        return sb.toString();
    }

    public String getOverlayButtonAlignment() {
        return mOverlayButtonAlignment;
    }
}
