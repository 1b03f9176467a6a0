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

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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

    /** An activity whose resources lack the names in HIDDEN and give OTHER's values in place of theirs. */
    public static class Resourced extends Activity {
        static final Map<String, Object> OTHER = new HashMap<>();
        static final Set<String> HIDDEN = new HashSet<>();
        private Resources wrapped;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            if (wrapped == null) {
                wrapped = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String type, String pkg) {
                        return HIDDEN.contains(name) ? 0 : OTHER.containsKey(name) ? fakeId(name) : base.getIdentifier(name, type, pkg);
                    }

                    @Override
                    public String getString(int id) {
                        Object v = other(id);
                        return v != null ? (String) v : base.getString(id);
                    }

                    @Override
                    public String[] getStringArray(int id) {
                        Object v = other(id);
                        return v != null ? (String[]) v : base.getStringArray(id);
                    }

                    private Object other(int id) {
                        for (Map.Entry<String, Object> e : OTHER.entrySet()) {
                            if (id == fakeId(e.getKey())) {
                                return e.getValue();
                            }
                        }
                        return null;
                    }
                };
            }
            return wrapped;
        }

        static int fakeId(String name) {
            return 0x7f7f0000 + (name.hashCode() & 0xffff);
        }
    }

    @Test
    public void urlsFromTheBootMode() {
        AppConfig.init(Robolectric.buildActivity(Activity.class).get());
        try {
            AppConfig.getGameServer();
            fail("no boot mode yet");
        } catch (IllegalStateException expected) {
        }
        try {
            AppConfig.setBootMode("staging");
            fail("unknown mode");
        } catch (IllegalArgumentException expected) {
        }
        AppConfig.setBootMode("sandbox_dot_local");
        assertTrue(AppConfig.isRalnevanSandbox());
        AppConfig.setBootMode("production_dot_aws");
        assertFalse(AppConfig.isRalnevanSandbox());
        assertEquals("http://localhost:18080/a/b?c=1", AppConfig.makeGameServerURL("a/b?c=1"));
        assertEquals("http://localhost:18080/", AppConfig.makeGameServerURL(""));
        assertEquals("http://localhost:18080/start", AppConfig.getStartPageURL());
        assertEquals("http://localhost:18080/api/authorize", AppConfig.getRequestTokenURL());
        assertEquals("http://localhost:18080/api/session", AppConfig.getCreateSessionURL());
        assertEquals("http://localhost:18080/api", AppConfig.getApiEndpoint());
        assertEquals("localhost", AppConfig.getGameServerDomain());
        assertEquals("", AppConfig.getCdnEndpoint());
        assertTrue(AppConfig.getLoginDialogCancelable());
        assertEquals("dotapp-twitter://callback", AppConfig.getTwitterCallbackUrl());
        assertTrue(AppConfig.useHardwareAccelerated());
    }

    @Test
    public void optionalResources() {
        Resourced.HIDDEN.addAll(Arrays.asList("loginDialogCancelable", "startLoginFromClient",
                "twitterCallbackURL", "hardwareAccelerated", "isHttps", "apiProtocol"));
        Resourced.OTHER.put("bootModeCDNRoot", new String[] {"http://cdn.example/root"});
        Activity a = Robolectric.buildActivity(Resourced.class).get();
        AppConfig.init(a);
        assertFalse(a.isFinishing());
        AppConfig.setBootMode("production_dot_aws");
        assertEquals("http://localhost:18080/start", AppConfig.getStartPageURL());
        assertEquals("http://cdn.example/root/api", AppConfig.getCdnEndpoint());
        assertFalse(AppConfig.getLoginDialogCancelable());
        assertFalse(AppConfig.canStartLoginFromClient());
        assertNull(AppConfig.getTwitterCallbackUrl());
        assertFalse(AppConfig.useHardwareAccelerated());
        AppConfig.setBootMode("sandbox_dot_local");
        assertEquals("", AppConfig.getCdnEndpoint()); // no CDN entry for the second mode

        Resourced.OTHER.put("apiProtocol", "https");
        Resourced.HIDDEN.remove("apiProtocol");
        Resourced.OTHER.put("isHttps", new String[] {"false", "true"});
        Resourced.HIDDEN.remove("isHttps");
        AppConfig.init(Robolectric.buildActivity(Resourced.class).get());
        AppConfig.setBootMode("production_dot_aws");
        assertEquals("https://localhost:18080/x", AppConfig.makeGameServerURL("x"));
        Resourced.OTHER.put("apiProtocol", "ftp");
        AppConfig.init(Robolectric.buildActivity(Resourced.class).get());
        AppConfig.setBootMode("production_dot_aws");
        assertEquals("http://localhost:18080/api", AppConfig.getApiEndpoint());
        AppConfig.setBootMode("sandbox_dot_local");
        assertEquals("https://localhost:18080/api", AppConfig.getApiEndpoint()); // isHttps wins

        Resourced.HIDDEN.add("startPagePath");
        a = Robolectric.buildActivity(Resourced.class).get();
        AppConfig.init(a);
        assertTrue(a.isFinishing()); // a required resource is missing
        Resourced.HIDDEN.clear();
        Resourced.OTHER.clear();
    }

    @Test
    public void cookiesSavedLoadedAndDeleted() {
        Context app = RuntimeEnvironment.getApplication();
        AppConfig.init(Robolectric.buildActivity(Activity.class).get());
        AppConfig.setBootMode("production_dot_aws");
        PersistentCookie.context = app;
        SharedPreferences kept = app.getSharedPreferences("persistent_cookie", Context.MODE_PRIVATE);
        kept.edit().putString("stale", "1").commit();
        CookieManager cm = CookieManager.getInstance();
        cm.setCookie("http://localhost:18080/", "session=abc; path=/");
        cm.setCookie("http://localhost:18080/", "tok=x=y; path=/");
        cm.setCookie("http://other.example/", "elsewhere=1");

        PersistentCookie.saveCookies();
        assertEquals(Map.of("session", "abc", "tok", "x=y"), kept.getAll());

        cm.removeAllCookie();
        assertNull(PersistentCookie.getValueInOurDomain("session"));
        PersistentCookie.loadCookies();
        assertEquals("abc", PersistentCookie.getValueInOurDomain("session"));
        assertEquals("x=y", PersistentCookie.getValueInOurDomain("tok"));
        assertNull(PersistentCookie.getValueInOurDomain("elsewhere"));

        PersistentCookie.setCookie("ci_device", "Pixel");
        assertEquals("Pixel", PersistentCookie.getValueInOurDomain("ci_device"));
        PersistentCookie.getHttpClientCookiesStore().addCookie(new BasicClientCookie("session", "abc"));
        PersistentCookie.deleteCookies();
        assertTrue(kept.getAll().isEmpty());
        assertTrue(PersistentCookie.getHttpClientCookiesStore().getCookies().isEmpty());
        assertNull(cm.getCookie("http://localhost:18080/"));
    }
}
