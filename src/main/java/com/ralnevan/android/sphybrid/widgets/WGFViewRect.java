/*
 * A mutable integer rectangle of left, top, width and height, used to work out child frames. The
 * slice methods cut a strip off this rectangle, return the strip as a copy and shrink this one,
 * while inset shrinks it in place. The convert methods scale from a reference design size into
 * screen pixels, and getLayoutParams turns the result into WGFAbsoluteLayout.LayoutParams. Most
 * methods return this, so calls can be chained.
 */
package com.ralnevan.android.sphybrid.widgets;

import com.ralnevan.android.sphybrid.utils.ScreenUtils;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.DotBootController;

public class WGFViewRect implements Cloneable {
	public int left, top, width, height;
	
	public WGFViewRect()
	{
		left = 0;
		top = 0;
		width = 0;
		height = 0;
	}
	
	public WGFViewRect(int aLeft, int aTop, int aWidth, int aHeight)
	{
		left = aLeft;
		top = aTop;
		width = aWidth;
		height = aHeight;
	}
	
	public WGFViewRect(float aLeft, float aTop, float aWidth, float aHeight) {
		// The casts truncate toward zero, so 12.9 becomes 12 and -1.5 becomes -1.
		left = (int) aLeft;
		top = (int) aTop;
		width = (int) aWidth;
		height = (int) aHeight;
	}

	@Override
	public WGFViewRect clone()
	{
		WGFViewRect result = null;
		try
		{
			result = (WGFViewRect) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}
		result.setFrame(left, top, width, height);
		
		return result;		
	}
	
	public void setFrame(int aLeft, int aTop, int aWidth, int aHeight)
	{
		left = aLeft;
		top = aTop;
		width = aWidth;
		height = aHeight;
	}
	
	public Float[] getRectWithFloatArray()
	{
		return new Float[] { (float)left, (float)top, (float)width, (float)height };
	}
	
	public WGFViewRect inset(float anInsetTop, float anInsetRight, float anInsetBottom, float anInsetLeft)
	{
		// Insets come in top, right, bottom, left order, and compound assignment narrows back to
		// int; for example, top 10 plus 2.7 becomes 12.
		top += anInsetTop;
		height -= (anInsetTop + anInsetBottom);
		left += anInsetLeft;
		width -= (anInsetLeft + anInsetRight);
		
		return this;
	}	

	public WGFViewRect sliceVertical(int slice)
	{
		WGFViewRect result = this.clone();
		
		// a negative slice is cut from the bottom, a positive one from the top
		if (slice < 0)
		{
			// For example, top 0, height 100 and slice -30 give a strip at top 70 with height 30,
			// and this rectangle keeps height 70.
			result.height = -slice;
			height += slice;
			result.top += height;
		}
		else
		{
			// For example, slice 30 gives a strip at top 0 with height 30, and this rectangle
			// becomes top 30 with height 70.
			result.height = slice;
			top += slice;
			height -= slice;
		}
		
		return result;
	}
	
	public WGFAbsoluteLayout.LayoutParams getLayoutParams() {
		return new WGFAbsoluteLayout.LayoutParams(left, top, width, height);
	}
	
	public WGFViewRect sliceHorizontal(int slice)
	{
		WGFViewRect result = this.clone();
		
		// a negative slice is cut from the right, a positive one from the left
		if (slice < 0)
		{
			// This works like sliceVertical, with left and width in place of top and height.
			result.width = -slice;
			width += slice;
			result.left += width;
		}
		else
		{
			result.width = slice;
			left += slice;
			width -= slice;
		}
		
		return result;
	}
	
	public WGFViewRect convertWVGAtoScreenSize() {
		int screenWidth = ScreenUtils.getScreenWidth();
		int screenHeight = ScreenUtils.getScreenHeight();
 		
		// scale from the 480x800 reference size
		float widthScale = screenWidth / 480f;
		float heightScale = screenHeight / 800f;
		
		// On a 720-pixel-wide screen the scale is 1.5, so left 100 becomes 150.
		left = (int) Math.floor(left * widthScale);
		top = (int) Math.floor(top * heightScale);
		
		width = (int) Math.floor(width * widthScale);
		
		height = (int) Math.floor(height * heightScale);
		
		return this;
	}
	
	public WGFViewRect convertDOTtoScreenSize() {
		Dot.AutofitFrame autofit = DotBootController.getAutofitFrame();
		int screenWidth = autofit.viewRect.width;
		int screenHeight = autofit.viewRect.height;
 		
		// scale from the 320x480 reference size into the autofit view area
		float widthScale = screenWidth / 320f;
		// For example, an autofit width of 640 gives scale 2, so width 160 becomes 320.
		float heightScale = screenHeight / 480f;
		
		left = (int) Math.floor(left * widthScale);
		// The horizontal autofit offset is added only when ScreenUtils reports left padding, while
		// the vertical offset is always added.
		if (ScreenUtils.hasLeftPadding())
			left += autofit.viewRect.left;
		top = (int) Math.floor(top * heightScale) + autofit.viewRect.top;
		
		width = (int) Math.floor(width * widthScale);
		
		height = (int) Math.floor(height * heightScale);
		
		return this;
	}

	@Override
	public String toString() {
		return "WGFViewRect "+"("+ left + "," + top + "-" + width + "," + height + ")";
	}
}
