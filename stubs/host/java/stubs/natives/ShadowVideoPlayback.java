/*
 * Stand-in for the native side of VideoPlayback (libVuforia and libVideoPlayback: the AR engine,
 * the camera, cloud recognition), served to the app as a Robolectric shadow. There is no camera
 * here: a target is in view only when ShadowVideoPlaybackRenderer.showTarget puts one there, and
 * it then covers the whole view.
 */
package stubs.natives;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalnotix.arviewer.activities.VideoPlayback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(VideoPlayback.class)
public class ShadowVideoPlayback extends ShadowActivity {

    // Result codes of initCloudReco, as VideoPlayback reads them
    static final int INIT_DEFAULT = 0;
    static final int INIT_SUCCESS = 2;
    static final int INIT_ERROR_NO_NETWORK_CONNECTION = -1;

    @RealObject
    private VideoPlayback mActivity;

    private int mViewWidth;
    private int mViewHeight;

    /** Starts cloud recognition with the app's access keys: it needs both and a network. */
    @Implementation
    protected int initCloudReco() {
        NetworkInfo network = ((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return INIT_ERROR_NO_NETWORK_CONNECTION;
        }
        String accessKey;
        String secretKey;
        try {
            accessKey = mActivity.getCloudAccessKey();
            secretKey = mActivity.getCloudSecretKey();
        } catch (NullPointerException e) {
            return INIT_DEFAULT;
        }
        return (accessKey.isEmpty() || secretKey.isEmpty()) ? INIT_DEFAULT : INIT_SUCCESS;
    }

    @Implementation
    protected void deinitCloudReco() {
    }

    @Implementation
    protected void onQCARInitializedNative() {
    }

    @Implementation
    protected int initTracker() {
        return 1;
    }

    @Implementation
    protected void deinitTracker() {
    }

    /** Takes the view size and the textures the renderer uploads. */
    @Implementation
    protected void initApplicationNative(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        for (int i = 0; i < mActivity.getTextureCount(); i++) {
            mActivity.getTexture(i);
        }
    }

    @Implementation
    protected void deinitApplicationNative() {
    }

    @Implementation
    protected void startCamera() {
    }

    @Implementation
    protected void stopCamera() {
    }

    @Implementation
    protected void setProjectionMatrix() {
    }

    @Implementation
    protected boolean isTapOnScreenInsideTarget(int viewIndex, float x, float y) {
        return ShadowVideoPlaybackRenderer.targetInView() != null
                && x >= 0 && x < mViewWidth && y >= 0 && y < mViewHeight;
    }

    /** The tap as a fraction of the target's width: the target covers the view. */
    @Implementation
    protected float targetTapX(int viewIndex, float x, float y) {
        return x / mViewWidth;
    }

    @Implementation
    protected float targetTapY(int viewIndex, float x, float y) {
        return y / mViewHeight;
    }

    @Implementation
    protected void updateTexture(int textureIndex) {
        mActivity.getTexture(textureIndex);
    }

    @Implementation
    protected boolean setFocusMode(int mode) {
        return true;
    }

    @Implementation
    protected boolean autofocus() {
        return true;
    }

    @Implementation
    protected void setActivityPortraitMode(boolean isPortrait) {
    }
}
