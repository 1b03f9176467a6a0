package com.ralnevan.android.utils;

/**
 * The OAuth identity of the app (consumer key and secret) and of the signed-in session (token and
 * token secret). The app key is the consumer key.
 */
public class OAuthSettings {

	private String consumerKey;
	private String consumerSecret;
	private String token;
	private String tokenSecret;

	public OAuthSettings() {
	}

	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}

	/**
	 * Null until the consumer key is set.
	 */
	public String getAppKey() {
		return consumerKey;
	}
}
