/*
 * Drives VideoViewController directly on a plain activity with Robolectric's ShadowMediaPlayer,
 * checking the controller's states against the player's. Each play or replay creates a new
 * MediaPlayer, recorded in creation order, and playback starts only once the controller's
 * SurfaceView reports a surface. Time moves by idling the main looper, whose clock also advances
 * the shadow players. Completion answers are collected so the tests can check that each fires at
 * most once, and never after stop or a newer play.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** VideoViewController's states: request, prepare, pauses and replays, stop, completion, failed setup. */
@RunWith(RobolectricTestRunner.class)
public class VideoViewControllerTest {
    private static final String ASSET = "Content/lang/video/intro.m4v";
    /**
     * Each MediaPlayer the controller creates, in order, so index n is the n-th player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Labels added by completion callbacks.
     */
    private final List<String> answers = new ArrayList<>();
    private FrameLayout parent;
    private VideoViewController video;

    @Before
    public void setUp() {
        // Every source is 2000 ms long and prepares with no delay, so one idle completes
        // preparation.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        activity.setContentView(parent);
        // The controller adds its SurfaceView as the parent's first child, which holder reads.
        video = new VideoViewController(activity, parent, new ViewGroup.LayoutParams(320, 180), null);
    }

    @Test
    public void playsOnlyWithASurfaceAndPausesReplayFromTheSavedPosition() throws Exception {
        // Starts at 300 ms; without a surface, the request waits and the player stays IDLE.
        video.play(ASSET, false, 300, () -> answers.add("done"));
        assertEquals(VideoViewController.State.REQUESTED, video.getVideoState());
        assertEquals(ShadowMediaPlayer.State.IDLE, state(0));
        surface();
        assertEquals(VideoViewController.State.PREPARING, video.getVideoState());
        idle(0);
        assertEquals(VideoViewController.State.STARTED, video.getVideoState());
        assertEquals(300, players.get(0).getCurrentPosition());

        // Losing the surface makes replay wait in PAUSED until a surface returns.
        video.surfaceDestroyed(holder());
        video.replay();
        assertEquals(VideoViewController.State.PAUSED, video.getVideoState());
        surface();
        assertEquals(ShadowMediaPlayer.State.STARTED, state(0));

        // 200 ms more from 300 puts the player at 500, which pause keeps and the next player
        // resumes from.
        idle(200);
        video.pauseFromWebview();
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(0));
        // pause, unlike pauseFromWebview, ends the player and removes the view, leaving STOPPED.
        video.pause();
        assertEquals(VideoViewController.State.STOPPED, video.getVideoState());
        assertEquals(ShadowMediaPlayer.State.END, state(0));
        assertEquals(0, parent.getChildCount());
        video.replayFromWebview();
        surface();
        idle(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, state(1));
        assertEquals(500, players.get(1).getCurrentPosition());

        // The replay after a pause is not immediate: only two players exist until real time passes
        // and the looper runs.
        video.pause();
        video.replay();
        assertEquals(2, players.size());
        Thread.sleep(800);
        idle(0);
        surface();
        idle(0);
        assertEquals(VideoViewController.State.STARTED, video.getVideoState());
        assertEquals(500, players.get(2).getCurrentPosition());
        // Pauses and replays never count as completion.
        assertEquals(List.of(), answers);

        video.pause();
        video.replay();
        video.stop(); // within the 600 ms: the replay is dropped
        Thread.sleep(800);
        idle(0);
        assertEquals(VideoViewController.State.STOPPED, video.getVideoState());
        // stop dropped the pending replay, so no fourth player appears.
        assertEquals(3, players.size());
    }

    @Test
    public void completionAnswersOnceAndStopOrANewPlayDropsTheAnswer() {
        video.setVolume(0.8f);
        video.play(ASSET, false, 0, () -> answers.add("first"));
        // The second play replaces the first before a surface exists, so only the second's answer
        // can come; the volume set earlier applies to its player.
        video.play(ASSET, false, 0, () -> answers.add("second"));
        surface();
        idle(0);
        assertEquals(0.8f, shadowOf(players.get(1)).getLeftVolume(), 0f);
        // After the 2000 ms duration the video completes: STOPPED, the player released, and one
        // answer.
        idle(2000);
        assertEquals(VideoViewController.State.STOPPED, video.getVideoState());
        assertEquals(ShadowMediaPlayer.State.END, state(1));
        assertEquals(List.of("second"), answers);

        video.play(ASSET, false, 0, () -> answers.add("stopped"));
        surface();
        idle(500);
        // Stopping before completion drops the answer and still releases the player.
        video.stop();
        idle(2000);
        assertEquals(ShadowMediaPlayer.State.END, state(2));
        assertEquals(List.of("second"), answers);
    }

    @Test
    public void aVideoThatCannotBeOpenedCountsAsCompleted() {
        video.play("Content/lang/video/missing.m4v", false, 0, () -> answers.add("done"));
        // ASSERT makes any call that is invalid in the player's current state fail the test, as
        // stopping an IDLE player would.
        shadowOf(players.get(0)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // as a device: no stop in IDLE
        surface();
        idle(0);
        // The failed setup ends like a completion: STOPPED, the view removed, and the answer given
        // once.
        assertEquals(VideoViewController.State.STOPPED, video.getVideoState());
        assertEquals(0, parent.getChildCount());
        assertEquals(List.of("done"), answers);
    }

    private ShadowMediaPlayer.State state(int player) {
        return shadowOf(players.get(player)).getState();
    }

    private SurfaceHolder holder() {
        return ((SurfaceView) parent.getChildAt(0)).getHolder();
    }

    private void surface() {
        video.surfaceCreated(holder());
    }

    /**
     * Advances the main looper clock by ms and runs the tasks that come due; 0 runs only those due
     * now.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
