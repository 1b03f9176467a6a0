package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

/**
 * The server configuration in use: the environment of the platform server and the analytics
 * tracking URL. RalnevanPlatform installs it with setInstance at initialize.
 */
public abstract class ServerConfig {

	public enum ServerEnv {
		Dev,
		Stg,
		Test,
		Prod,
		Prod_ssl
	}

	public enum ServerUsage {
		Sandbox,
		Service
	}

	private static ServerConfig instance = null;

	/**
	 * Throws until setInstance has run.
	 */
	public static ServerConfig getInstance() throws SDKException {
		if (instance == null) {
			throw new SDKException("Ralnevan is not initialized");
		}
		return instance;
	}

	public static void setInstance(ServerConfig config) {
		instance = config;
	}

	public abstract ServerEnv getServerEnv();

	/**
	 * An empty URL means the server has no analytics.
	 */
	public abstract String getAnalyticsUrl();
}
