/*
 * Checks AppConfig and PersistentCookie directly, without the game host. AppConfig.init reads
 * resources from an activity, and setBootMode picks one configured mode; only after that do the
 * URL getters answer. The Resourced activity hides named resources or substitutes values, so that
 * tests can exercise optional and required resources. PersistentCookie copies the game server
 * domain's cookies between the WebView CookieManager and the persistent_cookie preferences, and
 * deletes them from every store.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.webkit.CookieManager;

import com.ralnevan.android.sphybrid.AppConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** AppConfig's URLs, boot modes and optional resources; PersistentCookie's save, load and delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConfigCookieRulesTest {

    /** An activity whose resources give RES's values in place of theirs (null: the name is missing). */
    public static class Resourced extends Activity {
        /**
         * Static, so it is shared by every Resourced instance and every test. A null value hides
         * the name and any other value replaces the resource. optionalResources clears it at its
         * end so that later tests see the real resources.
         */
        static final Map<String, Object> RES = new HashMap<>();

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public int getIdentifier(String name, String type, String pkg) {
                    // Each name in RES gets the negative of its hashCode as a fake id, so the
                    // getters below can find the name again from the id. A name whose hashCode is
                    // 5 gets id -5. A null entry answers 0, the platform's not-found id.
                    return !RES.containsKey(name) ? base.getIdentifier(name, type, pkg) : RES.get(name) == null ? 0 : -name.hashCode();
                }

                @Override
                public String getString(int id) {
                    // Returns the value of the name whose fake id matches; any other id falls
                    // through to the real resources.
                    return RES.keySet().stream().filter(k -> -k.hashCode() == id).map(k -> (String) RES.get(k)).findFirst().orElseGet(() -> base.getString(id));
                }

                @Override
                public String[] getStringArray(int id) {
                    // Does the same lookup for string arrays, casting the stored value to
                    // String[].
                    return RES.keySet().stream().filter(k -> -k.hashCode() == id).map(k -> (String[]) RES.get(k)).findFirst().orElseGet(() -> base.getStringArray(id));
                }
            };
        }
    }

    @Test
    public void urlsFromTheBootMode() {
        // Only init has run, so no boot mode is chosen yet and the getter must throw
        // IllegalStateException.
        AppConfig.init(Robolectric.buildActivity(Activity.class).get());
        try {
            AppConfig.getGameServer();
            fail("no boot mode yet");
        } catch (IllegalStateException expected) {
        }
        try {
            // A mode name outside the configured list is rejected with IllegalArgumentException.
            AppConfig.setBootMode("staging");
            fail("unknown mode");
        } catch (IllegalArgumentException expected) {
        }
        AppConfig.setBootMode("production_dot_aws");
        // The given path is appended after a slash to the current mode's game server root.
        assertEquals("http://localhost:18080/a/b?c=1", AppConfig.makeGameServerURL("a/b?c=1"));
        assertEquals("http://localhost:18080/start", AppConfig.getStartPageURL());
        assertEquals("http://localhost:18080/api/authorize", AppConfig.getRequestTokenURL());
        assertEquals("http://localhost:18080/api/session", AppConfig.getCreateSessionURL());
        assertEquals("http://localhost:18080/api", AppConfig.getApiEndpoint());
        // Without a bootModeCDNRoot resource the CDN endpoint is the empty string.
        assertEquals("", AppConfig.getCdnEndpoint());
    }

    @Test
    public void optionalResources() {
        // With these names hidden, init must still succeed. The activity is not finished, the
        // flags fall back to false and the Twitter callback URL to null.
        for (String name : new String[] {"loginDialogCancelable", "startLoginFromClient", "twitterCallbackURL", "hardwareAccelerated", "isHttps", "apiProtocol"}) {
            Resourced.RES.put(name, null);
        }
        // A one-element CDN array: the first boot mode gets this root plus /api, and the second
        // mode has no entry.
        Resourced.RES.put("bootModeCDNRoot", new String[] {"http://cdn.example/root"});
        Activity a = Robolectric.buildActivity(Resourced.class).get();
        AppConfig.init(a);
        assertFalse(a.isFinishing());
        AppConfig.setBootMode("production_dot_aws");
        assertEquals("http://localhost:18080/start", AppConfig.getStartPageURL());
        assertEquals("http://cdn.example/root/api", AppConfig.getCdnEndpoint());
        assertFalse(AppConfig.getLoginDialogCancelable() || AppConfig.canStartLoginFromClient() || AppConfig.useHardwareAccelerated());
        assertNull(AppConfig.getTwitterCallbackUrl());
        AppConfig.setBootMode("sandbox_dot_local");
        assertEquals("", AppConfig.getCdnEndpoint()); // no CDN entry for the second mode

        Resourced.RES.put("apiProtocol", "https");
        // isHttps is read per boot mode by position: false for production_dot_aws and true for
        // sandbox_dot_local.
        Resourced.RES.put("isHttps", new String[] {"false", "true"});
        AppConfig.init(Robolectric.buildActivity(Resourced.class).get());
        AppConfig.setBootMode("production_dot_aws");
        // apiProtocol https gives an https URL even though this mode's isHttps entry is false.
        assertEquals("https://localhost:18080/x", AppConfig.makeGameServerURL("x"));
        // With an unrecognized protocol the scheme is http, unless the mode's isHttps entry is
        // true.
        Resourced.RES.put("apiProtocol", "ftp");
        AppConfig.init(Robolectric.buildActivity(Resourced.class).get());
        AppConfig.setBootMode("production_dot_aws");
        assertEquals("http://localhost:18080/api", AppConfig.getApiEndpoint());
        AppConfig.setBootMode("sandbox_dot_local");
        assertEquals("https://localhost:18080/api", AppConfig.getApiEndpoint()); // isHttps wins

        Resourced.RES.put("startPagePath", null);
        a = Robolectric.buildActivity(Resourced.class).get();
        AppConfig.init(a);
        // Hiding startPagePath makes init finish the activity.
        assertTrue(a.isFinishing()); // a required resource is missing
        Resourced.RES.clear();
    }

    @Test
    public void cookiesSavedLoadedAndDeleted() {
        Context app = RuntimeEnvironment.getApplication();
        AppConfig.init(Robolectric.buildActivity(Activity.class).get());
        AppConfig.setBootMode("production_dot_aws");
        // PersistentCookie reads this static context, so it must be set before save or load.
        PersistentCookie.context = app;
        SharedPreferences kept = app.getSharedPreferences("persistent_cookie", Context.MODE_PRIVATE);
        // The exact map asserted after saveCookies shows that this stale entry is removed.
        kept.edit().putString("stale", "1").commit();
        CookieManager cm = CookieManager.getInstance();
        cm.setCookie("http://localhost:18080/", "session=abc; path=/");
        // The value x=y must come back whole after the save and load.
        cm.setCookie("http://localhost:18080/", "tok=x=y; path=/");
        // A cookie of another domain, which is neither saved nor loaded.
        cm.setCookie("http://other.example/", "elsewhere=1");

        PersistentCookie.saveCookies();
        assertEquals(Map.of("session", "abc", "tok", "x=y"), kept.getAll());

        cm.removeAllCookie();
        assertNull(PersistentCookie.getValueInOurDomain("session"));
        // loadCookies writes the saved entries back into the CookieManager under the game server's
        // domain.
        PersistentCookie.loadCookies();
        assertEquals("abc", PersistentCookie.getValueInOurDomain("session"));
        assertEquals("x=y", PersistentCookie.getValueInOurDomain("tok"));
        assertNull(PersistentCookie.getValueInOurDomain("elsewhere"));

        PersistentCookie.setCookie("ci_device", "Pixel");
        assertEquals("Pixel", PersistentCookie.getValueInOurDomain("ci_device"));
        PersistentCookie.getHttpClientCookiesStore().addCookie(new BasicClientCookie("session", "abc"));
        // deleteCookies empties the preferences, the HTTP client cookie store and the game
        // server's WebView cookies.
        PersistentCookie.deleteCookies();
        assertTrue(kept.getAll().isEmpty());
        assertTrue(PersistentCookie.getHttpClientCookiesStore().getCookies().isEmpty());
        assertNull(cm.getCookie("http://localhost:18080/"));
    }
}
