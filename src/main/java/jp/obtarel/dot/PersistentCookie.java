package jp.obtarel.dot;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralnevan.android.sphybrid.AppConfig;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The game-server cookies. The WebView's cookies of the game-server domain are kept in
 * SharedPreferences (one entry per cookie, name -> value) so that loadCookies can put them back
 * into the WebView, and the HTTP clients of NetworkUtil share one cookie store whose cookies (the
 * game session) are copied into the WebView after login.
 */
public class PersistentCookie {

    private static final String PREFS_NAME = "persistent_cookie";

    /** The application context, set by Dot.onCreate. */
    public static Context context;

    private static final BasicCookieStore httpClientCookieStore = new BasicCookieStore();

    /**
     * Keeps the WebView's current game-server cookies, replacing what was kept before.
     */
    public static void saveCookies() {
        Map<String, String> cookies = parseCookies(CookieManager.getInstance().getCookie(getGameServerURL()));
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.clear();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    /**
     * Puts the kept cookies back into the WebView for the game server.
     */
    public static void loadCookies() {
        Map<String, ?> cookies = getPreferences().getAll();
        CookieManager cookieManager = CookieManager.getInstance();
        String url = getGameServerURL();
        for (Map.Entry<String, ?> entry : cookies.entrySet()) {
            cookieManager.setCookie(url, entry.getKey() + "=" + entry.getValue() + "; path=/");
        }
        sync();
    }

    /**
     * Wipes the kept cookies, the HTTP clients' cookies and the WebView's cookies.
     */
    public static void deleteCookies() {
        getPreferences().edit().clear().commit();
        httpClientCookieStore.clear();
        CookieManager.getInstance().removeAllCookie();
        sync();
    }

    /**
     * The value of the WebView's cookie of that name for the game server, or null.
     */
    public static String getValueInOurDomain(String cookieName) {
        return parseCookies(CookieManager.getInstance().getCookie(getGameServerURL())).get(cookieName);
    }

    /**
     * Sets one cookie in the WebView for the game server.
     */
    public static void setCookie(String name, String value) {
        CookieManager.getInstance().setCookie(getGameServerURL(), name + "=" + value + "; path=/");
        sync();
    }

    /**
     * Copies the cookies of an HTTP client's store into the WebView. Each is set for the URL built
     * from the cookie's own domain and path when it has them, else for url (the game server when
     * url is null or empty), keeping its explicit domain, path, expiry and secure attributes.
     */
    public static void syncCookiesWithWebview(CookieStore cookieStore, String url) {
        String baseUrl = (url != null && !url.isEmpty()) ? url : getGameServerURL();
        Uri base = Uri.parse(baseUrl);
        CookieManager cookieManager = CookieManager.getInstance();
        for (Cookie cookie : cookieStore.getCookies()) {
            String cookieUrl = baseUrl;
            if (cookie.getDomain() != null && !cookie.getDomain().isEmpty()) {
                String domain = cookie.getDomain().startsWith(".") ? cookie.getDomain().substring(1) : cookie.getDomain();
                String path = (cookie.getPath() != null) ? cookie.getPath() : "/";
                cookieUrl = base.getScheme() + "://" + domain + (path.startsWith("/") ? path : "/" + path);
            }

            StringBuilder sb = new StringBuilder();
            sb.append(cookie.getName()).append('=').append(cookie.getValue());
            if (cookie instanceof ClientCookie && ((ClientCookie) cookie).containsAttribute(ClientCookie.DOMAIN_ATTR)) {
                sb.append("; domain=").append(cookie.getDomain());
            }
            if (cookie.getPath() != null) {
                sb.append("; path=").append(cookie.getPath());
            }
            if (cookie.getExpiryDate() != null) {
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                sb.append("; Expires=").append(format.format(cookie.getExpiryDate()));
            }
            if (cookie.isSecure()) {
                sb.append("; secure");
            }
            cookieManager.setCookie(cookieUrl, sb.toString());
        }
        sync();
    }

    /**
     * The one cookie store of the HTTP clients made by NetworkUtil.
     */
    public static CookieStore getHttpClientCookiesStore() {
        return httpClientCookieStore;
    }

    private static String getGameServerURL() {
        return AppConfig.makeGameServerURL("");
    }

    private static SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** "a=1; b=2" -> {a:1, b:2}; an empty map for null. */
    private static Map<String, String> parseCookies(String cookieString) {
        Map<String, String> cookies = new LinkedHashMap<String, String>();
        if (cookieString == null) {
            return cookies;
        }
        for (String pair : cookieString.split(";")) {
            String trimmed = pair.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            int eq = trimmed.indexOf('=');
            if (eq >= 0) {
                cookies.put(trimmed.substring(0, eq), trimmed.substring(eq + 1));
            } else {
                cookies.put(trimmed, "");
            }
        }
        return cookies;
    }

    /** Writes the WebView's cookies through to storage. */
    private static void sync() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }
}
