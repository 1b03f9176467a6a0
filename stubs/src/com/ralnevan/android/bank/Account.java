/*
 * Stand-in for the platform SDK's virtual-currency account (no platform server can be had): the
 * signed-in player's balance is kept here.
 */
package com.ralnevan.android.bank;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.Error;
import com.ralnevan.android.jp.JPLoginController;

public class Account {

	public interface OnGetBalanceComplete {
		void onSuccess(int balance);
		void onError(Error error);
	}

	private static int balance = 100;

	public static void getBalance(final OnGetBalanceComplete onComplete) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (JPLoginController.getSignedInUser() == null) {
				Error error = new Error();
				error.setDescription("not signed in");
				onComplete.onError(error);
			} else {
				onComplete.onSuccess(balance);
			}
		});
	}
}
