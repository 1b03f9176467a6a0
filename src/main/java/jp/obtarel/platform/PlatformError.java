package jp.obtarel.platform;

/**
 * An SDK error as the app sees it. The callers read its description (set by the SDK, or by
 * PlatformProxy through Error.setDescription) and put toString() into logs and page errors.
 */
public class PlatformError {
	private final com.ralnevan.android.Error mError;

	public PlatformError(com.ralnevan.android.Error error) {
		mError = error;
	}

	public String getDescription() {
		return mError.getDescription();
	}

	@Override
	public String toString() {
		return "PlatformError(" + mError.getCode() + "): " + mError.getDescription();
	}
}
