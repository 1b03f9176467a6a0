/*
 * A ViewGroup that places each child at a fixed pixel position and size. It listens to its own
 * hierarchy changes, so every child added or removed also enters or leaves mLayoutChildren, and
 * measuring and layout run only over that set. A nested instance registers itself with a parent of
 * the same type when it gains a child and unregisters when its last one goes. Its own bounds are
 * set through setFrameRect, setOrigin and setSize, which move and lay out the view directly.
 */
package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.sphybrid.utils.Log;

import java.util.HashSet;

public class WGFAbsoluteLayout extends ViewGroup implements ViewGroup.OnHierarchyChangeListener {
	
	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * left and top are pixel offsets inside the parent layout, while width and height come
		 * from the base class.
		 */
		public int left = 0, top = 0;
		
		public LayoutParams(int aX, int aY, int aWidth, int aHeight) {
			super(aWidth, aHeight);	
			left = aX;
			top = aY;			
		}
	}
	
	private static String TAG = "WGFAbsoluteLayout";
	
	/**
	 * x coordinate of the origin
	 */
	protected int mX;
	
	/**
	 * y coordinate of the origin
	 */
	protected int mY;
	
	/**
	 * Being a set, a view that is already tracked is not added twice.
	 */
	private HashSet<View> mLayoutChildren = new HashSet<View>();
    
	public WGFAbsoluteLayout(Context context) {
		super(context);
		// Each addView or removeView therefore reaches onChildViewAdded or onChildViewRemoved,
		// which keeps mLayoutChildren in step.
		setOnHierarchyChangeListener(this);
	}
	
	public WGFAbsoluteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnHierarchyChangeListener(this);
	}
	
	public void setFrameRect(int x, int y, int width, int height) {
		Log.v(TAG, "setFrame "+x+":"+y+":"+width+":"+height);
		// The origin is set first so that setSize lays out at the new mX and mY.
		setOrigin(x, y);
		setSize(width, height);
	}
	
	public void setSize(int width, int height) {
		setMeasuredDimension(width, height);
		// For example, origin (10,20) and size 100x50 give bounds (10,20,110,70).
		layout(mX, mY, mX+width, mY+height);
		Log.v(TAG, "setSize layout "+mX+":"+mY+":"+(mX+width)+":"+(mY+height));
	}
	
	public void setOrigin(int x, int y) {
		// The shift is the difference from the stored origin, so mX and mY must match the current
		// position; moving from x 10 to 30 shifts right by 20.
		if (mX != x) offsetLeftAndRight(x-mX);
		if (mY != y) offsetTopAndBottom(y-mY);
		mX = x;
		mY = y;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (!mLayoutChildren.isEmpty())
		{
			for (View child : mLayoutChildren)
			{
				if (child instanceof WGFAbsoluteLayout)
				{
					// Nested layouts keep the bounds they set themselves and are laid out again
					// where they already are.
					child.layout(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
				}
				else if (child.getLayoutParams() instanceof WGFAbsoluteLayout.LayoutParams)
				{
					LayoutParams lp = (LayoutParams)child.getLayoutParams();
					// For example, params (5,10,100,40) give bounds (5,10,105,50).
					child.layout(lp.left, lp.top, lp.left + lp.width, lp.top + lp.height);
				}
				else
				{
					// Any other child fills the whole layout, in the layout's own coordinates.
					child.layout(0, 0, r - l, b - t);
				}
			}
		}
	}
	
	public void addLayoutChild(View child)
	{
		boolean added = mLayoutChildren.add(child);
		// Only a newly added child makes the parent track this layout, so the whole chain of
		// nested layouts takes part in layout.
		if (added && (getParent() instanceof WGFAbsoluteLayout))
		{
			WGFAbsoluteLayout parent = (WGFAbsoluteLayout)getParent();
			parent.addLayoutChild(this);
		}
	}
	
	public void removeLayoutChild(View child)
	{
		mLayoutChildren.remove(child);
		// Once the last tracked child is gone, this layout drops out of its parent's set.
		if (mLayoutChildren.isEmpty() && (getParent() instanceof WGFAbsoluteLayout))
		{
			WGFAbsoluteLayout parent = (WGFAbsoluteLayout)getParent();
			parent.removeLayoutChild(this);
		}
	}

	@Override
	public void onChildViewAdded(View parent, View child) {
		addLayoutChild(child);
	}

	@Override
	public void onChildViewRemoved(View parent, View child) {
		removeLayoutChild(child);
	}
	
	@Override
	protected void onMeasure(int aWidth, int aHeight) {
		if (!mLayoutChildren.isEmpty())
		{			
			for (View v : mLayoutChildren)
			{			
		   		measureChild(v, aWidth, aHeight);
			}
		}
		super.onMeasure(aWidth, aHeight);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Every LayoutParams type is accepted, and onLayout picks the placement by type.
		return true;
	}
}
