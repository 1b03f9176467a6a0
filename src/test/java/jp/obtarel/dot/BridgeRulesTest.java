package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.ralnevan.android.sphybrid.command.Command;
import com.ralnevan.android.sphybrid.command.CommandExecutorImpl;
import com.ralnevan.android.sphybrid.command.UnsupportedCommandException;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rules of the bridge: toJsString, sphybrid URL parsing, the deep link's query JSON, the WebBrowser's bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BridgeRulesTest {

    @Test
    public void toJsStringEscapesForAJsStringLiteral() throws Exception {
        Method m = PlatformProxyUtil.class.getDeclaredMethod("toJsString", String.class);
        m.setAccessible(true);
        assertEquals("\"Alice 日本\"", m.invoke(null, "Alice 日本"));
        assertEquals("\"a\\\"b\\\\c\\n\\r\\t\"", m.invoke(null, "a\"b\\c\n\r\t"));
        assertEquals("\"\\u0027\\u003cb\\u003e\\u0026\\u0001\\u2028\\u2029\"", m.invoke(null, "'<b>&\u0001\u2028\u2029"));
        String tricky = "x\"</script>'\\\u2028";
        assertEquals(tricky, new JSONObject("{\"v\":" + m.invoke(null, tricky) + "}").getString("v"));
    }

    @Test
    public void sphybridUrls() throws Exception {
        CommandExecutorImpl executor = new CommandExecutorImpl(null);
        Map<String, String> seen = new HashMap<>();
        executor.register("/probe", command("/probe", seen));
        executor.register("/other", command("/other", seen));
        assertEquals("/probe;/other;", executor.getJSInterfaces());

        executor.execute("sphybrid:///probe#a=1&b=x%20y%26z&flag&c=&d=k=v&e=1+2");
        assertEquals("{@=/probe, a=1, b=x y&z, c=, d=k=v, e=1+2, flag=}", new TreeMap<>(seen).toString());
        seen.clear();
        executor.execute("sphybrid:///other");
        assertEquals(Map.of("@", "/other"), seen);
        for (String bad : new String[] {"sphybrid:///missing#a=1", "sphybrid://probe#a=1"}) {
            try {
                executor.execute(bad);
                fail(bad);
            } catch (UnsupportedCommandException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("unsupported command: "));
            }
        }
    }

    @Test
    public void deepLinkQueryAndExtrasBecomeJson() throws Exception {
        assertEquals("{\"friend\":\"abc\",\"x\":\"1 2\"}", forwarded(view("dotapp://open?friend=abc&x=1%202&flag")));
        assertEquals("{\"q\":\"\\\"a\\\\b\\\"\"}", forwarded(view("dotapp://open?q=%22a%5Cb%22")));
        assertEquals("{\"a\":\"1\",\"from\":\"mail\"}", forwarded(view("dotapp://open?a=1").putExtra("from", "mail")));
        assertEquals("{\"from\":\"mail\"}", forwarded(view("dotapp://open").putExtra("from", "mail")));
        assertNull(forwarded(view("dotapp://open?flag")));
        assertNull(forwarded(view("dotapp://open")));
    }

    @Test
    public void webBrowserBackFollowsHistoryAndTheBarHidesForTheKeyboard() {
        Activity browser = Robolectric.buildActivity(WebBrowser.class,
                new Intent().putExtra(WebBrowser.urlSetKey, "http://localhost:18080/start")).setup().get();
        WebView web = browser.findViewById(id(browser, "webView1"));
        View back = browser.findViewById(id(browser, "backButton"));
        assertEquals("http://localhost:18080/start", shadowOf(web).getLastLoadedUrl());
        assertFalse(back.isEnabled());
        shadowOf(web).pushEntryToHistory("http://localhost:18080/start");
        shadowOf(web).pushEntryToHistory("http://localhost:18080/news/1");
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost:18080/news/1");
        assertTrue(back.isEnabled());
        back.performClick();
        assertEquals("http://localhost:18080/start", web.getUrl());

        DetectableKeyboardEventLayout layout = browser.findViewById(id(browser, "detectable_layout"));
        View bar = browser.findViewById(id(browser, "layoutBottom"));
        resize(layout, 1200);
        resize(layout, 1100); // a small change is no keyboard
        assertEquals(View.VISIBLE, bar.getVisibility());
        resize(layout, 700);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        resize(layout, 1200);
        assertEquals(View.VISIBLE, bar.getVisibility());

        browser.findViewById(id(browser, "closeButton")).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertTrue(browser.isFinishing());
    }

    private static Command command(String name, Map<String, String> seen) {
        return new Command() {
            public String getJSInterface() {
                return name + ";";
            }

            public void execute(Dot activity, Map<String, String> params) {
                seen.putAll(params);
                seen.put("@", name);
            }

            public String getName() {
                return name;
            }
        };
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** The getquery extra that IntentProxyActivity hands to Dot (it always starts Dot and finishes). */
    private static String forwarded(Intent intent) {
        Activity proxy = Robolectric.buildActivity(IntentProxyActivity.class, intent).setup().get();
        Intent started = shadowOf(proxy).getNextStartedActivity();
        assertEquals(Dot.class.getName(), started.getComponent().getClassName());
        assertTrue(proxy.isFinishing());
        return started.getStringExtra("getquery");
    }

    private static int id(Activity a, String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    private static void resize(View v, int height) {
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, height);
    }
}
