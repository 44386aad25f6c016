/*
 * Stand-in for the native side of VideoPlaybackRenderer (libVideoPlayback: the GL renderer and
 * the tracker), served to the app as a Robolectric shadow. It draws nothing. The camera sees a
 * target only after showTarget(name), until hideTarget().
 */
package stubs.natives;

import com.dalnotix.arviewer.videoplayback.VideoPlaybackRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(VideoPlaybackRenderer.class)
public class ShadowVideoPlaybackRenderer {

    private static final int VIDEO_TEXTURE_ID = 1;

    private static String sTargetInView;
    private static boolean sScanning = true;

    /** Puts the printed target of that name in front of the camera. */
    public static void showTarget(String name) {
        sTargetInView = name;
    }

    public static void hideTarget() {
        sTargetInView = null;
    }

    static String targetInView() {
        return sTargetInView;
    }

    @Resetter
    public static void reset() {
        sTargetInView = null;
        sScanning = true;
    }

    @Implementation
    protected void initRendering() {
    }

    @Implementation
    protected void updateRendering(int width, int height) {
    }

    @Implementation
    protected void renderFrame() {
    }

    @Implementation
    protected int getVideoTextureID(int target) {
        return VIDEO_TEXTURE_ID;
    }

    @Implementation
    protected void setVideoDimensions(int target, float videoWidth, float videoHeight, float[] textureCoordMatrix) {
    }

    @Implementation
    protected void setStatus(int textureID, int value) {
    }

    @Implementation
    protected boolean isTracking(int imageIndex) {
        return sTargetInView != null;
    }

    @Implementation
    protected String getCurrentTargetName() {
        return sTargetInView;
    }

    @Implementation
    protected void pauseScanningMode() {
        sScanning = false;
    }

    @Implementation
    protected void resumeScanningMode() {
        sScanning = true;
    }

    @Implementation
    protected boolean isScanning() {
        return sScanning;
    }
}
