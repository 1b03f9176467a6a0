/*
 * Hashes text with SHA-256 and renders digests as lower-case hex; HashGenerator reuses toHex from
 * this package.
 */
package com.ralnevan.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Plain hashes as lower-case hex.
 */
public class HashUtils {

	private HashUtils() {
	}

	/**
	 * The SHA-256 of the text (UTF-8).
	 */
	public static String hash(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return toHex(digest.digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			SdkLog.error("HashUtils", "SHA-256 is not available.", e);
		} catch (UnsupportedEncodingException e) {
			SdkLog.error("HashUtils", "UTF-8 is not available.", e);
		}
		// Reached only after a catch has logged the failure, so callers get null instead of an
		// exception.
		return null;
	}

	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// For byte 0xA5 (-91), (b >> 4) & 0xf is 10, giving 'a', and b & 0xf is 5, giving '5';
			// the mask drops the sign bits that the shift copies in.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
