/*
 * Drives a started GameHost through script lines and checks two outputs: the calls gathered in the
 * shared ShadowLibgame.ENGINE list, and the media lines the host prints. engine() waits for calls,
 * takes them and clears the list, so each check sees only the calls made since the previous one,
 * and each call must come from a thread whose name starts with "GLThread ". Touches go to the
 * TranslucentGLSurfaceView found in Dot's decor view. The background-music part reads the
 * transcript returned by play and checks player states, positions, volumes and looping as GameHost
 * formats them.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Touch switch, commands and animation reset passed to the engine on the GL thread, background music. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowLibgame.class)
public class EngineLayerTest {
    /**
     * Prefix of the line GameHost prints for the first player created ("media #" + n + ": " +
     * source). The player's state, position, volume and looping follow it.
     */
    private static final String TITLE = "media #1: /tmp/jp.obdelor.a12016004/content/bgm/title.ogg ";
    private static final String BGM = "/tmp/jp.obdelor.a12016004/content/bgm/";
    /**
     * The single engine call expected after each page load in this test.
     */
    private static final String DESTROY = "processAnimation{\"stream\":[{\"exec\":\"destroyLayer\",\"layer\":\"*\"}]}";

    @Test
    public void touchesCommandsAnimationsAndMusicReachTheEngine() throws Exception {
        GameHost host = new GameHost().start();
        try {
            host.play("grant", "wait 500");
            // engine(1) waits for at least one call, but the assertion needs exactly this one, so
            // any extra call fails here.
            assertEquals(List.of(DESTROY), engine(1)); // the start page is loaded
            host.play("page", "wait 100");
            assertEquals(List.of(DESTROY), engine(1));
            TranslucentGLSurfaceView gl = find(host.dot().getWindow().getDecorView());
            // While touch is disabled the GL view does not consume the touch, so
            // dispatchTouchEvent returns false.
            assertFalse(gl.dispatchTouchEvent(touch()));

            host.play("nativefn setIsEnableTouchEvent{\"isEnable\":true}", "wait 100");
            assertTrue(gl.dispatchTouchEvent(touch()));
            // Disabling touch and playing an animation happen in one play() call. The three engine
            // calls are checked in the order they were sent.
            host.play("nativefn setIsEnableTouchEvent{\"isEnable\":false}",
                    "nativefn processAnimation{\"stream\":[{\"exec\":\"play\",\"layer\":\"title\"}]}", "wait 100");
            assertFalse(gl.dispatchTouchEvent(touch()));
            assertEquals(List.of("setIsEnableTouchEvent{\"isEnable\":true}", "setIsEnableTouchEvent{\"isEnable\":false}",
                    "processAnimation{\"stream\":[{\"exec\":\"play\",\"layer\":\"title\"}]}"), engine(3));

            // Writes a title file into the content directory, then plays it looping. The second
            // call changes the volume to 0.3 at 300 ms of the host's clock.
            String out = host.play("file bgm/title.ogg title",
                    "call Cocos2dxHelper.playBackgroundMusic /tmp/jp.obdelor.a12016004/content/bgm/title.ogg true false",
                    "wait 300", "call Cocos2dxHelper.setBackgroundMusicVolume 0.3", "pause", "resume");
            // The first line shows volume 0.50, before any call set a volume.
            assertTrue(out, out.contains(TITLE + "STARTED at 0 ms, volume 0.50, looping"));
            // GameHost compares volumes only at the end of a step, so the 0.30 line is the last
            // output of the volume step, just before "> pause".
            assertTrue(out, out.contains(TITLE + "STARTED at 300 ms, volume 0.30, looping\n> pause"));
            assertTrue(out, out.contains(TITLE + "PAUSED at 300 ms, volume 0.30, looping\n> resume"));
            // The search starts after "> resume" so it cannot match the identical STARTED line
            // printed before the pause.
            assertTrue(out, out.substring(out.indexOf("> resume")).contains(TITLE + "STARTED at 300 ms, volume 0.30, looping"));
            // The fade lasts 300 ms and the wait is 1000 ms, so the player has paused at volume
            // 0.00 before the query runs.
            out = host.play("call Cocos2dxHelper.fadeOutPauseBackgroundMusic 300", "wait 1000",
                    "call Cocos2dxHelper.isBackgroundMusicPlaying");
            assertTrue(out, out.contains(TITLE + "PAUSED at"));
            assertTrue(out, out.contains("volume 0.00, looping\n> call Cocos2dxHelper.isBackgroundMusicPlaying\n  result: false"));
            // Preloading an asset that does not exist makes the title player reach END.
            out = host.play("call Cocos2dxHelper.preloadBackgroundMusic bgm/missing.ogg"); // an asset that isn't there
            assertTrue(out, out.contains(TITLE + "END"));

            host.play("file bgm/intro.ogg intro", "file bgm/battle.ogg battle");
            // Queued intro plays first while title is only prepared. The 2500 ms wait is longer
            // than GameHost.MEDIA_MS (2000 ms), so intro has finished and title starts.
            out = host.play("call Cocos2dxHelper.addPlayMusiclist " + BGM + "intro.ogg",
                    "call Cocos2dxHelper.playBackgroundMusic " + BGM + "title.ogg false false");
            assertTrue(out, out.contains(BGM + "intro.ogg STARTED at 0 ms"));
            assertTrue(out, out.contains(BGM + "title.ogg PREPARED at 0 ms"));
            assertTrue(out, host.play("wait 2500").contains(BGM + "title.ogg STARTED"));
            // stop[0] stops without fade (argument false) and stop[1] asks whether music is
            // playing. Each scenario below ends with that query.
            String[] stop = {"call Cocos2dxHelper.stopBackgroundMusic false", "call Cocos2dxHelper.isBackgroundMusicPlaying"};
            // a new track right after a stop, without and with fade; a faded track a while after a stop
            out = host.play(stop[0], "call Cocos2dxHelper.playBackgroundMusic " + BGM + "battle.ogg true false", "wait 1000", stop[1]);
            // endsWith works because the call's result line is the last thing the step prints.
            assertTrue(out, out.endsWith("result: true\n"));
            out = host.play(stop[0], "wait 1000", "call Cocos2dxHelper.playBackgroundMusic " + BGM + "title.ogg true true", "wait 2000", stop[1]);
            assertTrue(out, out.endsWith("result: true\n"));
            out = host.play(stop[0], "call Cocos2dxHelper.playBackgroundMusic " + BGM + "battle.ogg true true", "wait 2000", stop[1]);
            assertTrue(out, out.contains(BGM + "battle.ogg STARTED") && out.endsWith("result: true\n"));
            // destroy finishes the top activity (Dot), and the battle player reaches END.
            out = host.play("destroy");
            assertTrue(out, out.contains(BGM + "battle.ogg END"));
        } finally {
            // Stops the servers even when an assertion failed, so the ports are free for the next
            // test.
            host.close();
        }
    }

    /** What reached the engine since the last look (waiting for that many); each on a GL thread. */
    private static List<String> engine(int count) throws InterruptedException {
        // Polls every 10 ms, at most 300 times (about 3 s), then reads whatever has arrived even
        // if it is fewer than count.
        for (int i = 0; i < 300 && ShadowLibgame.ENGINE.size() < count; i++) {
            Thread.sleep(10);
        }
        List<String> got = new ArrayList<>();
        // Reading and clearing happen under one lock on the list, so a call added from the GL
        // thread between the two cannot be lost.
        synchronized (ShadowLibgame.ENGINE) {
            for (String call : ShadowLibgame.ENGINE) {
                assertTrue(call, call.startsWith("GLThread "));
                // Keeps only the text after the first ": ", dropping the thread prefix checked on
                // the line before.
                got.add(call.substring(call.indexOf(": ") + 2));
            }
            ShadowLibgame.ENGINE.clear();
        }
        return got;
    }

    private static MotionEvent touch() {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. The touch is an ACTION_DOWN at (100, 100) with no
        // meta state.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0);
    }

    /**
     * Depth-first search that returns the first match in child order, or null when no view in the
     * tree is one.
     */
    private static TranslucentGLSurfaceView find(View v) {
        if (v instanceof TranslucentGLSurfaceView) {
            return (TranslucentGLSurfaceView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TranslucentGLSurfaceView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
