// Stand-in for the cocos2d-x engine's GL view (the native engine, libgame, is not here): an OpenGL ES 2
// GLSurfaceView that takes the engine's renderer. Setting the renderer starts the GL thread, so queueEvent
// runs what it is given. The engine takes every touch the view is given (there is no native code to pass it
// on to); the lifecycle stays with GLSurfaceView.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    public Cocos2dxGLSurfaceView(final Context context) {
        super(context);
        setEGLContextClientVersion(2);
    }

    public void setCocos2dxRenderer(final Cocos2dxRenderer renderer) {
        setRenderer(renderer);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return true;
    }
}
