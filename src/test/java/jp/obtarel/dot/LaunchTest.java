/*
 * Drives the app under Robolectric through a scripted launch. The first permission request is
 * denied, which must show a "Permissions needed" dialog and keep the start page from loading. The
 * settings link, then a restart and resume, lead to a "Permissions" dialog. Granting then loads
 * the start page and leaves a splash and a game view controller in place.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Permissions (denied, then granted on the next start), splash, boot, game view, start page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest {

    @Test
    public void deniedThenGrantedBootsAndLoadsTheStartPage() throws Exception {
        GameHost host = new GameHost().start();
        try {
            String out = host.play("deny");
            assertTrue(out, out.contains("dialog: \"Permissions needed\""));
            assertFalse(out, out.contains("webview: http://localhost:18080/start"));
            out = host.play("click Open Settings", "stop", "restart", "resume");
            assertTrue(out, out.contains("android.settings.APPLICATION_DETAILS_SETTINGS"));
            assertTrue(out, out.contains("dialog: \"Permissions\""));

            out = host.play("grant", "wait 500");
            assertTrue(out, out.contains("webview: http://localhost:18080/start"));
            assertNotNull(host.dot().gameSplash);
            assertNotNull(host.dot().getGameViewController());
        } finally {
            // Closing in finally releases the host even when an assertion above fails.
            host.close();
        }
    }
}
