package com.ralnevan.android.lang;

/**
 * Thrown when the SDK is used before it is initialized, or in a way it does not support.
 */
public class SDKException extends Exception {

	private static final long serialVersionUID = 1L;

	public SDKException(String message) {
		super(message);
	}
}
