/*
 * Models one tappable overlay button read from the buttons JSON: its rectangle in the target's
 * pixel space, the time window in which it shows, its image URL, and an action name with string
 * parameters. runAction picks a handler by action name and exact parameter count and starts the
 * matching Android intent: email, SMS, dialer or web page. A web page whose URL ends in a video
 * extension opens SimpleVideoPlayerActivity instead, one ending in ".pdf" goes to PdfHandler, and
 * any other goes to BrowserActivity. Each handler returns a user-facing error message, or null on
 * success. The button image is decoded lazily from the file that ButtonRendererDownloader cached
 * for its URL.
 */
package com.dalnotix.arviewer.buttons;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.dalnotix.arviewer.activities.BrowserActivity;
import com.dalnotix.arviewer.activities.SimpleVideoPlayerActivity;
import com.dalnotix.arviewer.configuration.ARConfiguration;
import com.dalnotix.arviewer.content.PdfHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Button {
	
	public static final String TAG = "Button";

	/**
	 * Compared against the lower-cased end of a ShowWebPage URL, so "clip.MP4" is also played as a
	 * video.
	 */
	private static final String[] VIDEO_EXTENSIONS = {
			".mp4",
			".mov",
			".mkv",
			".m4v"
	};
	
	private int mButtonNumber;
	private String mName, mNormalImageUrl, mAction;
	private String[] mParameters;
	/**
	 * Positions and sizes are in the same pixel space as the ImageTarget overlay bitmap. mShowFrom
	 * and mShowTo are inclusive bounds and are ignored when mShowForEntireVideo is set.
	 */
	private int mX, mY, mWidth, mHeight, mShowFrom, mShowTo;
	private boolean mShowForEntireVideo;
	
	/**
	 * Decoded on first use and reused afterwards.
	 */
	private Bitmap mCachedBitmap;
		
	public Button() {
		
	}
	
	public Button(int buttonNumber, String name, String normalImageUrl,
			int x, int y, int width, int height,
			boolean showForEntireVideo, int showFrom, int showTo,
			String action, String[] parameters) {
		this.mButtonNumber = buttonNumber;
		this.mName = name;
		this.mNormalImageUrl = normalImageUrl;
		this.mX = x;
		this.mY = y;
		this.mWidth = width;
		this.mHeight = height;
		this.mShowForEntireVideo = showForEntireVideo;
		this.mShowFrom = showFrom;
		this.mShowTo = showTo;
		this.mAction = action;
		this.mParameters = parameters;
	}
	
	public Bitmap getBitmap(Context context) {
		if (mCachedBitmap != null) {
			return mCachedBitmap;
		} else {
			File cachedBitmap = ButtonRendererDownloader.getCachedButtonFile(context, mNormalImageUrl);
			// If the cached file is missing or cannot be decoded, decodeFile returns null. The
			// field then stays null, so the next call tries again, and ImageTarget skips drawing
			// this button.
			mCachedBitmap = BitmapFactory.decodeFile(cachedBitmap.getAbsolutePath());
			return mCachedBitmap;
		}
	}

	public int getX() {
		return mX;
	}

	public int getY() {
		return mY;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
	

	public boolean showAtTimeIndex(int timeIndex) {
		// Both bounds are inclusive. With from 5 and to 10, time indexes 5 through 10 show the
		// button, and 4 and 11 do not.
		return mShowForEntireVideo || (timeIndex >= mShowFrom && timeIndex <= mShowTo);
	}

	public String getName() {
		return mName;
	}

	public int getButtonNumber() {
		return mButtonNumber;
	}

	public String getNormalImageUrl() {
		return mNormalImageUrl;
	}

	/**
	 * An action runs only when both its name and its exact parameter count match. For example,
	 * "SendSMS" with three parameters falls through to the unsupported branch, which logs the
	 * problem, returns null and records no analytics event.
	 */
	public String runAction(Context context) {
		
		String error = null;
		boolean buttonHandled = true;
		if (mParameters.length == 3 && mAction.equals("SendEmail")) {
			saveAppState(context);
			error = sendEmail(context, mParameters[0], mParameters[1], mParameters[2]);
		} else if (mParameters.length == 2 && mAction.equals("SendSMS")) {
			saveAppState(context);
			error = sendSMS(context, mParameters[0], mParameters[1]);
		} else if (mParameters.length == 1 && mAction.equals("MakeCall")) {
			saveAppState(context);
			error = makeCall(context, mParameters[0]);
		} else if (mParameters.length == 1 && mAction.equals("ShowWebPage")) {
			saveAppState(context);
			error = showWebPage(context, mParameters[0]);
		} else {
			Log.e(TAG, "Unsupported action " + mAction);
			buttonHandled = false;
		}
		// log event here
		if (buttonHandled && ARConfiguration.getInstance().getFlurryApiKey() != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("ButtonName", mName);
			FlurryAgent.logEvent(mAction, params);
		}
		return error;
	}
	
	private String sendEmail(Context context, String toAddress, String subject, String body) {
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email. The error text is
		// set in advance and cleared only if startActivity returns normally.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ toAddress });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		String error = "Email is not supported on this device.";
		try {
			context.startActivity(Intent.createChooser(intent, "Send email..."));
			error = null;
		} catch (ActivityNotFoundException ex) {
			// do nothing, error already set
		}
		return error;
	}
	
	private String sendSMS(Context context, String toNumber, String body) {
		String error = null;
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
		// The smsto URI carries the recipient number, and the sms_body extra prefills the message
		// text.
		smsIntent.setData(Uri.fromParts("smsto", toNumber, null));
		smsIntent.putExtra("sms_body", body);
		try {
		    context.startActivity(smsIntent);
		} catch (ActivityNotFoundException ex) {
			error = "SMS is not supported on this device.";
		}
		return error;
	}
	
	private String makeCall(Context context, String toNumber) {
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:"+toNumber));
		String error = "Making calls is not supported on this device.";
		try {
		    context.startActivity(intent);
		    error = null;
		} catch (ActivityNotFoundException ex) {
			// Do nothing, error already set
		}
		return error;
	}
	
	private String showWebPage(Context context, String url) {
		// Video extensions are checked before ".pdf", and only a URL matching neither opens in the
		// in-app browser.
		for (String videoExtention : VIDEO_EXTENSIONS) {
			if (url.toLowerCase().endsWith(videoExtention)) {
				return showVideo(context, url);
			}
		}
        if (url.toLowerCase().endsWith(".pdf")) {
            return showPdf(context, url);
        } else {
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.putExtra(BrowserActivity.URL_STRING_EXTRA, url);
            String error = "There is no web browser on this device.";
            try {
                context.startActivity(intent);
                error = null;
            } catch (ActivityNotFoundException ex) {
                // Do nothing (error already included above)
            }
            return error;
        }
	}

	private String showVideo(Context context, String videoUrl) {
		Intent intent = new Intent(context, SimpleVideoPlayerActivity.class);
		intent.putExtra(SimpleVideoPlayerActivity.EXTRA_VIDEO_URL, videoUrl);
		String error = "Error playing video.";
		try {
			context.startActivity(intent);
			error = null;
		} catch (ActivityNotFoundException ex) {
			// do nothing, error already set
		}
		return error;
	}

    private String showPdf(Context context, String pdfUrl) {
        PdfHandler pdfHandler = new PdfHandler(context, pdfUrl);
        pdfHandler.show();
        // Always reports success; PdfHandler deals with any failure itself.
        return null;
    }

	private void saveAppState(Context context) {
	}

}
