/*
 * Hands a PDF to a separate viewer app: show() pauses the video, runs fetch() on a background
 * thread, then starts the viewer on the UI thread. fetch() copies the PDF, either from the app's
 * assets or over HTTP, into the external cache directory and returns that file, or null on any
 * failure. Each failure ends in an alert dialog from showError().
 */
package com.dalnotix.arviewer.content;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.dalnotix.arviewer.configuration.Constants;
import com.dalnotix.arviewer.logging.DebugLog;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a PDF in a separate app: pauses the playing video, fetches the file (over http(s) or
 * from the bundled assets) into a folder other apps can read, then hands it on.
 */
public class PdfHandler {

    private static final String ASSET_URL_PREFIX = "file:///android_asset/";

    private final Context mContext;
    private final String mUrl;

    public PdfHandler(Context context, String url) {
        mContext = context;
        mUrl = url;
    }

    public void show() {
        // The pause broadcast is sent before the copy starts, so the video stops at once even when
        // the download takes long.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(Constants.BROADCAST_PAUSE_VIDEO));

        // fetch() does the network and file work in doInBackground; onPostExecute then receives
        // its result on the UI thread, where starting activities and showing dialogs is allowed.
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                return fetch();
            }

            @Override
            protected void onPostExecute(File file) {
                if (file == null) {
                    showError("The PDF could not be downloaded.");
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showError("This device has no application to view PDF files.");
                }
            }
        }.execute();
    }

    // Returns the local copy of the PDF, or null when it can't be had.
    private File fetch() {
        File file = new File(mContext.getExternalCacheDir(), Uri.parse(mUrl).getLastPathSegment());
        try {
            InputStream in;
            if (mUrl.startsWith(ASSET_URL_PREFIX)) {
                in = mContext.getAssets().open(mUrl.substring(ASSET_URL_PREFIX.length()));
            } else {
                HttpClient client = new DefaultHttpClient();
                HttpResponse response = client.execute(new HttpGet(mUrl));
                // Any status other than 200 returns null before the output file is opened.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    DebugLog.LOGE("PDF download failed: " + response.getStatusLine());
                    return null;
                }
                in = response.getEntity().getContent();
            }
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            // Copies in chunks of up to 8192 bytes until read() returns -1 at the end of the
            // stream.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            out.close();
            in.close();
            return file;
        } catch (IOException e) {
            DebugLog.LOGE("Could not fetch " + mUrl + ": " + e.toString());
            return null;
        }
    }

    private void showError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(message);
        builder.setNegativeButton("OK", null);
        builder.show();
    }
}
