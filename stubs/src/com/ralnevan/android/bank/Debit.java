/*
 * Stand-in for the platform SDK's billing (payment of a transaction the game server created; no
 * billing can be had): a payment is never completed, so continueTransaction answers an error.
 * Only test code may switch it to paid, by setting the private field paid through reflection.
 */
package com.ralnevan.android.bank;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.Error;

public class Debit {

	public static class Transaction {
		private final String id;

		Transaction(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public interface OnProcessTransactionWithDialogComplete {
		void onSuccess(Transaction transaction);
		void onError(Error error);
		void onCancel();
	}

	public interface OnProcessTransactionComplete {
		void onSuccess(Transaction transaction);
		void onError(Error error);
	}

	private static boolean paid = false;

	public static void continueTransaction(final String transactionId, final OnProcessTransactionWithDialogComplete onComplete) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (paid) {
				onComplete.onSuccess(new Transaction(transactionId));
			} else {
				Error error = new Error();
				error.setDescription("payment not completed (billing unavailable)");
				onComplete.onError(error);
			}
		});
	}

	public static void cancelTransaction(final String transactionId, final OnProcessTransactionComplete onComplete) {
		new Handler(Looper.getMainLooper()).post(() -> onComplete.onSuccess(new Transaction(transactionId)));
	}
}
