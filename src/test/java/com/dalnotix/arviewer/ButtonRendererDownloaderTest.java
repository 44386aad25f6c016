/*
 * Tests ButtonRendererDownloader against the web service that AppHost starts. The first test
 * compares the renderer it builds with the served JSON definition, checks that every button image
 * is cached, and checks which buttons are shown over time. The second test checks that an unknown
 * bundle ID still gives a renderer, just without targets. The third test cuts off an image
 * download halfway and checks that nothing is cached.
 */
package com.dalnotix.arviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.dalnotix.arviewer.buttons.Button;
import com.dalnotix.arviewer.buttons.ButtonRenderer;
import com.dalnotix.arviewer.buttons.ButtonRendererDownloader;
import com.dalnotix.arviewer.buttons.ImageTarget;
import com.dalnotix.arviewer.configuration.ARConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ButtonRendererDownloaderTest {

    @Before
    public void startWebService() {
        // The web service stand-in starts with AppHost
        AppHost.webService();
    }

    @Test
    public void downloadsServedDefinitionAndCachesButtonImages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The expected values are read from the same JSON file the web service serves, so the test
        // follows that file when it changes.
        JSONObject served = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/webservice/apps/com.dalnotix.app.demo.json")), StandardCharsets.UTF_8));

        ButtonRenderer renderer = ButtonRendererDownloader.getInstance().download(app);

        JSONArray targets = served.getJSONArray("targets");
        assertEquals(targets.length(), renderer.getImageTargets().length);
        JSONArray servedButtons = targets.getJSONObject(0).getJSONArray("buttons");
        ImageTarget target = renderer.getImageTarget(targets.getJSONObject(0).getString("name"));
        assertEquals(servedButtons.length(), target.getButtons().length);
        for (int b = 0; b < servedButtons.length(); b++) {
            Button button = target.getButtons()[b];
            assertEquals(servedButtons.getJSONObject(b).getString("name"), button.getName());
            assertEquals(servedButtons.getJSONObject(b).getInt("x"), button.getX());
            // Each button's normal image must have been written to the cache and decode to a
            // bitmap 200 pixels wide.
            File cached = ButtonRendererDownloader.getCachedButtonFile(app, button.getNormalImageUrl());
            assertTrue(cached.length() > 0);
            Bitmap bitmap = button.getBitmap(app);
            assertEquals(200, bitmap.getWidth());
        }
        // A target can be served without any buttons.
        assertEquals(0, renderer.getImageTarget("demo__tour").getButtons().length);
        // Buttons shown from 5 s and 10 s on join the set as the video plays
        assertEquals("0,1,2,3,", target.buttonSetString(0));
        assertEquals("0,1,2,3,4,5,", target.buttonSetString(10000));
    }

    @Test
    public void unknownAppGivesRendererWithoutButtons() {
        ARConfiguration configuration = ARConfiguration.getInstance();
        String bundleId = configuration.getBundleID();
        // The bundle ID is changed through reflection, so the request asks for an app the web
        // service does not know. The finally block restores it for later tests.
        ReflectionHelpers.setField(configuration, "mBundleID", "com.example.unknown");
        try {
            ButtonRenderer renderer = ButtonRendererDownloader.getInstance().download(RuntimeEnvironment.getApplication());
            assertNotNull(renderer);
            assertNull(renderer.getImageTarget("demo__intro"));
        } finally {
            ReflectionHelpers.setField(configuration, "mBundleID", bundleId);
        }
    }

    @Test
    public void imageCutOffWhileDownloadingIsNotCached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sends the headers and 10 of 1000 bytes, then the connection is reset
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                // Reads the request headers up to the empty line that ends them, then answers.
                while (!in.readLine().isEmpty()) {
                }
                OutputStream out = socket.getOutputStream();
                // The response promises 1000 bytes but sends only 10.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread.sleep(200);
                // A linger time of zero makes the close at the end of the try block reset the
                // connection instead of ending it normally, so the client sees the read fail.
                socket.setSoLinger(true, 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/images/website.png";
        ButtonRendererDownloader downloader = ButtonRendererDownloader.getInstance();
        // Sets the context that the private method needs through reflection, because download()
        // would normally set it.
        ReflectionHelpers.setField(downloader, "mContext", app);
        boolean cached = ReflectionHelpers.callInstanceMethod(downloader, "downloadAndCacheFile",
                ClassParameter.from(String.class, url), ClassParameter.from(boolean.class, false));
        thread.join();
        server.close();
        assertFalse(cached);
        // A failed download must return false and must not leave a partial file in the cache.
        assertFalse(ButtonRendererDownloader.getCachedButtonFile(app, url).exists());
    }
}
