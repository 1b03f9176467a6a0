package com.ralnevan.android;

/**
 * The factory of the region's service implementations; RalnevanPlatform installs the JP one.
 */
public abstract class ServiceFactory {

	private static ServiceFactory instance = null;

	public static void setInstance(ServiceFactory factory) {
		instance = factory;
	}
}
