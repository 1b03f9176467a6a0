/*
 * Builds JP region contexts; the private constructor leaves create as the only way in.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.utils.RegionContext;

/**
 * The JP region's context.
 */
public class JPRegionContext extends RegionContext {

	private JPRegionContext() {
	}

	public static JPRegionContext create() {
		return new JPRegionContext();
	}
}
