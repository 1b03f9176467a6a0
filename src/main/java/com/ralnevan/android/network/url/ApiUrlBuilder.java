package com.ralnevan.android.network.url;

import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.SdkLog;

/**
 * Builds the JSON-RPC API URL (scheme, host name and path).
 * 
 */
public class ApiUrlBuilder 
{
	private static Boolean sslDefault = true;
	
	public static String buildUrl(String hostname, boolean ssl)
	{
		try {
			if (ServerConfig.getInstance().getServerEnv() == ServerConfig.ServerEnv.Prod) {
				if (ssl) {
					hostname = "ssl." + hostname;
				}
			} else if (ServerConfig.getInstance().getServerEnv() == ServerConfig.ServerEnv.Dev) {
				if (ssl) {
					hostname = "ssl-" + hostname;
				}
			}
		} catch (SDKException e) {
			// The error is only logged, and the URL is then built with the host left unprefixed.
			SdkLog.error("RalnevanRequestHelper", "Ralnevan is not initialized", e);
		}

		String scheme = ssl ? "https" : getScheme();
		String apiPath = getApiPath();
		
		StringBuilder sb = new StringBuilder().append(scheme)
											  .append("://").append(hostname)
											  .append(apiPath);
		return sb.toString();
	}
	 
	private static String getApiPath()
	{
		return "/social/api/jsonrpc/v2.03";
	}
	
	private static String getScheme()
	{
		return "http";
	}
}
