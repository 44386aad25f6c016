/*
 * Holds one tracked image's overlay size and its buttons, and answers two questions for a given
 * time index: which visible button lies under a tap, and what overlay bitmap shows the visible
 * buttons. The overlay is cached with the comma-joined numbers of the visible buttons as its key.
 * It is redrawn only when that set changes, such as when the time index crosses a button's show
 * window.
 */
package com.dalnotix.arviewer.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;

public class ImageTarget {

	/**
	 * Size of the overlay bitmap, in the same pixel space as the buttons' coordinates.
	 */
	private int mWidth, mHeight;
	private String mName;
	private Button[] mButtons;
	private Bitmap mCachedBitmap;
	/**
	 * The visible-button key for mCachedBitmap, for example "0,2,".
	 */
	private String mCachedBitmapButtonString;

	public ImageTarget(String name, int width, int height, Button[] buttons) {
		this.mName = name;
		this.mWidth = width;
		this.mHeight = height;
		this.mButtons = buttons;
	}
	
	public String getName() {
		return mName;
	}

	public boolean handleTap(Context context, int x, int y, int currentTime, View interstitialModal, StringBuilder errorString) {
		// Buttons are tested in array order, so where visible buttons overlap, the first one wins.
		// The edges are inclusive: a button at x 10 with width 20 accepts taps from 10 through 30.
		for (Button btn : mButtons) {
			if (btn.showAtTimeIndex(currentTime)) {
				if (x >= btn.getX()
						&& x <= btn.getX() + btn.getWidth()
						&& y >= btn.getY()
						&& y <= btn.getY() + btn.getHeight()) {
					if (interstitialModal != null) {
						// hide the given view before running the action
						interstitialModal.setVisibility(View.INVISIBLE);
					}
					String error = btn.runAction(context);
					if (error != null && errorString != null) {
						errorString.append(error);
					}
					return true; // button handled
				}
			}
		}
		return false; // no button was tapped
	}
	
	/**
	 * Keeps the order of mButtons, which fixes both the drawing order and the key string.
	 */
	private Button[] visibleButtons(int currentTime) {
		ArrayList<Button> visibleButtons = new ArrayList<Button>();
		for (Button button : mButtons) {
			if (button.showAtTimeIndex(currentTime)) {
				visibleButtons.add(button);
			}
		}
		return visibleButtons.toArray(new Button[0]);
	}
	
	/**
	 * With buttons 0 and 2 visible, the result is "0,2,". With none visible it is the empty
	 * string, which is not null, so an empty overlay is cached as well.
	 */
	public String buttonSetString(int currentTime) {
		Button[] btns = visibleButtons(currentTime);
		StringBuilder strBuilder = new StringBuilder();
		for (Button btn : btns) {
			if (btn != null) {
				strBuilder.append(btn.getButtonNumber());
				strBuilder.append(",");
			}
		}
		return strBuilder.toString();
	}

	public Bitmap getBitmap(Context context, int currentTime) {
		Button[] btns = visibleButtons(currentTime);
		String buttonString = buttonSetString(currentTime);
		// The bitmap is reused only while exactly the same set of buttons is visible. Otherwise a
		// new bitmap is allocated and every visible button is redrawn.
		if (mCachedBitmapButtonString != null && mCachedBitmapButtonString.equals(buttonString)) {
			return mCachedBitmap;
		} else {
			Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			for (Button btn : btns) {
				if (btn != null) {
					Bitmap btnBitmap = btn.getBitmap(context);
					// A button whose image could not be decoded is skipped, which leaves its area
					// of the overlay empty.
					if (btnBitmap != null) {
						Rect renderSize =
								new Rect(
										btn.getX(),
										btn.getY(),
										btn.getX()+btn.getWidth(),
										btn.getY()+btn.getHeight());
						// A null source rectangle draws the whole button image, scaled into the
						// button's rectangle.
						canvas.drawBitmap(btnBitmap, null, renderSize, null);
					}
				}
			}
			mCachedBitmap = bitmap;
			mCachedBitmapButtonString = buttonString;
			return mCachedBitmap;
		}
	}

	public Button[] getButtons() {
		return mButtons;
	}
	
}
