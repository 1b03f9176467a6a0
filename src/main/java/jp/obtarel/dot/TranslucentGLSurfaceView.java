/*
 * A cocos2d-x GL surface given a translucent format and drawn on top of the window. It ignores
 * touches until setIsEnableTouchEvent(true) is called.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.view.MotionEvent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class TranslucentGLSurfaceView extends Cocos2dxGLSurfaceView {
	private boolean _isEnableTouchEvent = false;
	
	public TranslucentGLSurfaceView(Context context) {
		super(context);
		GL2JNIViewUtils.setSurfaceFormat(this,true,16,0);
		this.setZOrderOnTop(true);
	}

	public void setIsEnableTouchEvent(boolean _isEnableTouchEvent) {
		this._isEnableTouchEvent = _isEnableTouchEvent;
	}

	public boolean isEnableTouchEvent() {
		return _isEnableTouchEvent;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		if ( _isEnableTouchEvent )
		{
			return super.dispatchTouchEvent(e);
		}
		
		// Returning false reports the touch as unhandled, so the parent can pass it to views
		// underneath.
		return false;			
	}
}
