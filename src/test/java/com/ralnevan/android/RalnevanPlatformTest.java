/*
 * Runs RalnevanPlatform under Robolectric and checks three things: how config XML read from assets
 * is parsed, how billing_config.xml picks the market code, and how listeners are kept per
 * activity. withAssets packs the given files into a throwaway zip and builds an Activity whose
 * Resources read only that zip, so each case sees its own assets while preferences still go to the
 * application. The listener test then drives Ralnevan's lifecycle calls in a fixed order and
 * checks the listener snapshot after each one.
 */
package com.ralnevan.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** RalnevanPlatform: ralnevan_config.xml, billing_config.xml's market code, listeners kept per activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RalnevanPlatformTest {
    /**
     * TemporaryFolder makes a fresh directory per test and deletes it afterwards; every zip built
     * by withAssets lives there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An activity whose assets are the given files (name, text, name, text...). */
    private Activity withAssets(String... files) throws Exception {
        // newFile returns a new empty file with a unique name, so several withAssets calls in one
        // test never overwrite each other.
        File apk = tmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Arguments come in name/text pairs, and an odd count throws on files[i + 1]; with no
            // arguments the zip has no entries, which gives an activity without assets.
            for (int i = 0; i < files.length; i += 2) {
                // Entries go under "assets/" because AssetManager serves an APK path's assets from
                // that folder.
                zip.putNextEntry(new ZipEntry("assets/" + files[i]));
                zip.write(files[i + 1].getBytes(UTF_8));
            }
        }
        // AssetManager has no public constructor or addAssetPath, so both are reached through
        // ReflectionHelpers, and the zip is then read as an APK.
        AssetManager assets = ReflectionHelpers.callConstructor(AssetManager.class);
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
        Context app = RuntimeEnvironment.getApplication();
        // The display metrics and configuration are copied from the application, so only the
        // assets differ from a normal activity.
        Resources res = new Resources(assets, app.getResources().getDisplayMetrics(), app.getResources().getConfiguration());
        return new Activity() {
            @Override
            public Resources getResources() {
                return res;
            }

            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return app.getSharedPreferences(name, mode);
            }
        };
    }

    @Test
    public void configXmlKeepsTheTextOfNamedStrings() throws Exception {
        // The asset holds a padded value, a string with no name, the key k given twice, and a
        // string wrapping a child element; broken.xml closes with the wrong tag.
        Activity a = withAssets("ralnevan_config.xml", "<resources>\n  <string name=\"fcm_sender_id\"> 42 </string>\n"
                + "  <string>unnamed</string>\n  <string name=\"k\">1</string><string name=\"k\">2</string>\n"
                + "  <string name=\"nested\"><b>bold</b></string>\n</resources>", "broken.xml", "<resources><string name=\"a\">1</string></config>");
        Map<String, String> config = RalnevanPlatform.parseConfigXml(a, "ralnevan_config.xml");
        // Padding is kept, the unnamed string is dropped, the later k (2) wins, and the string
        // with a child element yields no entry.
        assertEquals(Map.of("fcm_sender_id", " 42 ", "k", "2"), config);
        assertEquals(" 42 ", RalnevanPlatform.getFcmSenderId(a));
        // A missing asset and an XML parse error both give null rather than a partial map.
        assertNull(RalnevanPlatform.parseConfigXml(a, "missing.xml"));
        assertNull(RalnevanPlatform.parseConfigXml(a, "broken.xml"));
        assertEquals("YOUR_PRODUCTION_FCM_SENDER_ID", RalnevanPlatform.getFcmSenderId(withAssets())); // nothing saved yet
    }

    @Test
    public void marketCodeComesFromBillingConfig() throws Exception {
        // One instance is reused, so each detectMarketCode call has to replace the previous
        // result; the final null case would catch a leftover GOOGLE value.
        RalnevanPlatform p = RalnevanPlatform.createInstance();
        // Surrounding whitespace is trimmed, "google" and the enum name itself map to
        // GOOGLE_ANDROID_MARKET, unknown text and other elements fall back or are ignored, and
        // with two marketCode elements the last one counts.
        String[][] cases = {
            {"<config><marketCode>\n google \n</marketCode></config>", "GOOGLE_ANDROID_MARKET"},
            {"<config><marketCode>amazon</marketCode></config>", "RALNEVAN"},
            {"<config><marketCode>GOOGLE_ANDROID_MARKET</marketCode><store>ralnevan</store></config>", "GOOGLE_ANDROID_MARKET"},
            {"<config><marketCode>google</marketCode><marketCode>ralnevan</marketCode></config>", "RALNEVAN"},
            {"<config><marketCode>google</marketCode></resources>", "RALNEVAN"}, // a parse error drops what was read
            {null, "RALNEVAN"}, // no billing_config.xml
        };
        for (String[] c : cases) {
            p.detectMarketCode(c[0] == null ? withAssets() : withAssets("billing_config.xml", c[0]), Ralnevan.Region.JP);
            // The XML is the assertion message, so a failing case names its input ("null" for no
            // file).
            assertEquals(c[0], c[1], p.getMarketCode().name());
        }
    }

    @Test
    public void listenersAreKeptPerActivity() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Activity b = Robolectric.buildActivity(Activity.class).setup().get();
        // Initializing with a is what makes a the current activity, as the check at 482 expects.
        Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "key", "secret", "1", a, false);
        RalnevanPlatform platform = RalnevanPlatform.getInstance();
        Set<String> heard = new HashSet<>();
        Ralnevan.PlatformListener la = listener("a", heard), lb = listener("b", heard);
        Ralnevan.addPlatformListener(a, la);
        // la is registered twice on purpose; its listener throws on a second splash, so the
        // platform has to keep only one copy.
        Ralnevan.addPlatformListener(a, la);
        Ralnevan.addPlatformListener(b, lb);
        try {
            Ralnevan.addPlatformListener(a, null);
            fail("a null listener is refused");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(Set.of(la), platform.getListenerSnapshot()); // a is the current activity
        // onStart(b) makes b current, and onStop(b) then leaves no activity current.
        Ralnevan.onStart(b);
        assertEquals(Set.of(lb), platform.getListenerSnapshot());
        Ralnevan.onStop(b);
        assertTrue(platform.getListenerSnapshot().isEmpty()); // nothing is current
        // The splash goes to the listeners of every activity, current or not, and each one hears
        // it once.
        platform.notifySplashComplete();
        assertEquals(Set.of("a", "b"), heard); // every activity's listeners
        // onDestroy(a) drops a's listeners for good, so resuming a later finds none, while b keeps
        // its own.
        Ralnevan.onDestroy(a);
        Ralnevan.onResume(a);
        assertTrue(platform.getListenerSnapshot().isEmpty());
        Ralnevan.onResume(b);
        assertFalse(platform.getListenerSnapshot().isEmpty());
    }

    /**
     * Only onSplashComplete does anything: it adds the name to the shared set and throws if that
     * name was already there.
     */
    private static Ralnevan.PlatformListener listener(String name, Set<String> splashes) {
        return new Ralnevan.PlatformListener() {
            @Override
            public void onLoginCancel() {
            }

            @Override
            public void onLoginComplete(String userId) {
            }

            @Override
            public void onLoginError(Error error) {
            }

            @Override
            public void onLoginRequired() {
            }

            @Override
            public void onSplashComplete() {
                if (!splashes.add(name)) {
                    throw new AssertionError(name + " twice");
                }
            }
        };
    }
}
