package com.dalnotix.arviewer.buttons;

import android.content.Context;
import android.util.Log;

import com.dalnotix.arviewer.configuration.ARConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the buttons JSON for the configured bundle and caches every button image in internal
 * storage before handing back a renderer.
 */
public class ButtonRendererDownloader {
	
	public static final String TAG = "ButtonRendererDownloader";
	
	private ButtonRenderer mButtonRenderer;
	
	/** Private constructor for Singleton */
	private ButtonRendererDownloader() {
	}

	/** Singleton instance */
	private static ButtonRendererDownloader mInstance;
	
	/** Singleton getInstance() method */
	public static ButtonRendererDownloader getInstance() {
		if (mInstance == null) {
			mInstance = new ButtonRendererDownloader();
		}
		return mInstance;
	}
	
	private Context mContext;
	
	/**
	 * Makes blocking network calls, so it must not run on the main thread. Returns null if the
	 * JSON can't be fetched or parsed, or if any image fails. Only a fully successful download
	 * replaces mButtonRenderer.
	 */
	public ButtonRenderer download(Context context) {
		// The application context is kept because this singleton outlives activities.
		mContext = context.getApplicationContext();
		
		String url = ARConfiguration.WEBSERVICE_BASE_BUTTONS_URL + "/" + ARConfiguration.getInstance().getBundleID();
		
		JSONObject json = downloadJson(url);
		
		if (json == null) {
			// null: no JSON data is available
			Log.d(TAG, "JSON could not be downloaded");
			return null;
		}
		
		// check for error object in json 
		try {
			// Throws when there is no "error" key, so the catch below is the usual path.
			JSONObject jsonError = json.getJSONObject("error");
			if (jsonError != null) {
				// successfully downloaded json was an error message,
				// use a renderer without buttons
				return new ButtonRenderer();
			}
		} catch (JSONException e) {
			// ignore JSONException as we are just checking for an error
			Log.d(TAG, "JSON error reading error");
		}
		
		// parse json
		ButtonRenderer buttonRenderer = new ButtonRenderer(json);
		
		if (!buttonRenderer.isJsonOk()) {
			// boolean to determine that parsing the json is successful
			return null;
		}
		
		// download bitmaps
		ImageTarget[] imageTargets = buttonRenderer.getImageTargets();
		if (imageTargets != null && imageTargets.length>0) {
			for (ImageTarget imgTarget : buttonRenderer.getImageTargets()) {
				for (Button btn : imgTarget.getButtons()) {
					// download and cache button image
					boolean success = downloadAndCacheFile(btn.getNormalImageUrl(), false);
					if (!success) {
						return null;
					}
				}
			}
		}
		
		mButtonRenderer = buttonRenderer;
		return mButtonRenderer;
	}
	
	private JSONObject downloadJson(String url) {

		HttpClient client = new DefaultHttpClient();
    	HttpGet httpGet = new HttpGet(url);
    	ResponseHandler<String> handler = new BasicResponseHandler();
    	try {
			// BasicResponseHandler throws an IOException for status codes of 300 and above, so
			// those responses give null.
			String json = client.execute(httpGet, handler);
			return new JSONObject(json);
		} catch (IOException  e) {
			return null;
		} catch (JSONException e) {
			return null;
		}

	}
	
	private boolean downloadAndCacheFile(String urlString, boolean overwriteIfExists) {
		// check whether file already exists
		
		File file = getCachedButtonFile(mContext, urlString);
		if (!file.exists() || overwriteIfExists) {

			HttpClient client = new DefaultHttpClient();
	    	HttpGet httpGet = new HttpGet(urlString);
    		HttpResponse response;
			try {
				response = client.execute(httpGet);
				OutputStream outStream = new FileOutputStream(file);
				try {
					response.getEntity().writeTo(outStream);
				} finally {
					outStream.close();
				}
			} catch (IOException e) {
				// a partly written file would later be taken for the cached image
				file.delete();
				return false;
			}
		}
		return true;
	}
	
	public static File getCachedButtonFile(Context context, String normalImageUrl) {
		String fileNameCache = normalImageUrl
				.replace(":", "_")
				.replace("/", "_")
				.replace(" ", "");
		File dir = context.getFilesDir();
		return new File(dir, fileNameCache);
	}
	
	public ButtonRenderer getButtonRenderer() {
		return mButtonRenderer;
	}
	
}
