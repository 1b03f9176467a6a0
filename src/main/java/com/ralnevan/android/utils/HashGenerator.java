package com.ralnevan.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed hashes: HMAC-SHA1 of the data under the key, as lower-case hex.
 */
public class HashGenerator {

	private static final String ALGORITHM = "HmacSHA1";

	private HashGenerator() {
	}

	/**
	 * Returns null when the hash cannot be made, as with a null or empty key.
	 */
	public static String generate(String key, String data) {
		if (key == null || key.length() == 0) {
			SdkLog.warn("HashGenerator", "No key to generate a hash with.");
			return null;
		}
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), ALGORITHM));
			return HashUtils.toHex(mac.doFinal(data.getBytes("UTF-8")));
		} catch (GeneralSecurityException e) {
			SdkLog.error("HashGenerator", "Could not generate a hash.", e);
		} catch (UnsupportedEncodingException e) {
			SdkLog.error("HashGenerator", "Could not generate a hash.", e);
		}
		return null;
	}
}
