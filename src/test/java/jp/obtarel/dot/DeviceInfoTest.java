/*
 * Starts the game host and asks the native bridge for client, WebView and network information,
 * matching the exact callback text. Switching the network off flips isConnected.
 * setHardwareAccelerationSetting writes currentHardwarePrefKey to the boot preferences, where it
 * is read back. The ci_* cookies and the WebView user agent must carry the system name, app name,
 * SDK level, the OpenUDID and an _android JSON suffix.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** clientInfo, webViewInfo, isNetworkEnable, hardware acceleration setting, ci_* cookies, user agent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceInfoTest {

    @Test
    public void clientAndDeviceInfo() throws Exception {
        GameHost host = new GameHost().start();
        try {
            host.play("grant", "wait 500", "page");
            String out = host.play("nativefn clientInfo{\"callback\":1}", "wait 100", "nativefn webViewInfo{\"callback\":2}",
                    "nativefn isNetworkEnable{\"callback\":3}", "network off", "nativefn isNetworkEnable{\"callback\":4}", "wait 100");
            assertTrue(out, out.contains("callCallback(1, { \"marketCode\":\"RALNEVAN\",\"login\":false, \"isUse16_9\":false, \"sdkVer\":\"1.0.0\", \"verCode\":\"1\", \"verName\":\"1.0\"});}"));
            assertTrue(out, out.contains("{callCallback(2, { \"progress\":\""));
            // Callbacks 3 and 4 answer on either side of network off, so the switch takes effect
            // before the next call.
            assertTrue(out, out.contains("\"callState\":false});callCallback(3, { \"isConnected\":true});callCallback(4, { \"isConnected\":false});"));

            out = host.play("network on", "nativefn getHardwareAccelerationSetting{\"callback\":5}",
                    "nativefn setHardwareAccelerationSetting{\"isEnabled\":false}", "nativefn getHardwareAccelerationSetting{\"callback\":6}", "wait 100");
            assertTrue(out, out.contains("callCallback(5, { \"isEnabled\":true});callCallback(6, { \"isEnabled\":false});"));
            Dot dot = host.dot();
            // The default of true means this passes only if false was actually stored.
            assertFalse(dot.getSharedPreferences("boot", Context.MODE_PRIVATE).getBoolean("currentHardwarePrefKey", true));

            assertEquals("Android", PersistentCookie.getValueInOurDomain("ci_systemname"));
            assertEquals("Dot", PersistentCookie.getValueInOurDomain("ci_appname"));
            assertEquals(String.valueOf(Build.VERSION.SDK_INT), PersistentCookie.getValueInOurDomain("ci_systemversion"));
            String udid = PersistentCookie.getValueInOurDomain("ci_udid");
            // The udid must be 40 lowercase hex characters and equal what OpenUDID2 returns for
            // this activity.
            assertTrue(udid, udid.matches("[0-9a-f]{40}"));
            assertEquals(udid, OpenUDID2.getOpenUDID(dot));

            String ua = dot.getGameViewController().getWebView().getSettings().getUserAgentString();
            // The user agent must end with a space and an _android= object holding the SDK level,
            // a decimal scale and a boolean cproxy.
            assertTrue(ua, ua.matches(".+ _android=\\{\"version\":" + Build.VERSION.SDK_INT + ",\"scale\":[0-9.]+,\"cproxy\":(true|false)\\}"));
        } finally {
            host.close();
        }
    }
}
