/*
 * Base for callers of PlatformProxy: every handler is a no-op except onError, which logs at debug
 * level, so a subclass overrides only the results it expects. Java picks the onSuccess overload
 * from the argument type; for example, getBalance's int reaches onSuccess(int).
 */
package jp.obtarel.platform;

import android.util.Log;

import java.util.List;

public abstract class PlatformSuccessCallback {
	private static final String TAG = "PlatformSuccessCallback";

	/**
    * Success
    */
	public void onSuccess() {
		
	}
	
	/**
    * Dismiss
    */
	public void onDismiss() {
	
	}
	
	/**
    * Cancel
    */
	public void onCancel() {
		
	}
	
	/**
    * Error
    * @param error Platform Error
    */
	public void onError(PlatformError error) {
		// error must be non-null, since getDescription is called on it.
		Log.d(TAG, "PlatformError : " + error.getDescription());
	}
	
	//Platform Method onSuccess
	public void onSuccess(String resultString) {
	}
	
	public void onSuccess(int resultInt) {
	}
	
	public void onSuccess(boolean resultBoolean) {
	}
	
	public void onSuccess(PlatformUser user) {
	}
	
	public void onSuccess(List<String> paginatedList) {
	}
	
	public void onSuccess(PlatformTransaction txn) {
	}
	
	public void onSuccess(PlatformBalanceButton btn) {
	}
	
	public void onInviteSent(List<String> userIds) {
	}
}
