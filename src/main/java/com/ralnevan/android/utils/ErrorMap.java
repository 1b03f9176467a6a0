package com.ralnevan.android.utils;

/**
 * The SDK's error codes and the description each one carries.
 */
public class ErrorMap {

	/** The request could not be built or was refused by the server. */
	public static final int BAD_REQUEST = 400;

	/** Ralnevan.initialize() has not run yet. */
	public static final int RALNEVAN_NOT_INITIALIZED = 1001;

	/** The server could not be reached. */
	public static final int NETWORK_UNAVAILABLE = 1002;

	private ErrorMap() {
	}

	/**
	 * Returns the description of a code; an unknown code gives "Unknown error".
	 */
	public static String getDescription(int code) {
		switch (code) {
		case BAD_REQUEST:
			return "Bad request";
		case RALNEVAN_NOT_INITIALIZED:
			return "Ralnevan is not initialized";
		case NETWORK_UNAVAILABLE:
			return "Network is unavailable";
		default:
			return "Unknown error";
		}
	}
}
