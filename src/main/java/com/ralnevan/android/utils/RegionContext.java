package com.ralnevan.android.utils;

/**
 * The region-specific context of the process; RalnevanPlatform installs the JP one at initialize.
 */
public abstract class RegionContext {

	private static RegionContext current = null;

	public static void set(RegionContext context) {
		current = context;
	}
}
