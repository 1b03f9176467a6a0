/*
 * Stand-in for the platform SDK's JP sign-in service (no platform server can be had): a plain
 * "Sign in" dialog signs a local player in and the listeners hear of it; the signed-in player is
 * kept here in static state, and the other stand-ins read it through getSignedInUser().
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Error;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.LogoutHandler;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.User;

public class JPLoginController extends LoginController {

	private static User signedInUser;
	private static int signIns = 0;

	private Activity dialogActivity;
	private Dialog loginDialog;

	public JPLoginController() throws SDKException {
	}

	/** The signed-in player, or null when nobody is signed in. */
	public static User getSignedInUser() {
		return signedInUser;
	}

	private static void signIn() {
		signIns++;
		signedInUser = new User("player-" + signIns, "Player " + signIns, 1);
		for (Ralnevan.PlatformListener listener : RalnevanPlatform.getInstance().getListenerSnapshot()) {
			listener.onLoginComplete(signedInUser.getId());
		}
	}

	private Activity activity() {
		return dialogActivity != null ? dialogActivity : ActivityStorage.getInstance().getCurrentActivity();
	}

	// There is no report server: the initialize report is neither prepared nor sent.
	public void prepareInitializeReport() {
	}

	public void reportInitializeWithHttpClient() {
	}

	// No server checks the app's credentials.
	public void setAppCredentials(String appKey, String appSecret) {
	}

	// The SDK's splash is never shown: every caller of Ralnevan.initialize passes showSplash false
	// (and the app has no ralnevan_splash layout), so there is none to show or hide.
	public void showSplash(int layoutId) {
	}

	public void hideSplash() {
	}

	public void setupLoginDialog(Activity activity) {
		dialogActivity = activity;
	}

	public void dismissLoginDialog() {
		if (loginDialog != null && loginDialog.isShowing()) {
			loginDialog.dismiss();
		}
	}

	public void showLoginDialog(final boolean cancelable) {
		final Activity activity = activity();
		activity.runOnUiThread(() -> {
			loginDialog = new AlertDialog.Builder(activity)
				.setTitle("Sign in")
				.setCancelable(cancelable)
				.setPositiveButton("Sign in", (dialog, which) -> signIn())
				.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
				.setOnCancelListener(dialog -> {
					for (Ralnevan.PlatformListener listener : RalnevanPlatform.getInstance().getListenerSnapshot()) {
						listener.onLoginCancel();
					}
				})
				.show();
		});
	}

	public void checkLoginStatus() {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (Ralnevan.PlatformListener listener : RalnevanPlatform.getInstance().getListenerSnapshot()) {
				if (signedInUser != null) {
					listener.onLoginComplete(signedInUser.getId());
				} else {
					listener.onLoginRequired();
				}
			}
		});
	}

	@Override
	public void logout(final Ralnevan.OnLogoutComplete onComplete) {
		final Activity activity = activity();
		activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
			.setTitle("Sign out")
			.setPositiveButton("Sign out", (dialog, which) -> logoutSilently(onComplete))
			.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
			.setOnCancelListener(dialog -> onComplete.onCancel())
			.show());
	}

	@Override
	public void logoutSilently(Ralnevan.OnLogoutComplete onComplete) {
		signedInUser = null;
		onComplete.onSuccess();
	}

	@Override
	public void authenticate(String first, String second) {
		signIn();
	}

	// Resuming changes no state here.
	@Override
	public void resume() {
	}

	// LoginController declares these; nothing in this app calls them.
	@Override
	public void setLoggedIn(boolean loggedIn) {
	}

	@Override
	public void reportError(Error error) {
	}

	@Override
	public void logoutWithCallback(Ralnevan.OnLogoutComplete onComplete, LogoutHandler handler) {
	}

	@Override
	public void setOfflineMode(boolean offline) {
	}

	@Override
	public void loadUser(String user) {
	}

	@Override
	public void reconnect() {
	}

	@Override
	public void requestTokenRefresh(String token) {
	}

	@Override
	public void openUrl(String url) {
	}

	@Override
	public void refresh() {
	}

	@Override
	public void sendEvent(String event) {
	}

	@Override
	public void pause() {
	}

	@Override
	public void trackEvent(String event) {
	}

	@Override
	public boolean isSupported(String feature) {
		return false;
	}

	@Override
	public void clearCache() {
	}

	@Override
	public void setUnityCallback(String callback) {
	}

	@Override
	public void showDialog() {
	}

	@Override
	public void dismissDialog() {
	}

	@Override
	public void showMessage(String message) {
	}

	@Override
	public void release() {
	}
}
