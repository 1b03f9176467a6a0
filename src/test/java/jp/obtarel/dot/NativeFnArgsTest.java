package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** How dispatchNativeFunctions splits a nativefn message and reads its arguments. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NativeFnArgsTest {

    @Test
    public void messagesAndArguments() throws Exception {
        GameHost host = new GameHost().start();
        try {
            host.play("grant", "wait 500", "page");
            // one command a line, in order; a number may come as a JSON number or a string
            String out = host.play("nativefn isNetworkEnable{\"callback\":\"12\"}\nisNetworkEnable{\"callback\":13}", "wait 100");
            assertTrue(out, out.contains("{callCallback(12, { \"isConnected\":true});callCallback(13, { \"isConnected\":true});}"));

            // the name ends at the first '{'; any value is read as its text
            assertEquals("{a}", paste(host, "setPasteboard{\"text\":\"{a}\"}"));
            assertEquals("oops", paste(host, "setPasteboard{text:oops}")); // the JSON reader is lenient
            assertNull(paste(host, "setPasteboard{\"text\":")); // broken JSON: no arguments, no crash
        } finally {
            host.close();
        }
    }

    private static String paste(GameHost host, String message) throws Exception {
        host.play("nativefn " + message);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
        return text == null ? null : text.toString();
    }
}
