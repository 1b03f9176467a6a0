/*
 * Stand-in for the platform SDK's balance button (no platform server can be had): a plain button
 * whose text is the balance kept by the billing stand-in (bank.Account).
 */
package com.ralnevan.android.social;

import android.content.Context;
import android.widget.Button;

import com.ralnevan.android.Error;
import com.ralnevan.android.bank.Account;

public class BalanceButton extends Button {

	public BalanceButton(Context context) {
		super(context);
		update();
	}

	/** Re-reads the balance into the text; the text stays as it was while nobody is signed in. */
	public void update() {
		Account.getBalance(new Account.OnGetBalanceComplete() {
			@Override
			public void onSuccess(int balance) {
				setText(String.valueOf(balance));
			}

			@Override
			public void onError(Error error) {
			}
		});
	}
}
