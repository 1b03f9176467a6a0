package com.ralnevan.android;

/**
 * The factory of the region's extensions; RalnevanPlatform installs the JP one.
 */
public abstract class ExtensionFactory {

	private static ExtensionFactory instance = null;

	public static void setInstance(ExtensionFactory factory) {
		instance = factory;
	}
}
