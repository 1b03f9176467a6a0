/*
 * Connects a Dot activity to PlatformProxy for lifecycle, login, logout, user upgrade and
 * current-user queries. Results go either to a WebView callback id through mWebViewClient or to
 * DotLoginSession navigation. Login state lives in static flags shared by one cached
 * PlatformSuccessCallback, so it outlives any single activity. tryPlatformLogin arms a five-minute
 * watchdog, registers that callback and starts login, and the callback's onSuccess and onError
 * disarm the watchdog. The dialog helpers look up their text by resource name, and their only
 * button starts a retry. mWebViewClient must be assigned before any path that replies to the
 * WebView runs.
 */
package jp.obtarel.dot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.WindowManager;

import com.ralnevan.android.sphybrid.AppConfig;

import java.util.Locale;

import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;
import jp.obtarel.platform.PlatformTrackingReceiver;
import jp.obtarel.platform.PlatformUser;

public class PlatformProxyUtil {

	private final static String TAG = "PlatformProxyUtil";

	/**
	 * The one callback shared by tryPlatformLogin and restart; it is rebuilt only when the
	 * activity changes.
	 */
	static PlatformSuccessCallback mLoginCallback;
	/**
	 * The activity the cached callback was built for, compared by identity to decide whether to
	 * rebuild it.
	 */
	private static Dot mLoginCallbackActivity;

	/**
	 * Set once, on the first non-JP login success. While it is false, onSuccess shows the splash
	 * and onError shows the retry dialog; after that, both skip those steps.
	 */
	public static boolean loginSuccess = false;
	/**
	 * Becomes true on any login success and false only on a JP_IGR cancel.
	 */
	public static boolean Logined = false;
	/**
	 * When above 0, a JP success or a JP_IGR cancel replies to this WebView callback and resets
	 * the id to 0. A value of 0 means navigate instead.
	 */
	public static int LoginCallbackId = 0;
	/**
	 * In the JP path with no callback id, true sends the user to the start page instead of the URL
	 * that was tried. It is cleared after use.
	 */
	public static boolean EasyLogin = false;
	/**
	 * Must be set before any method that calls registerCallback on it.
	 */
	public static DotWebViewClient mWebViewClient;

	public static void start(Dot appController) {

		PlatformProxy.start(appController);
	}

	public static void pause(Dot appController) {
		PlatformProxy.pause(appController);
	}

	public static void resume(Dot appController) {
		PlatformProxy.resume(appController);
	}

	public static void stop(Dot appController) {
		PlatformProxy.stop(appController);
	}

	public static void restart(Dot appController) {
		PlatformProxy.restart(appController);
		// The listener is registered again after a restart, so the platform keeps reporting to
		// mLoginCallback.
		setRalnevanPlatformListener(appController);
	}

	public static void destroy(Dot appController) {
		PlatformProxy.destroy(appController);
	}

	/**
	 * Resets the four login flags only. The timeout watchdog and the cached callback are left as
	 * they are.
	 */
	public static void clearLoginFlags() {
		loginSuccess = false;
		Logined = false;
		LoginCallbackId = 0;
		EasyLogin = false;
	}

	/**
	 * Notifies the tracking receiver, then starts the platform; no listener is registered here.
	 */
	public static void excutePlatformLogin(Dot appController) {
		PlatformTrackingReceiver.onStart(appController);
		PlatformProxy.start(appController);
	}

	private static void setRalnevanPlatformListener(final Dot appController) {
		// The callback is built again for each new activity, so its methods act on that appController.
		if (mLoginCallback == null || mLoginCallbackActivity != appController) {
			mLoginCallbackActivity = appController;

			mLoginCallback = new PlatformSuccessCallback() {

				@Override
				public void onSuccess() {
					DotCrittercism.Log.i(
							TAG,
							"platformLogin() onSuccess " + loginSuccess); //$NON-NLS-1$
					// スタートページURL、or 呼び元のページをリロード

					// 監視を解除
					timeout = false;
					// Any success marks the user as logged in, even in the non-JP branch when
					// loginSuccess is already true and nothing else happens.
					Logined = true;

					if (PlatformProxy.isJP()) {
						// Example: LoginCallbackId 7 makes the WebView receive
						// {"status":"LoginComplete"} for id 7 instead of a page load.
						if (LoginCallbackId > 0) {
							mWebViewClient.registerCallback(LoginCallbackId,
									"{\"status\":\"LoginComplete\"}"); //$NON-NLS-1$
							LoginCallbackId = 0;
						} else {
							// With EasyLogin true this loads the start page; otherwise it reloads
							// the URL stored by tryPlatformLogin.
							DotLoginSession.onLoginComplete(appController,
									(EasyLogin) ? AppConfig.getStartPageURL()
											: DotLoginSession.getTryLoginURL());
							EasyLogin = false;
						}
					} else {
						// 最初のログイン（ログイン画面からログイン）に成功しスプラッシュ画面を表示する。
						if (loginSuccess == false) {
							loginSuccess = true;
							// getIdentifier returns 0 when there is no drawable named "title", so
							// the splash is skipped and the login URL is loaded directly.
							int imageID = appController.getResources()
									.getIdentifier(
											"title", "drawable", appController.getPackageName()); //$NON-NLS-1$ //$NON-NLS-2$
							if (imageID > 0 && appController.gameSplash != null) {
								DotCrittercism.Log
										.i(TAG, "platformLogin() gameSplash"); //$NON-NLS-1$
								// スプラッシュ表示
								appController.gameSplash.loadBackground(imageID);
								appController.gameSplash.showProgressView();
								appController.showGameSplash();
								// The page load starts while the splash covers the screen; the
								// delayed task then removes the splash after Dot.TITLE_VIEW_TIME.
								DotLoginSession
										.onLoginComplete(appController,
												DotLoginSession.getTryLoginURL());
								// 3秒後に消す
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										DotCrittercism.Log.i(
												TAG,
												"platformLogin() url"); //$NON-NLS-1$
										appController.hideAndUnloadGameSplash();
									}
								}, Dot.TITLE_VIEW_TIME);
							} else {
								DotLoginSession.onLoginComplete(appController,
										DotLoginSession.getTryLoginURL());
							}
						}
					}
					// Analytics are sent only when the tracker is usable, whichever branch ran
					// above.
					if (GASDKBridge.canUseGaTracker()) {
						GASDKBridge.sendCreateEvent("ralnevan_login", //$NON-NLS-1$
								"complete", "", 0); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}

				@Override
				public void onError(PlatformError e) {

					// 監視を解除
					timeout = false;

					// 最初のログインに成功しない場合にはエラーダイアログを表示する。もう一回ログインする。
					if (loginSuccess == false) {
						showLoginErrorAlert(appController,
								DotLoginSession.getTryLoginURL());
					}
					if (GASDKBridge.canUseGaTracker()) {
						GASDKBridge.sendCreateEvent("ralnevan_login", //$NON-NLS-1$
								"error", e.toString(), 0); //$NON-NLS-1$
					}
				}

				@Override
				public void onCancel() {
					// JP & IGR機能のみ実装
					if (PlatformProxy.isJP_IGR()) {
						Logined = false;
						if (LoginCallbackId > 0) {
							mWebViewClient.registerCallback(LoginCallbackId,
									"{\"status\":\"LoginCancel\"}"); //$NON-NLS-1$
							LoginCallbackId = 0;
						}
					} else {
						// Outside JP_IGR, a cancel shows a dialog whose OK retries login with the
						// stored URL.
						showNeedLoginAlert(appController,
								DotLoginSession.getTryLoginURL());
					}
					if (GASDKBridge.canUseGaTracker()) {
						GASDKBridge.sendCreateEvent("ralnevan_login", //$NON-NLS-1$
								"error", "User canceled", 0); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			};
		}
		// Registered on every call, even when the cached callback is reused, so the platform
		// reports to this activity.
		PlatformProxy.setPlatformProxyListener(appController, mLoginCallback);
	}

	/**
	 * Created at class load, so it posts to the Looper of the thread that first loaded this class;
	 * the watchdog uses it to show its dialog.
	 */
	private static final Handler handler = new Handler();
	/**
	 * True while a watchdog is armed and login has not settled; it keeps repeated calls from
	 * arming a second watchdog.
	 */
	private static boolean timeout = false;

	/**
	 * プラットフォーム認証
	 * 
	 * @param appController
	 * @param url
	 *            プラットフォームログインの後、次に遷移するURL
	 */
	public static void tryPlatformLogin(final Dot appController, final String url) {
		// Only one watchdog runs at a time; calls made while one is pending reuse it. The delay of
		// 300000 ms is 5 minutes.
		if (timeout == false) {
			// ログインの監視を開始（5分後にまだ完了していなければエラー表示）
			timeout = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// If it's still time out
					if (timeout) {
						handler.post(new Runnable() {
							public void run() {
								showLoginSessionErrorAlert(appController, url);
							}
						});
					}
				}
			}, 300000);
		}
		// The listener is set before platformLogin, so mLoginCallback is the instance built for
		// this activity.
		setRalnevanPlatformListener(appController);
		PlatformProxy.checkLoginStatus();
		PlatformProxy.platformLogin(appController, mLoginCallback);
		// Callbacks and dialogs read this URL back through DotLoginSession.getTryLoginURL.
		DotLoginSession.setTryLoginURL(url);
		if (GASDKBridge.canUseGaTracker()) {
			GASDKBridge.sendCreateEvent("ralnevan_login", "required", //$NON-NLS-1$ //$NON-NLS-2$
					"start", 0); //$NON-NLS-1$
		}
	}

	/**
	 * プラットフォームからログアウト
	 * 
	 * @param appController
	 */
	public static void tryPlatformLogout(final Dot appController) {
		// On success the session is logged out locally. On error a network dialog appears, and its
		// OK runs DotLoginSession.tryLogout again.
		PlatformProxy.platformLogout(appController, new PlatformSuccessCallback() {

			@Override
			public void onSuccess() {
				DotCrittercism.Log.i(TAG, "executeLogout success"); //$NON-NLS-1$
				DotLoginSession.didLogout(appController);
			}

			@Override
			public void onError(PlatformError e) {
				DotCrittercism.Log.i(TAG,
						"executeLogout error: " + e.getDescription()); //$NON-NLS-1$
				showNetworkErrorAlert(appController, new Runnable() {
					public void run() {
						// プラットフォーム側のサインアウトAPIを再度実行する。
						DotLoginSession.tryLogout(appController);
					}
				});
			}
		});
	}

	/**
	 * ユーザーのアップグレードを実行し、結果をWebViewへ返す
	 */
	public static void executeUserUpgrade(final Dot appController, final int callbackId) {
		DotCrittercism.enterFunction();
		PlatformProxy.userUpgrade(appController, new PlatformSuccessCallback() {
			@Override
			public void onSuccess() {
				call(true);
			}

			@Override
			public void onError(PlatformError e) {
				call(false);
			}

			private void call(boolean success) {
				// Gives a JavaScript object literal with an unquoted key, e.g. {success:true}, not
				// strict JSON.
				String result = String.format(Locale.US, "{success:%b}", success); //$NON-NLS-1$
				mWebViewClient.registerCallback(callbackId, result);
			}
		});
	}

	/**
	 * プラットフォーム情報取得
	 */
	public static void peopleGetCurrentUser(final Dot appController, final int callbackId) {
		DotCrittercism.enterFunction();
		PlatformProxy.getCurrentUser(new PlatformSuccessCallback() {
			// The no-argument success carries no user, so it sends no reply; only the PlatformUser
			// overload answers the WebView.
			@Override
			public void onSuccess() {
			}

			@Override
			public void onSuccess(PlatformUser user) {
				// Example: id 42, nickname Bob, grade 3 gives {success:true, id:"42",
				// nickname:"Bob", grade:3}. A null nickname becomes the quoted text "null" through
				// String.valueOf.
				String result = String.format(Locale.US, "{success:true, id:%s, nickname:%s, grade:%d}", //$NON-NLS-1$
						toJsString(String.valueOf(user.getId())),
						toJsString(String.valueOf(user.getNickname())), user.getGrade());
				mWebViewClient.registerCallback(callbackId, result);
			}

			@Override
			public void onError(PlatformError e) {
				mWebViewClient.registerCallback(callbackId, "{success:false}"); //$NON-NLS-1$
			}
		});
	}

	/**
	 * Network error dialog whose OK retries login with the given URL.
	 */
	public static void showLoginErrorAlert(final Dot appController,
			final String url) {
		DotCrittercism.enterFunction();
		showNetworkErrorAlert(appController, new Runnable() {
			public void run() {
				DotLoginSession.tryLogin(appController, url);
			}
		});
	}

	private static void showNeedLoginAlert(final Dot appController,
			final String url) {
		DotCrittercism.enterFunction();
		// Strings are found by name at runtime. A missing name makes getIdentifier return 0, and
		// getString(0) throws Resources.NotFoundException.
		String title = appController
				.getResources()
				.getString(
						appController
								.getResources()
								.getIdentifier(
										"need_login_title", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
		String ok = appController
				.getResources()
				.getString(
						appController
								.getResources()
								.getIdentifier(
										"ok_button", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
		String message = appController
				.getResources()
				.getString(
						appController
								.getResources()
								.getIdentifier("need_login_message", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$

		// BadTokenException occurs when the activity's window is gone; it is only logged, so
		// neither a dialog nor a retry happens.
		try {
			AlertDialog alert = new AlertDialog.Builder(appController)
					.setTitle(title)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									DotLoginSession.tryLogin(appController, url);
								}
							}).create();
			alert.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog can't be cancelled, so OK, which runs retry, is the only way to close it.
	 */
	public static void showNetworkErrorAlert(Dot appController, final Runnable retry) {
		DotCrittercism.enterFunction();
		String title = appController
				.getResources()
				.getString(
						appController
								.getResources()
								.getIdentifier("network_error_title", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
		String ok = appController
				.getResources()
				.getString(
						appController
								.getResources()
								.getIdentifier("ok_button", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
		String message = appController
				.getResources()
				.getString(
						appController
								.getResources()
								.getIdentifier("network_error_message", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$

		try {
			AlertDialog alert = new AlertDialog.Builder(appController)
					.setTitle(title)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									retry.run();
								}
							}).create();
			alert.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shown by the login watchdog. OK clears timeout before retrying, so the next tryPlatformLogin
	 * can arm a new watchdog.
	 */
	private static void showLoginSessionErrorAlert(final Dot appController,
			final String url) {
		DotCrittercism.enterFunction();
		String title = appController
				.getResources()
				.getString(
						appController
								.getResources()
								.getIdentifier("login_to_title", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
		String ok = appController
				.getResources()
				.getString(
						appController
								.getResources()
								.getIdentifier("ok_button", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
		String message = appController
				.getResources()
				.getString(
						appController
								.getResources()
								.getIdentifier("login_to_message", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			AlertDialog alert = new AlertDialog.Builder(appController)
					.setTitle(title)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									timeout = false;
									DotLoginSession.tryLogin(appController, url);
								}
							}).create();
			alert.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same layout as the login timeout dialog, but it uses the session strings and leaves timeout
	 * untouched.
	 */
	public static void showGameSessionErrorAlert(final Dot appController,
			final String url) {
		DotCrittercism.enterFunction();
		String title = appController
				.getResources()
				.getString(
						appController
								.getResources()
								.getIdentifier("session_to_title", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
		String ok = appController
				.getResources()
				.getString(
						appController
								.getResources()
								.getIdentifier("ok_button", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
		String message = appController
				.getResources()
				.getString(
						appController
								.getResources()
								.getIdentifier("session_to_message", "string", appController.getPackageName())); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			AlertDialog alert = new AlertDialog.Builder(appController)
					.setTitle(title)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									DotLoginSession.tryLogin(appController, url);
								}
							}).create();
			alert.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards an already formatted result to the WebView under callbackId.
	 */
	public static void callCallbackWebView(String result, int callbackId) {
		mWebViewClient.registerCallback(callbackId, result);
	}

	private static String toJsString(String value) {
		// Capacity is the length plus two quotes; escapes make the builder grow past it.
		StringBuilder sb = new StringBuilder(value.length() + 2);
		sb.append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\""); //$NON-NLS-1$
				break;
			case '\\':
				sb.append("\\\\"); //$NON-NLS-1$
				break;
			case '\n':
				sb.append("\\n"); //$NON-NLS-1$
				break;
			case '\r':
				sb.append("\\r"); //$NON-NLS-1$
				break;
			case '\t':
				sb.append("\\t"); //$NON-NLS-1$
				break;
			default:
				if (c < 0x20 || c == '\'' || c == '<' || c == '>' || c == '&'
						|| c == '\u2028' || c == '\u2029') {
					sb.append(String.format(Locale.US, "\\u%04x", (int) c)); //$NON-NLS-1$
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
		return sb.toString();
	}
}
