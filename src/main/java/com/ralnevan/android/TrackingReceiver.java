package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.utils.SdkLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Receives the install referrer broadcast and keeps the "referrer" extra, as one line, in
 * files/referrer (read back by the app's IdentifierUtil.installReferrer). A later referrer
 * replaces the earlier one; an intent without the extra changes nothing.
 */
public class TrackingReceiver extends BroadcastReceiver {

	private static final String REFERRER_EXTRA = "referrer";
	private static final String REFERRER_FILE = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra(REFERRER_EXTRA);
		if (referrer == null) {
			return;
		}

		File file = new File(context.getFilesDir(), REFERRER_FILE);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(referrer.getBytes("UTF-8"));
		} catch (IOException e) {
			SdkLog.error("TrackingReceiver", "Could not store the install referrer.", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
