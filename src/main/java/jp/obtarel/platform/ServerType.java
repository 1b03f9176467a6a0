package jp.obtarel.platform;

import com.ralnevan.android.Ralnevan;

/**
 * The platform server to use. getMode() is the int server mode Ralnevan.initialize takes.
 */
public enum ServerType {
	SERVERTYPE_SANDBOX(Ralnevan.ServerMode.SANDBOX),
	SERVERTYPE_PRODUCTION(Ralnevan.ServerMode.PRODUCTION);

	private final Ralnevan.ServerMode mServerMode;

	ServerType(Ralnevan.ServerMode serverMode) {
		mServerMode = serverMode;
	}

	public int getMode() {
		return mServerMode.toInt();
	}
}
