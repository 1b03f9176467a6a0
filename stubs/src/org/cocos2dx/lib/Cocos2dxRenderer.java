// Stand-in for the cocos2d-x engine's renderer (the native engine, libgame, is not here; it draws nothing):
// a GLSurfaceView.Renderer doing no GL. It runs the web-view timer callback every web-view interval on the
// main looper, which is what flushes the answers queued for the page.
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer implements GLSurfaceView.Renderer {

    public interface OnTimerCallback {
        void onTimeOut();
    }

    /** The web-view timer period in ms; 33 ms is 30 times a second. */
    private static long sWebViewInterval = 33L;
    private static OnTimerCallback sWebViewCallback;
    private static Handler sWebViewHandler;

    private static final Runnable sWebViewTick = new Runnable() {
        @Override
        public void run() {
            sWebViewCallback.onTimeOut();
            sWebViewHandler.postDelayed(this, sWebViewInterval);
        }
    };

    /** The flag is the engine's own; the stand-in draws nothing, so it changes nothing here. */
    public Cocos2dxRenderer(final boolean flag) {
    }

    /** Seconds per frame, as the game asks for it; nothing is drawn, so it changes nothing here. */
    public static void setAnimationInterval(final double animationInterval) {
    }

    public static void setWebViewInterval(final long ms) {
        sWebViewInterval = ms;
    }

    /**
     * Replaces the callback and (re)starts the one timer loop: a tick still pending is removed first, so
     * there is never a second loop.
     */
    public static void setWebViewCallback(final OnTimerCallback callback) {
        if (sWebViewHandler != null) {
            sWebViewHandler.removeCallbacks(sWebViewTick);
        }
        sWebViewCallback = callback;
        sWebViewHandler = new Handler(Looper.getMainLooper());
        sWebViewHandler.postDelayed(sWebViewTick, sWebViewInterval);
    }

    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
    }

    @Override
    public void onDrawFrame(final GL10 gl) {
    }
}
