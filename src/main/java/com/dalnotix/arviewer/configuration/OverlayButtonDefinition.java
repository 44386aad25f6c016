/*
 * Describes one overlay button: two image paths under the assets buttons folder and a target URL.
 * Images are decoded from assets on every call and scaled from extra-high density to the screen's
 * density. getUrl turns a URL that starts with a slash into an asset file URL.
 */
package com.dalnotix.arviewer.configuration;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

public class OverlayButtonDefinition {

    private Context mContext;
    private String mNormalImagePath;
    private String mPressedImagePath;
    private String mUrl;
    private final BitmapFactory.Options mBitmapOptions;

    public OverlayButtonDefinition(Context context, String normalImagePath, String pressedImagePath, String url) {
        // Keeping the application context means the button does not hold on to the caller's
        // activity.
        mContext = context.getApplicationContext();
        mNormalImagePath = "buttons/" + normalImagePath;
        mPressedImagePath = "buttons/" + pressedImagePath;
        mUrl = url;

        // Scaling bitmap to match target density
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mBitmapOptions = new BitmapFactory.Options();
        // Images count as drawn for 320 dpi, and decoding scales by target over source density: on
        // a 480 dpi screen a 100-pixel image decodes at 150 pixels, and at 240 dpi at 75.
        mBitmapOptions.inDensity = DisplayMetrics.DENSITY_XHIGH;
        mBitmapOptions.inTargetDensity = metrics.densityDpi;
    }

    public Bitmap getNormalImage() {
        return decodeImage(mNormalImagePath);
    }

    public Bitmap getPressedImage() {
        return decodeImage(mPressedImagePath);
    }

    /**
     * Returns null when the asset is missing, unreadable or undecodable, so callers must handle a
     * null bitmap.
     */
    private Bitmap decodeImage(String path) {
        Bitmap bitmap = null;

        AssetManager assetManager = mContext.getAssets();
        try {
            InputStream is = assetManager.open(path);
            try {
                bitmap = BitmapFactory.decodeStream(is, null, mBitmapOptions);
            } finally {
                is.close();
            }
        } catch (IOException ex) {
            // Not handling exception
        }

        return bitmap;
    }

    public String getUrl() {
        // Files on disk must be prefixed with file:///android_asset/buttons
        return (mUrl.startsWith("/")) ? "file:///android_asset/buttons" + mUrl : mUrl;
    }
}
