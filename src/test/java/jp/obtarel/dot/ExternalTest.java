/*
 * Checks the app's calls that leave the app, all sent as nativefn lines to a running GameHost.
 * canOpenExternalURL and checkInstalled answer through one JavaScript callCallback batch.
 * openExternalURL and intentShare appear as printed activity intents, and setPasteboard is read
 * back from the system clipboard. The internal browser runs as the app's own WebBrowser activity,
 * through a page load, a disabled Back, a Reload, a failed load and its dialog, and Close, after
 * which Dot is shown again.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** canOpenExternalURL, checkInstalled, openExternalURL, intentShare, setPasteboard, the internal WebBrowser. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExternalTest {

    @Test
    public void externalAppsAndInternalBrowser() throws Exception {
        GameHost host = new GameHost().start();
        try {
            // The permission is granted and the start page is loaded first, so the game WebView
            // exists to receive the nativefn console messages.
            host.play("grant", "wait 500", "page");
            // Callback ids 1 to 4 tie each answer to its question. An empty package name is
            // answered false.
            String out = host.play("nativefn canOpenExternalURL{\"url\":\"dotapp://open?x=1\",\"callback\":1}",
                    "nativefn canOpenExternalURL{\"url\":\"nosuchapp://x\",\"callback\":2}",
                    "nativefn checkInstalled{\"packageName1\":\"jp.obdelor.a12016004\",\"packageName2\":\"com.example.none\",\"callback\":3}",
                    "nativefn checkInstalled{\"packageName1\":\"\",\"packageName2\":\"com.example.none\",\"callback\":4}", "wait 100");
            // All four answers must arrive in one script block, in the order asked.
            assertTrue(out, out.contains("{callCallback(1, {canOpen:true});callCallback(2, {canOpen:false});"
                    + "callCallback(3, {\"jp.obdelor.a12016004\":true, \"com.example.none\":false});"
                    + "callCallback(4, {\"\":false, \"com.example.none\":false});}"));

            // These intents are for other apps, so GameHost only prints them as "activity:" lines
            // and does not run them.
            out = host.play("nativefn openExternalURL{\"url\":\"http://localhost:18080/start?from=game\"}",
                    "nativefn intentShare{\"text\":\"I scored 100!\",\"packageName\":\"com.twitter.android\"}",
                    "nativefn setPasteboard{\"text\":\"invite-code-42\"}");
            assertTrue(out, out.contains("activity: android.intent.action.VIEW http://localhost:18080/start?from=game"));
            assertTrue(out, out.contains("activity: android.intent.action.CHOOSER {android.intent.extra.INTENT=(android.intent.action.SEND text/plain {android.intent.extra.TEXT=I scored 100!})"));
            // The text is read from the application's ClipboardManager.
            ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("invite-code-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            // WebBrowser is the app's own activity, so GameHost launches it. "page" then loads its
            // URL from the game server. Back is disabled with only one page in the history, and
            // Reload shows up as a reload line.
            out = host.play("nativefn openInternalWebBrowser{\"url\":\"http://localhost:18080/start\"}", "page", "click Back", "click Reload");
            assertTrue(out, out.contains("activity: jp.obtarel.dot.WebBrowser {requiredURL=http://localhost:18080/start}"));
            assertTrue(out, out.contains("page: 200 Dot - guest http://localhost:18080/start"));
            assertTrue(out, out.contains("\"Back\" is disabled"));
            assertTrue(out, out.contains("WebBrowser webview: reload http://localhost:18080/start"));
            // "page error" fails the load with net::ERR_FAILED. "back" goes to the shown dialog
            // before the activity, and Close finishes WebBrowser.
            out = host.play("page error", "back", "click Close");
            assertTrue(out, out.contains("dialog: \"Network error\" \"Could not connect. Check the network connection and try again.\""));
            assertTrue(out, out.contains("finished: WebBrowser"));
            // Once WebBrowser has finished, Dot resumes and loads this foreground call into its
            // WebView.
            assertTrue(out, out.contains("$.nativefn.onApplicationForeground(); }")); // Dot is back on top
        } finally {
            host.close();
        }
    }
}
