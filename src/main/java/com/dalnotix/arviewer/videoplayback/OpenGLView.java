package com.dalnotix.arviewer.videoplayback;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * The GL surface the AR renderer draws the camera image and the video into.
 */
public class OpenGLView extends GLSurfaceView {

    public OpenGLView(Context context) {
        super(context);
    }

    /**
     * Sets up an OpenGL ES 2 context with the given depth and stencil sizes, with an alpha
     * channel when translucent.
     */
    public void init(int flags, boolean translucent, int depth, int stencil) {
        // Without a translucent surface format, the alpha the renderer writes would not show what
        // lies behind the view.
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        // GLSurfaceView accepts this and setEGLConfigChooser only before setRenderer, so init must
        // run first.
        setEGLContextClientVersion(2);
        if (translucent) {
            // RGBA 8888 when translucent; otherwise RGB 565 with no alpha.
            setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
        } else {
            setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
        }
    }
}
