package com.ralnevan.android.jp;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;

/**
 * The JP server configuration of a ServerMode: PRODUCTION is the production service, SANDBOX the
 * sandbox on the production environment, RESERVED0 and RESERVED4 the sandboxes of the development
 * and staging environments. No mode has an analytics server, so the analytics URL is empty and
 * analytics stay off.
 */
public class JPServerConfig extends ServerConfig {

	private ServerEnv serverEnv;
	private ServerUsage serverUsage;

	public JPServerConfig() {
	}

	public void setServerMode(Ralnevan.ServerMode serverMode) {
		switch (serverMode) {
		case PRODUCTION:
			serverEnv = ServerEnv.Prod;
			serverUsage = ServerUsage.Service;
			break;
		case SANDBOX:
			serverEnv = ServerEnv.Prod;
			serverUsage = ServerUsage.Sandbox;
			break;
		case RESERVED0:
			serverEnv = ServerEnv.Dev;
			serverUsage = ServerUsage.Sandbox;
			break;
		case RESERVED4:
			serverEnv = ServerEnv.Stg;
			serverUsage = ServerUsage.Sandbox;
			break;
		}
	}

	@Override
	public ServerEnv getServerEnv() {
		return serverEnv;
	}

	@Override
	public ServerUsage getServerUsage() {
		return serverUsage;
	}

	@Override
	public String getAnalyticsUrl() {
		return "";
	}
}
