package com.ralnevan.android.jp;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;

/**
 * The JP server configuration of a ServerMode: PRODUCTION and SANDBOX are on the production
 * environment, RESERVED0 on the development and RESERVED4 on the staging environment. No mode has
 * an analytics server, so the analytics URL is empty and analytics stay off.
 */
public class JPServerConfig extends ServerConfig {

	private ServerEnv serverEnv;

	public JPServerConfig() {
	}

	public void setServerMode(Ralnevan.ServerMode serverMode) {
		switch (serverMode) {
		case PRODUCTION:
		case SANDBOX:
			serverEnv = ServerEnv.Prod;
			break;
		case RESERVED0:
			serverEnv = ServerEnv.Dev;
			break;
		case RESERVED4:
			serverEnv = ServerEnv.Stg;
			break;
		}
	}

	@Override
	public ServerEnv getServerEnv() {
		return serverEnv;
	}

	@Override
	public String getAnalyticsUrl() {
		return "";
	}
}
