/*
 * Exercises Cocos2dxMusic against Robolectric's ShadowMediaPlayer, recording every MediaPlayer it
 * creates and reading each one's shadow state. Every track reports a 5000 ms duration with no
 * preparation delay, and the main looper is advanced by hand, so asserts see exactly the players
 * made and started after each call. The tests cover the one-shot intro list, looping between two
 * loop points with alternating players, pause and resume keeping the position, and a page-side
 * pause that the app's resume does not undo. Loop-point passes are awaited in real time rather
 * than by idling.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Cocos2dxMusic: the intro list, loop-point passes, pause and resume (by the app and by the page). */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dxMusicTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Synchronized in case players are created off the test thread; indices follow creation order.
     */
    private final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
    private Cocos2dxMusic music;
    private String intro, main, other;

    @Before
    public void setUp() throws Exception {
        // MediaInfo(5000, 0): every source is 5000 ms long and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        intro = track("intro.ogg");
        main = track("main.ogg");
        other = track("other.ogg");
        music = new Cocos2dxMusic(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theIntroListIsUsedOnceAndALoopingCallDropsIt() {
        music.addPlayMusiclist(intro);
        music.playBackgroundMusic(main, false, false);
        idle(0);
        // With an intro queued one call builds two players: index 0 plays the intro once, index 1
        // holds the main track, already looping and not yet started.
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, state(0)); // the intro plays first
        assertFalse(players.get(0).isLooping());
        assertFalse(players.get(1).isPlaying());
        assertTrue(players.get(1).isLooping());

        music.playBackgroundMusic(main, false, false);
        idle(0);
        // Repeating the call ends the intro player and makes a third, non-looping one, so the
        // intro list was used only once.
        assertEquals(ShadowMediaPlayer.State.END, state(0));
        assertEquals(3, players.size());
        assertFalse(players.get(2).isLooping());

        music.addPlayMusiclist(intro);
        music.playBackgroundMusic(main, true, false);
        music.playBackgroundMusic(main, false, false);
        idle(0);
        // Queuing the intro and then calling with looping true drops it: the two calls add only
        // two players, five in all, and the newest plays.
        assertEquals(5, players.size());
        assertTrue(players.get(4).isPlaying());
    }

    @Test
    public void loopPointPassesAlternateAndPauseResumeKeepsThePosition() throws Exception {
        // Loop points are in seconds: a pass runs to 1.1 s and later passes restart at 0.1 s,
        // which reads as position 100 ms.
        music.playIntroLoopMusic(main, 0.1f, 1.1f);
        idle(0);
        MediaPlayer first = players.get(0), second = players.get(1);
        assertTrue(first.isPlaying());
        assertFalse(first.isLooping());
        // The second player is prepared but idle, ready to take over at the loop end.
        assertEquals(ShadowMediaPlayer.State.PREPARED, state(1));

        await(second::isPlaying); // the pass ends at 1.1 s: the second player takes it from the loop start
        idle(0);
        assertEquals(100, second.getCurrentPosition());
        // The outgoing player is expected to drop to volume 0.1 before it reaches END.
        await(() -> shadowOf(first).getLeftVolume() == 0.1f);
        await(() -> {
            idle(0);
            return players.size() == 3 && state(2) == ShadowMediaPlayer.State.PREPARED;
        });
        assertEquals(ShadowMediaPlayer.State.END, state(0));

        // 250 ms into the pass that began at 100 ms, so the position is now 350 ms.
        idle(250);
        music.pauseBackgroundMusic();
        // Pausing ends both live players instead of pausing them, and the one-second sleep shows
        // no new player appears while paused.
        assertEquals(ShadowMediaPlayer.State.END, state(1));
        assertEquals(ShadowMediaPlayer.State.END, state(2));
        Thread.sleep(1000);
        assertEquals(3, players.size());

        music.resumeBackgroundMusic();
        idle(0);
        // Resume builds two fresh players: index 4 continues at the saved 350 ms and index 3 waits
        // for the next loop start.
        assertEquals(5, players.size());
        assertEquals(ShadowMediaPlayer.State.PREPARED, state(3));
        assertTrue(players.get(4).isPlaying());
        assertEquals(350, players.get(4).getCurrentPosition());
        await(players.get(3)::isPlaying); // 750 ms were left of the pass
        idle(0);
        assertEquals(100, players.get(3).getCurrentPosition());
    }

    @Test
    public void pauseHoldsTheTrackAndThePageKeepsItsOwnPause() {
        music.playBackgroundMusic(main, true, false);
        idle(0);
        MediaPlayer track = players.get(0);
        music.pauseBackgroundMusic();
        assertFalse(track.isPlaying());
        music.playBackgroundMusic(other, true, false);
        // While paused, asking for another track creates no player, so resume brings back the held
        // track.
        assertEquals(1, players.size());
        music.resumeBackgroundMusic();
        assertTrue(track.isPlaying());

        // A WebView pause is kept apart from the app's: resumeBackgroundMusic leaves the track
        // stopped and only resumeBackgroundMusicFromWebView restarts it.
        music.pauseBackgroundMusicFromWebView();
        music.resumeBackgroundMusic();
        assertFalse(track.isPlaying());
        music.resumeBackgroundMusicFromWebView();
        assertTrue(track.isPlaying());
        music.end();
        assertEquals(ShadowMediaPlayer.State.END, state(0));
    }

    /**
     * The file holds just its name so the path exists; its media info comes from the provider set
     * in setUp, not from the bytes.
     */
    private String track(String name) throws Exception {
        File f = folder.newFile(name);
        Files.write(f.toPath(), name.getBytes());
        return f.getPath();
    }

    /**
     * At most 300 polls 10 ms apart, about three seconds, then one last check so a timeout fails
     * the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private ShadowMediaPlayer.State state(int player) {
        return shadowOf(players.get(player)).getState();
    }

    /**
     * Advances the main looper's clock by ms and runs what falls due; idle(0) runs only what is
     * due now.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
