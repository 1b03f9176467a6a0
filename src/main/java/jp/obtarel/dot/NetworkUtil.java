package jp.obtarel.dot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpClient;

/**
 * Network helpers for the game server: its HTTP client, its Basic auth and the connectivity check.
 */
public class NetworkUtil {

    /**
     * A client for the game server's APIs (session, transactions). It answers the server's Basic
     * auth challenge with the game-server credentials and keeps its cookies in
     * PersistentCookie.getHttpClientCookiesStore(), so the session cookie the server sets can be
     * passed on to the WebView.
     */
    public static AsyncHttpClient createAsyncHttpClientWithBasicAuth(Context context) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(Credentials.getUsername(), Credentials.getPassword());
        client.setCookieStore(PersistentCookie.getHttpClientCookiesStore());
        return client;
    }

    public static boolean isNetworkConnectedOrConnecting(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Answers the game WebView's HTTP auth challenge with the same credentials as the HTTP client.
     */
    public static void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        handler.proceed(Credentials.getUsername(), Credentials.getPassword());
    }
}
