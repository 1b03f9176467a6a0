/*
 * Stand-in for the platform SDK's token authorization (no platform server can be had): the
 * signed-in player authorizes the game server's token with a verifier
 * "<userId>.<lowercase hex SHA-1 of token:userId>", the format the stand-in game server checks.
 */
package com.ralnevan.android.social.common;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.Error;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.social.User;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Auth {

	public interface OnAuthorizeTokenComplete {
		void onSuccess(String verifier);
		void onError(Error error);
	}

	public static void authorizeToken(final String token, final OnAuthorizeTokenComplete onComplete) {
		new Handler(Looper.getMainLooper()).post(() -> {
			User user = JPLoginController.getSignedInUser();
			if (user == null) {
				Error error = new Error();
				error.setDescription("not signed in");
				onComplete.onError(error);
				return;
			}
			StringBuilder hex = new StringBuilder();
			try {
				for (byte b : MessageDigest.getInstance("SHA-1").digest((token + ":" + user.getId()).getBytes(StandardCharsets.UTF_8))) {
					hex.append(String.format("%02x", b));
				}
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
			onComplete.onSuccess(user.getId() + "." + hex);
		});
	}
}
