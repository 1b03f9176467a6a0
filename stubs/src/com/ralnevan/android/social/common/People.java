/*
 * Stand-in for the platform SDK's people service (no platform server can be had): the current user
 * is the player the sign-in stand-in (JPLoginController) signed in.
 */
package com.ralnevan.android.social.common;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.Error;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.social.User;

public class People {

	public interface OnGetUserComplete {
		void onSuccess(User user);
		void onError(Error error);
	}

	/** fields is not used: the stand-in user has all of its few fields. */
	public static void getCurrentUser(String[] fields, final OnGetUserComplete onComplete) {
		new Handler(Looper.getMainLooper()).post(() -> {
			User user = JPLoginController.getSignedInUser();
			if (user == null) {
				Error error = new Error();
				error.setDescription("not signed in");
				onComplete.onError(error);
			} else {
				onComplete.onSuccess(user);
			}
		});
	}
}
