// Stand-in for the cocos2d-x engine's GL view (the native engine, libgame, is not here): an OpenGL ES 2
// GLSurfaceView that takes the engine's renderer. Setting the renderer starts the GL thread, so queueEvent
// runs what it is given. Touches and lifecycle stay with GLSurfaceView (no native code to forward them to).
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    public Cocos2dxGLSurfaceView(final Context context) {
        super(context);
        setEGLContextClientVersion(2);
    }

    public void setCocos2dxRenderer(final Cocos2dxRenderer renderer) {
        setRenderer(renderer);
    }
}
