/*
 * Boots the game host in its default production_dot_aws mode, then gives Dot an activity result
 * whose bootMode index is 2. Dot must answer by showing the Boot Mode dialog again, and clicking
 * sandbox_dot_local there must switch AppConfig's mode and load that mode's start page.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.android.sphybrid.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An index outside bootModes reopens the selector; the mode chosen there boots. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BootModeSelectorTest {

    @Test
    public void outOfRangeReopensTheSelectorWhoseChoiceBoots() throws Exception {
        GameHost host = new GameHost().start();
        try {
            host.play("grant", "wait 500");
            assertEquals("production_dot_aws", AppConfig.getBootMode());

            // The result is handed straight to the running Dot instance, with bootMode as an int
            // extra.
            host.dot().onActivityResult(8007, Activity.RESULT_OK, new Intent().putExtra("bootMode", 2));
            String out = host.play("wait 100");
            assertTrue(out, out.contains("dialog: \"Boot Mode\""));

            out = host.play("click sandbox_dot_local", "wait 500");
            assertEquals("sandbox_dot_local", AppConfig.getBootMode());
            assertTrue(out, out.contains("webview: http://localhost:18080/start"));
        } finally {
            host.close();
        }
    }
}
