package jp.obtarel.platform;

import com.ralnevan.android.bank.Debit;

/**
 * A platform (Debit) transaction. Its id is what the game server's close-transaction call gets.
 */
public class PlatformTransaction {
	private final Debit.Transaction mTransaction;

	public PlatformTransaction(Debit.Transaction txn) {
		mTransaction = txn;
	}

	public String getId() {
		return mTransaction.getId();
	}
}
