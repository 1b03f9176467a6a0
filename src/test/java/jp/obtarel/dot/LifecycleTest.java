/*
 * Runs one scripted session through back-key handling, background and foreground hooks, nativefn
 * commands, the lock-screen receiver and both exit paths. It checks the text each play call
 * returns and the Dot state afterwards. The steps depend on their order: a page is loaded first,
 * and the finish step comes last because it clears the static game view controller.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ralnevan.android.sphybrid.utils.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Back key, pause/resume hooks, nativefn lifecycle calls, lock screen, exit and finish. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LifecycleTest {

    @Test
    public void backPauseResumeLockExitFinish() throws Exception {
        GameHost host = new GameHost().start();
        try {
            host.play("grant", "wait 500", "page");
            // On the start page the back key becomes a JavaScript call to the page's onBackKey
            // hook.
            String out = host.play("back");
            assertTrue(out, out.contains("webview: javascript:if ($ && $.nativefn && $.nativefn.onBackKey) { $.nativefn.onBackKey(); }"));
            // Once the help page is open, back returns to the start page and does not call
            // onBackKey.
            out = host.play("sphybrid http://localhost:18081/help", "page", "back");
            assertTrue(out, out.contains("webview: back to http://localhost:18080/start"));
            assertFalse(out, out.contains("onBackKey"));

            out = host.play("pause", "resume");
            assertTrue(out, out.contains("kickmotor.nativefn.androidApplicationBackground();"));
            assertTrue(out, out.contains("else $.nativefn.onApplicationForeground(); }"));

            Dot dot = host.dot();
            assertTrue(dot.rootView.indexOfChild(dot.gameSplash.getView()) >= 0);
            host.play("nativefn showGameView{}", "nativefn clearMemoryCache{}");
            assertTrue(dot.rootView.indexOfChild(dot.gameSplash.getView()) < 0);
            assertTrue(shadowOf(dot.getGameViewController().getWebView()).wasClearCacheCalled());
            out = host.play("nativefn forceLoadPath{\"path\":\"news/1\"}", "nativefn redrawWebView{}");
            assertTrue(out, out.contains("webview: http://localhost:18080/news/1"));
            assertFalse(Log.isShowDebugLog());
            host.play("nativefn setRemoteDebugLog{}");
            assertTrue(Log.isShowDebugLog());

            // Pausing and resuming while locked must leave exactly one UnLockReceiver registered,
            // and unlocking removes it.
            host.play("lock", "pause", "resume");
            assertTrue(unlockReceivers() == 1);
            host.play("unlock");
            assertTrue(unlockReceivers() == 0);

            out = host.play("nativefn exitApplication{\"doConfirm\":false}");
            assertTrue(out, out.contains("task moved to back"));
            // After a relaunch, the confirming exit shows a Yes/No dialog, and answering No must
            // neither finish nor move the task to back.
            out = host.play("launch", "nativefn exitApplication{\"doConfirm\":true}", "click No");
            assertTrue(out, out.contains("dialog: \"Dot\" \"Quit the game?\" [Yes] [No]"));
            assertFalse(out, out.contains("finished") || out.contains("moved to back"));
            // A doConfirm given as the string "true" still asks first. Answering Yes finishes the
            // activity and clears the static controller.
            out = host.play("nativefn finishApplication{\"doConfirm\":\"true\"}", "click Yes");
            assertTrue(out, out.contains("finished: Dot"));
            assertNull(Dot.gameViewController);
        } finally {
            host.close();
        }
    }

    /**
     * Matches receivers by the simple class name UnLockReceiver, so a second registration would
     * count as 2.
     */
    private static long unlockReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .map(wrapper -> wrapper.broadcastReceiver).filter(r -> r.getClass().getSimpleName().equals("UnLockReceiver")).count();
    }
}
