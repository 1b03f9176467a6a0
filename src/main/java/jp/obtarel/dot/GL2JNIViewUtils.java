package jp.obtarel.dot;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * EGL configuration of the GL surface. It must run before the renderer is set.
 */
public class GL2JNIViewUtils {

    /**
     * A translucent surface gets an RGBA8888 config and a translucent pixel format, so the web view
     * under the GL layer shows through; an opaque one gets RGB565.
     */
    public static void setSurfaceFormat(GLSurfaceView view, boolean translucent, int depthSize, int stencilSize) {
        if (translucent) {
            view.setEGLConfigChooser(8, 8, 8, 8, depthSize, stencilSize);
            view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        } else {
            view.setEGLConfigChooser(5, 6, 5, 0, depthSize, stencilSize);
        }
    }
}
