/*
 * Guesses whether the soft keyboard is open from changes in the layout's own height during
 * measurement, and reports them to one registered listener. A shrink of more than 250 pixels
 * counts as shown, and a growth of more than 250 counts as hidden.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class DetectableKeyboardEventLayout extends LinearLayout {
	public DetectableKeyboardEventLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetectableKeyboardEventLayout(Context context) {
		super(context);
	}
    
	public void setKeyboardListener(KeyboardListener listener) {
        keyboardListener = listener;
    }
 
    public interface KeyboardListener {
        public void onKeyboardShown();
        public void onKeyboardHidden();
    }
    
	private static final int MIN_KEYBOARD_HEIGHT = 250;
	
    private KeyboardListener keyboardListener;
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
 
        // With no listener set there is nothing to report, so measurement ends here.
        if(keyboardListener == null) {
            return;
        }
 
        int newHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        int oldHeight = getHeight();
 
        if(newHeight == oldHeight) {
            return;
        }
        
        // Positive when the layout got shorter. For example, 1200 to 800 gives 400, which is over
        // the threshold, so onKeyboardShown fires; 1200 to 1100 gives 100 and fires nothing.
        int heightDifference = oldHeight - newHeight;
 
        if(heightDifference > MIN_KEYBOARD_HEIGHT) {
            keyboardListener.onKeyboardShown();
        }
        else if (heightDifference < -MIN_KEYBOARD_HEIGHT) {
            keyboardListener.onKeyboardHidden();
        }
    }	
}
