/*
 * An ImageButton whose background is a StateListDrawable built up one state at a time from bitmaps
 * in the app's assets. Each loadImage call decodes a file, maps the requested State to Android
 * state attributes, adds the pair to the shared list and applies the list again as background.
 * Only Normal, Pressed and Disabled are supported, and the other states throw
 * UnsupportedStateException.
 */
package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;

import java.io.IOException;
import java.io.InputStream;

public class WGFImageButton extends ImageButton {
	
	private StateListDrawable stateList = new StateListDrawable();
	
	public enum State {
		Normal, 
		Focused, 
		Selected, 
		Pressed, 
		Checked, 
		Custom, 
		Disabled
	}
	
	public WGFImageButton(Context context) {
		super(context);
	}
	
	public void loadImage(String path, State state) 
		throws UnsupportedStateException, IOException 
	{
		AssetManager am = getContext().getResources().getAssets();
		// The path is relative to the "sphybrid/us/images/" asset folder.
		InputStream is = am.open("sphybrid/us/images/" + path);
		Bitmap bm = BitmapFactory.decodeStream(is);
		is.close();
		BitmapDrawable draw = new BitmapDrawable(bm);
		int[] attributes;
		
		switch (state)
		{
			case Normal:
				// Normal needs enabled and not pressed, so it does not match while the button is
				// pressed.
				attributes = new int[]{ android.R.attr.state_enabled, -android.R.attr.state_pressed };
				break;
			case Pressed:
				attributes = new int[] { android.R.attr.state_pressed };
				break;
			case Disabled:
				attributes = new int[] { -android.R.attr.state_enabled };
				break;
			case Focused:
			case Selected:
			case Checked:
			case Custom:
			default:
				throw new UnsupportedStateException("unsupported control state" + state);	
		}
		
		// A StateListDrawable uses the first entry that matches the current state, so the order of
		// loadImage calls decides precedence.
		stateList.addState(attributes, draw);
		this.setBackgroundDrawable(stateList);
	}
	
	public class UnsupportedStateException extends Exception {
		private static final long serialVersionUID = 273433377901363739L;

		public UnsupportedStateException(String msg)
		{
			super(msg);
		}
	}
}
