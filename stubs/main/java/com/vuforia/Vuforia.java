/*
 * Stand-in for the Vuforia AR engine's Java face (not served by any registry). It holds no engine:
 * it keeps the calls the app makes and, as a licence server would, always refuses the licence key.
 */
package com.vuforia;

import android.app.Activity;

public class Vuforia {

    // Negative init progress: the licence was refused (not -2, which means "device not supported").
    public static final int INIT_LICENSE_ERROR = -1;

    private static boolean sInitialized;

    /**
     * The licence key is dropped here; Vuforia's init checks it.
     */
    public static void setInitParameters(Activity activity, int flags, String licenseKey) {
    }

    /** Progress of the engine start-up; the licence can't be checked here, so it is refused. */
    public static int init() {
        sInitialized = false;
        return INIT_LICENSE_ERROR;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void deinit() {
        sInitialized = false;
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static boolean requiresAlpha() {
        return false;
    }

    public static void onSurfaceCreated() {
    }

    public static void onSurfaceChanged(int width, int height) {
    }
}
