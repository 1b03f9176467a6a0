/*
 * Drives login and logout for the Dot activity. tryLogin checks the network and then hands off to
 * platform login. onLoginComplete either reuses the cookies of an existing long-lived session or
 * creates a new session through LoginSessionHandler, with a three-minute watchdog that shows an
 * error if neither callback clears the timeout flag. The static fields are shared by all calls:
 * the timeout flag, the long-lived session flag and its cookie store, and the current handler that
 * cancel() uses. didLogout tears down views, cookies, the session and the login flags, then boots
 * again without Ralnevan.
 */
package jp.obtarel.dot;

import android.os.Handler;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.LoginSessionHandler;
import com.ralnevan.android.sphybrid.WGFError;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

public class DotLoginSession {

    private static final String TAG = "DotLoginSession";


    /**
     * Reset to true before each session attempt and set false by either session callback; the
     * delayed watchdog reads it.
     */
    static boolean timeout = true;
    /**
     * When true, onLoginComplete skips session creation and only syncs cookies and loads the URL.
     */
    private static boolean hasLongLivedSession = false;
    /**
     * clearLongLivedSession replaces this store with a new object, so a reference obtained earlier
     * from getSessionCookieStore keeps pointing at the old store.
     */
    private static BasicCookieStore sessionCookieStore = new BasicCookieStore();
    private static LoginSessionHandler loginSessionHandler;
    private static String _tryLoginURL;


    public static void setTryLoginURL(String url) {
        _tryLoginURL = url;
    }

    public static String getTryLoginURL() {
        // Falls back to the start page URL until a non-null URL is set; setting null restores the
        // fallback.
        if (_tryLoginURL != null) {
            return _tryLoginURL;
        } else {
            return AppConfig.getStartPageURL();
        }
    }

    public static void tryLogin(final Dot appController, String url) {

        DotCrittercism.Log.i(TAG, "tryLogin() called");

        if (! NetworkUtil.isNetworkConnectedOrConnecting(appController)) {
            // When offline, only the error alert is shown. With the GASDKBridge shown here,
            // canUseGaTracker returns false, so no event is sent.
            PlatformProxyUtil.showLoginErrorAlert(appController, url);
            if (GASDKBridge.canUseGaTracker()) {
                GASDKBridge.sendCreateEvent(GASDKBridge.CATEGORY_GAME_SESSION, GASDKBridge.ACTION_REQUIRED, "Couldn't start a game, network unstable.", 0);
            }
            return ;
        }

        PlatformProxyUtil.tryPlatformLogin(appController, url);
    }

    public static void onLoginComplete(final Dot appController, final String url) {
        DotCrittercism.Log.i(TAG, "onLoginComplete");

        // セッション作成済みなら保持しているCookieをWebViewへ反映
        if (hasLongLivedSession) {
            PersistentCookie.syncCookiesWithWebview(sessionCookieStore, url);
            DotBootController.loadURL(appController, url); // ログイン後指定URLをロード
            return;
        }

        // セッション作成エラーまたはタイムアウトしたらエラーを出す
        timeout = true;
        // Posts to a Handler on the calling thread's Looper. After 3 * 60 * 1000 = 180000 ms, the
        // alert is shown only if timeout is still true.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (timeout) {
                    // Queues the alert as a separate message on the same looper rather than
                    // showing it inside the delayed callback.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            PlatformProxyUtil.showGameSessionErrorAlert(appController, url);
                        }
                    });
                }
            }
        }, 3 * 60 * 1000); // 3min

        // Kept in a static field so cancel() can reach the requests of the most recent attempt;
        // each call replaces the previous reference.
        loginSessionHandler = new LoginSessionHandler(appController);
        loginSessionHandler.createSession(null,
                new LoginSessionHandler.OnCreateSessionComplete() {
                    @Override
                    public void onSuccess() {
                        hasLongLivedSession = true;
                        // Clearing timeout stops the pending watchdog from showing its alert after
                        // the session has been created.
                        timeout = false;

                        PersistentCookie.syncCookiesWithWebview(PersistentCookie.getHttpClientCookiesStore(), url); // SDKの cookie を webviewに移し替える
                        DotBootController.loadURL(appController, url); // ログイン後指定URLをロード

                        if (GASDKBridge.canUseGaTracker()) {
                            GASDKBridge.sendCreateEvent(GASDKBridge.CATEGORY_GAME_SESSION, GASDKBridge.ACTION_COMPLETE, "", 0);
                        }
                    }

                    @Override
                    public void onError(WGFError aError) {
                        DotCrittercism.Log.e(TAG, "onLoginError " + aError.getDescription());
                        // Cleared here as well, so the watchdog does not add a second alert on top
                        // of the login error alert.
                        timeout = false;
                        PlatformProxyUtil.Logined = false; // no game session: the alert's retry must reach onSuccess again
                        PlatformProxyUtil.showLoginErrorAlert(appController, url);
                        if (GASDKBridge.canUseGaTracker()) {
                            GASDKBridge.sendCreateEvent(GASDKBridge.CATEGORY_GAME_SESSION, GASDKBridge.ACTION_ERROR, aError.getDescription(), 0);
                        }

                    }
                }
        );
    }

    public static void tryLogout(final Dot self) {
        DotCrittercism.Log.i(TAG, "tryLogout() called");

        if (! NetworkUtil.isNetworkConnectedOrConnecting(self)) {
            // The retry runnable calls tryLogout again, which checks the network again before
            // logging out.
            PlatformProxyUtil.showNetworkErrorAlert(self, new Runnable() {
                public void run() {
                    tryLogout(self);
                }
            });
            return ;
        }

        PlatformProxyUtil.tryPlatformLogout(self);
    }

    /**
     * Playback and animations stop and the cache is cleared before cookies and login state are
     * wiped. The cookies are synced again before booting without Ralnevan.
     */
    public static void didLogout(Dot self) {
        DotCrittercism.enterFunction();

        if (DotBootController.getVideoViewController() != null) {
            DotBootController.getVideoViewController().stop();
        }

        if (PlatformProxyUtil.mWebViewClient != null) {
            PlatformProxyUtil.mWebViewClient.destroyAllAnimation();
        }

        if (self.getGameViewController() != null) {
            self.getGameViewController().getWebView().clearCache(true);
        }

        PersistentCookie.deleteCookies();
        // Also drops hasLongLivedSession, so the next onLoginComplete creates a new session
        // instead of reusing the old cookies.
        clearLongLivedSession();
        PlatformProxyUtil.clearLoginFlags();

        DotBootController.syncPersistentCookies(self);

        DotBootController.bootGameWithoutRalnevan(self);
    }

    public static CookieStore getSessionCookieStore() {
        return sessionCookieStore;
    }

    public static void clearLongLivedSession() {
        hasLongLivedSession = false;
        sessionCookieStore  = new BasicCookieStore();
    }

    public static void cancel() {
        // Does nothing until onLoginComplete has created a handler.
        if (loginSessionHandler != null) {
            loginSessionHandler.cancelRequests();
        }
    }
}
