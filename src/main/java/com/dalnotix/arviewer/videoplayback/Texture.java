/*
 * Turns a bitmap, either decoded from an APK asset or passed in directly, into a Texture that
 * holds its width, height, channel count and pixel bytes. textureFromBitmap reorders each packed
 * ARGB pixel into four RGBA bytes and copies them into a direct buffer. loadTextureFromApk returns
 * null when the asset cannot be opened or decoded.
 */
package com.dalnotix.arviewer.videoplayback;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalnotix.arviewer.logging.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An image as RGBA bytes, read by the native renderer when it uploads the texture.
 */
public class Texture {

    public int mWidth;
    public int mHeight;
    public int mChannels;
    public ByteBuffer mData;

    /**
     * Returns null when the asset cannot be read or decoded.
     */
    public static Texture loadTextureFromApk(String fileName, AssetManager assets) {
        try {
            InputStream inputStream = assets.open(fileName, AssetManager.ACCESS_BUFFER);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            if (bitmap == null) {
                DebugLog.LOGE("Failed to decode texture '" + fileName + "'");
                return null;
            }
            return textureFromBitmap(bitmap);
        } catch (IOException e) {
            DebugLog.LOGE("Failed to load texture '" + fileName + "' from APK");
            return null;
        }
    }

    public static Texture textureFromBitmap(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Android packs pixels as ARGB ints; the texture wants R, G, B, A bytes.
        byte[] data = new byte[pixels.length * 4];
        for (int p = 0; p < pixels.length; p++) {
            int color = pixels[p];
            // Each byte takes one channel by shifting it to the low eight bits: 0x80FF4020 (A 80,
            // R FF, G 40, B 20) is stored as FF, 40, 20, 80.
            data[p * 4] = (byte) (color >>> 16);
            data[p * 4 + 1] = (byte) (color >>> 8);
            data[p * 4 + 2] = (byte) color;
            data[p * 4 + 3] = (byte) (color >>> 24);
        }

        Texture texture = new Texture();
        texture.mWidth = bitmap.getWidth();
        texture.mHeight = bitmap.getHeight();
        texture.mChannels = 4;
        // The buffer is direct so that native code can reach its memory. Its size is width ×
        // height × 4, so a 200×100 image takes 80000 bytes.
        texture.mData = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
        // After put() the buffer's position is at its end; rewind() sets it back to 0 so that
        // readers start at the first pixel.
        texture.mData.put(data).rewind();
        return texture;
    }
}
