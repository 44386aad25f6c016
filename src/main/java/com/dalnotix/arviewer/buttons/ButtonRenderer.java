/*
 * Turns the buttons JSON into an array of image targets, each holding its parsed buttons, and
 * answers drawing and tap queries by target name. JSON without a "targets" key counts as valid
 * with nothing to render. A JSONException on any required field leaves mJsonOk false, which lets
 * the caller reject the renderer. getBitmap and handleTap look up the target first and return null
 * or false for an unknown name.
 */
package com.dalnotix.arviewer.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ButtonRenderer {

	public static final String TAG = "ButtonRenderer"; 
	
	/**
	 * Stays null when built from JSON without a "targets" key, which is why getImageTarget checks
	 * for null.
	 */
	private ImageTarget[] mImageTargets;

	/**
	 * Set to true only when parsing has finished, or when there were no targets to parse.
	 */
	private boolean mJsonOk;
	
	public ButtonRenderer() {
		this.mImageTargets = new ImageTarget[0];
		this.mJsonOk = false;
	}
	
	public ButtonRenderer(JSONObject json) {
		parseJson(json);
	}

	private void parseJson(JSONObject json) {
		// check for targets
		if (!json.has("targets")) {
			// No targets is still treated as valid, there is just nothing to render
			mJsonOk = true;
		} else {
			try {
				JSONArray targets = json.getJSONArray("targets");
				mImageTargets = new ImageTarget[targets.length()];
				for (int i = 0; i < targets.length(); i++) {
					JSONObject target = targets.getJSONObject(i);
					String name = target.getString("name");
					int width = target.getInt("width");
					int height = target.getInt("height");
					
					Button[] buttons;
					if (target.has("buttons")) {
						JSONArray buttonArray = target.getJSONArray("buttons");
						buttons = new Button[buttonArray.length()];
						// A button's number is its index b within its own target, and ImageTarget
						// uses these numbers to key its overlay cache.
						for (int b=0; b<buttonArray.length(); b++) {
							JSONObject button = buttonArray.getJSONObject(b);
							String buttonName = button.getString("name");
							String normalImageUrl = button.getString("normalImageURL");
							int x = button.getInt("x");
							int y = button.getInt("y");
							int w = button.getInt("width");
							int h = button.getInt("height");
							
							boolean entireVideo = button.getBoolean("entireVideo");
							int from=0, to=0;
							// "from" and "to" are required only for buttons that are not shown for
							// the entire video. Otherwise both stay 0 and showAtTimeIndex ignores
							// them.
							if (!entireVideo) {
								from = button.getInt("from");
								to = button.getInt("to");
							}
							
							String action = button.getString("action");
							// The "parameters" array is required, though it may be empty. Each
							// entry is read as a string, in order.
							JSONArray params = button.getJSONArray("parameters");
							String[] paramArray = new String[params.length()];
							for (int p=0; p<paramArray.length; p++) {
								paramArray[p] = params.getString(p);
							}
							
							Button btn = new Button(b, buttonName, normalImageUrl, x, y, w, h, entireVideo, from, to, action, paramArray);
							buttons[b] = btn;
						}
					} else {
						// image without buttons is still valid!
						buttons = new Button[0];
					}
					
					ImageTarget imageTarget = new ImageTarget(name, width, height, buttons);
					mImageTargets[i] = imageTarget;
				}
				// Reached only if every target and button parsed. An exception anywhere above
				// skips this line and leaves mJsonOk false.
				mJsonOk = true;
			} catch (JSONException e) {
				Log.e(TAG, "Could not parse buttons JSON", e);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Linear search by exact name that returns the first match, or null when no target has that
	 * name.
	 */
	public ImageTarget getImageTarget(String targetName) {
		if (mImageTargets!=null && mImageTargets.length>0) {
			for (ImageTarget imgTarget : mImageTargets) {
				if (imgTarget.getName().equals(targetName)) {
					return imgTarget;
				}
			}
		}
		return null;
	}
	
	public Bitmap getBitmap(Context context, String targetName, int currentTime) {
		ImageTarget imgTarget = getImageTarget(targetName);
		if (imgTarget == null) {
			return null;
		} else {
			return imgTarget.getBitmap(context, currentTime);
		}
	}

	public boolean handleTap(Context context, String targetName,
			int x, int y, int currentTime, StringBuilder errorString) {
		ImageTarget imgTarget = getImageTarget(targetName);
		if (imgTarget == null) {
			return false;
		} else {
			// A null view is passed, so no view is hidden before the action runs. The result is
			// true whenever a visible button was hit, even if its action failed; the failure text
			// is appended to errorString.
			return imgTarget.handleTap(context, x, y, currentTime, null, errorString);
		}
	}

	public boolean isJsonOk() {
		return mJsonOk;
	}

	public ImageTarget[] getImageTargets() {
		return mImageTargets;
	}

}
