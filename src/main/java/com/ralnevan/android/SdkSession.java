/*
 * Holds one replaceable session with OAuth consumer and token values, plus an app key, secret and
 * enabled flag kept apart from those OAuth values.
 */
package com.ralnevan.android;

import com.ralnevan.android.utils.OAuthSettings;

public class SdkSession {

	private static SdkSession instance = null;
	
	private String appKey;
	private String appSecret;
	private boolean enabled = false;
	
	private OAuthSettings settings = new OAuthSettings();
	
	public static SdkSession createInstance() {
		instance = new SdkSession();
		
		return instance;
	}
	
	/**
	 * Null until createInstance runs; each createInstance call discards the previous session and
	 * its settings.
	 */
	public static SdkSession getInstance() {
		return instance;
	}
	
	protected SdkSession() {
	}
	
	public void applyCredentials(String token, String tokenSecret) {
		this.settings.setToken(token);
		this.settings.setTokenSecret(tokenSecret);
	}
	
	public void applyIdentifiers(String consumerKey, String consumerSecret) {
		this.settings.setConsumerKey(consumerKey);
		this.settings.setConsumerSecret(consumerSecret);
	}
	
	public OAuthSettings getSettings() {
		return this.settings;
	}
	
	public String getAppKey() {
		return appKey;
	}
	
	public String getAppSecret() {
		return appSecret;
	}
	
	public boolean getEnabled() {
		return enabled;
	}
	
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	
	public void setAppKeyAlias(String alias) {
		setAppKey(alias);
	}
	
	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}
	
	public void setEnabled(boolean enable) {
		enabled = enable;
	}
	
	/**
	 * Empties the token pair but keeps the consumer key and secret in settings; the separate key,
	 * secret and flag return to their initial values.
	 */
	public void reset() {
		applyCredentials("", "");
		appKey = null;
		appSecret = null;
		enabled = false;
	}
	
}
