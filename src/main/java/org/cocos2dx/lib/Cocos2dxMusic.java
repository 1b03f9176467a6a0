/*
 * Plays background music through Android MediaPlayer, keeping one background player and a second
 * intro player. The intro player serves either as a one-shot intro before a looping track or as
 * the other half of a two-player loop between two points. playBackgroundMusic routes a request to
 * a fade-in, to an intro-then-loop sequence (set up by checkIntroFile from the path left by
 * addPlayMusiclist) or to plain playback, while playIntroLoopMusic starts the two-player loop,
 * where a repeating Timer calls manualPlayLoop to hand playback from one player to the other.
 * Pause and resume share mPaused, pausedLoopPointTick and mIntroPlayerHoldsPass: in loop mode a
 * pause saves the position and releases both players, and resume rebuilds them and seeks back.
 * Fades step an integer counter through updateVolume on Timer threads, so player fields are also
 * read and replaced off the calling thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;

import com.ralnevan.android.sphybrid.utils.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Cocos2dxMusic {
    // ===========================================================
    // Constants
    // ===========================================================

    private static final String TAG = Cocos2dxMusic.class.getSimpleName();
    /**
     * Bounds for player volumes as MediaPlayer.setVolume takes them; setBackgroundVolume and
     * updateVolume clamp to this range.
     */
    private static final float FLOAT_VOLUME_MAX = 1.0f;
    private static final float FLOAT_VOLUME_MIN = 0.0f;
    /**
     * Fade counter between INT_VOLUME_MIN and INT_VOLUME_MAX, moved one unit per timer tick by
     * play, pause, stop and restart and turned into a player volume by updateVolume.
     */
    private int iVolume;

    /**
     * Range of the fade counter; its 100 steps also set the tick interval of a fade, iTime / 100
     * ms.
     */
    private static final int INT_VOLUME_MAX = 100;
    private static final int INT_VOLUME_MIN = 0;

    // ===========================================================
    // Fields
    // ===========================================================

    private final Context mContext;
    /**
     * Main player: the only one in normal, fade and intro playback, and one of the two alternating
     * players in loop-point playback.
     */
    private MediaPlayer mBackgroundMediaPlayer = null;
    /**
     * Second player: the one-shot intro before a looping track, or the alternate loop-point player
     * that is sought to the loop start each time the pass moves to it.
     */
    private MediaPlayer mIntroMediaPlayer = null;
    /**
     * Shared timer for the intro hand-off and the repeating loop-point hand-off;
     * playBackgroundMusic, checkIntroFile, playBackgroundMusicLoopPoint, stopBackgroundMusic, end
     * and a loop-mode pause cancel and null it, so an old schedule stops driving the players.
     */
    private Timer mIntroTimer = null;
    /**
     * User volume per channel set by setBackgroundVolume, 0.5 after initData; createMediaplayer
     * applies it to each new player and manualPlayLoop restores it on the player taking over.
     */
    private float mLeftVolume;
    private float mRightVolume;
    /**
     * Loop-point state: 0 for normal and intro playback, -1 while loop-point playback runs, and
     * the track position in ms saved by a loop-mode pause, which resumeBackgroundMusic seeks back
     * to before setting -1 again.
     */
    private int pausedLoopPointTick = 0;
    /**
     * Loop start in milliseconds; setmStartLoopPoint converts from seconds.
     */
    private float mStartLoopPoint;
    /**
     * Loop length in milliseconds (end minus start), used as the period of the hand-off timer.
     */
    private float mLoopDuration;

    /**
     * True while the intro player is the one sounding in loop-point playback; manualPlayLoop flips
     * it on each hand-off, and pause and resume use it to pick which player's position to save and
     * restore.
     */
    private boolean mIntroPlayerHoldsPass = false;

    /**
     * Holds at most one path, since addPlayMusiclist clears before adding; when non-empty,
     * checkIntroFile loads that path as the intro.
     */
    private ArrayList<String> mPlayMusicList = new ArrayList<String>();

    /**
     * Set by pauseBackgroundMusic and cleared by resume, stop and the play paths; while true,
     * preload and play requests only store their path in mRequestPath.
     */
    private boolean mPaused;
    private String mCurrentPath;
    /**
     * Path asked for while paused; the play and preload paths clear it when they go ahead.
     */
    private String mRequestPath;
    /**
     * While true, pauseBackgroundMusic and resumeBackgroundMusic return without acting, so only
     * resumeBackgroundMusicFromWebView or end clears a WebView pause.
     */
    private boolean mPausedFromWebView;

    /**
     * Computed once in the constructor from the asset folder listing.
     */
    private boolean isOggFile;

    // ===========================================================
    // Constructors
    // ===========================================================

    public Cocos2dxMusic(final Context context) {
        this.mContext = context;
        // Sets the default volume and clears paths and flags; end() runs the same reset again.
        initData();
        this.isOggFile = isOggFileFromAssets();
    }

    // ===========================================================
    // Methods
    // ===========================================================

    public void preloadBackgroundMusic(final String pPath) {
        // While paused only the path is remembered; no player is touched, so the paused one stays
        // as it is.
        if (mPaused) {
            //	ポーズ中にバックグラウンドミュージックのプリロードが指定された
            mRequestPath = pPath;
            return;
        }
        mRequestPath = null;
        // Asking again for the path already loaded keeps the existing player unchanged, whether
        // prepared or playing.
        if ((mCurrentPath == null) || (!mCurrentPath.equals(pPath))) {
            // 異なるプリロードパスが指定された
            // 現在のバックグラウンドミュージックと、これからロードするものが異なる場合だけ
            //
            // release the previous music
            if (mBackgroundMediaPlayer != null) {
                mBackgroundMediaPlayer.release();
            }

            mBackgroundMediaPlayer = createMediaplayer(pPath);
            if (mBackgroundMediaPlayer != null) {
                // Prepared without a listener, so the track is loaded but not started; the play
                // methods release this player and build their own.
                mBackgroundMediaPlayer.prepareAsync();
            }
            // Set even when createMediaplayer returned null, so a repeat call with the same path
            // then does nothing.
            mCurrentPath = pPath;
        }
    }

    /**
     * Releases any earlier intro player and cancels the intro timer, then decides the mode: with a
     * queued path and isLoop false, that path becomes the intro player, prepared synchronously,
     * and true is returned so playBackgroundMusic takes the intro route. With isLoop true the
     * queue is only emptied and false is returned; the queue is empty after every call. Any
     * exception while setting up the intro is logged and true is still returned; if creation
     * failed, mIntroMediaPlayer is null and playBackgroundMusicIntro's timer delay becomes 0.
     */
    public boolean checkIntroFile(final String pPath,
                                  final boolean isLoop, boolean isFade) {

        if(mIntroMediaPlayer != null) {
            mIntroMediaPlayer.stop();
            mIntroMediaPlayer.release();
            mIntroMediaPlayer = null;
        }
        if(mIntroTimer != null){
            mIntroTimer.cancel();
            mIntroTimer = null;
        }
        if(!mPlayMusicList.isEmpty() && !isLoop) {
            mIntroMediaPlayer = createMediaplayer(mPlayMusicList.get(0));

            try {
                mIntroMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        try {

                            // The intro plays once; the repeat comes from the background player
                            // that takes over after it.
                            mp.setLooping(false);
                            mp.seekTo(0);
                        } catch (final IllegalStateException e) {
                            if (Log.isShowDebugLog()) Log.e(TAG, "playBackgroundMusic: error state");
                        }
                    }
                });

                // Prepared at once, so the intro is ready when playBackgroundMusicIntro's track is.
                mIntroMediaPlayer.prepare();
            } catch (final Exception e) {
                if (Log.isShowDebugLog()) Log.e(TAG, "playBackgroundMusic: error state");
            }

            mPlayMusicList.clear();
            return true;
        }else if(!mPlayMusicList.isEmpty() && isLoop){
            mPlayMusicList.clear();
            return false;
        }else{
            return false;
        }
    }

    /**
     * Entry point for track changes: cancels a pending intro timer, then picks a 500 ms fade, the
     * intro route when checkIntroFile finds a queued intro, or plain playback. checkIntroFile runs
     * only when isFade is false, so with a fade a queued intro stays in the list.
     */
    public void playBackgroundMusic(final String pPath,
                                    final boolean isLoop, boolean isFade) {
        if (mPaused) {
            //	ポーズ中にバックグラウンドミュージックの再生が指定された
            mRequestPath = pPath;
            return;
        }
        if(mIntroTimer != null){
            mIntroTimer.cancel();
            mIntroTimer = null;
        }
        if (isFade) {
            playBackgroundMusicFade(500, pPath, isLoop);
        } else if (checkIntroFile(pPath, isLoop, isFade)) {
            playBackgroundMusicIntro(pPath);
        } else{
            playBackgroundMusicNormal(pPath, isLoop);
        }
    }

    /**
     * start and end are in seconds and go straight to the two-player loop unless playback is
     * paused.
     */
    public void playIntroLoopMusic(final String pPath, final float start,
                              final float end) {
        if (mPaused) {
            //	ポーズ中にバックグラウンドミュージックの再生が指定された
            mRequestPath = pPath;
            return;
        }
        playBackgroundMusicLoopPoint(pPath, start, end);
    }

    /**
     * The intro player prepared by checkIntroFile plays first. A one-shot timer fires after the
     * intro's duration and starts this track, which then loops on its own, unless paused in the
     * meantime.
     */
    public void playBackgroundMusicIntro(final String pPath) {
        mRequestPath = null;
        mIntroPlayerHoldsPass = false;
        // Leaves loop-point mode, so a later pause takes the plain MediaPlayer.pause branch.
        pausedLoopPointTick = 0;
        if (mCurrentPath == null) {
            mBackgroundMediaPlayer = createMediaplayer(pPath);
            mCurrentPath = pPath;
        } else {
            // release the previous music
            if (mBackgroundMediaPlayer != null) {
                mBackgroundMediaPlayer.release();
            }
            mBackgroundMediaPlayer = createMediaplayer(pPath);
            mCurrentPath = pPath;
        }

        if (mBackgroundMediaPlayer == null) {
            if (Log.isShowDebugLog()) Log.e(TAG, "playBackgroundMusic: background media player is null");
        } else {
            try {
                mBackgroundMediaPlayer.setOnPreparedListener(new OnPreparedListener() {


                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        try {
                            // The background player loops on its own once it takes over; the intro
                            // was already prepared synchronously by checkIntroFile.
                            mp.setLooping(true);
                            mp.seekTo(0);
                            // Delay in ms equal to the intro length, e.g. a 12000 ms intro gives
                            // 12000; with no intro player the delay is 0.
                            int iDuration = mIntroMediaPlayer != null ? mIntroMediaPlayer.getDuration() : 0;
                            mIntroTimer = new Timer();
                            mIntroTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (!mPaused && mBackgroundMediaPlayer != null) {
                                        mBackgroundMediaPlayer.start();
                                    }
                                }
                            }, iDuration);

                            // The intro starts right after the timer is scheduled, so both count
                            // from nearly the same moment.
                            if (mIntroMediaPlayer != null) {
                                mIntroMediaPlayer.start();
                            }
                        } catch (final IllegalStateException e) {
                            if (Log.isShowDebugLog()) Log.e(TAG, "playBackgroundMusic: error state");
                        }
                    }
                });

                mBackgroundMediaPlayer.prepareAsync();
                // Cleared as soon as preparation is requested, before onPrepared fires.
                mPaused = false;
            } catch (final Exception e) {
                if (Log.isShowDebugLog()) Log.e(TAG, "playBackgroundMusic: error state");
            }
        }
    }

    /**
     * Plain playback: replaces the background player with one for pPath and, once prepared, starts
     * it from 0 with the given looping. The intro player and intro timer are left as they are.
     */
    public void playBackgroundMusicNormal(final String pPath,
                                          final boolean isLoop) {
        mRequestPath = null;
        mIntroPlayerHoldsPass = false;
        // Back to normal mode, so pause and resume use MediaPlayer.pause and start instead of
        // rebuilding players.
        pausedLoopPointTick = 0;
        if (mCurrentPath == null) {
            mBackgroundMediaPlayer = createMediaplayer(pPath);
            mCurrentPath = pPath;
        } else {
            // release the previous music
            if (mBackgroundMediaPlayer != null) {
                mBackgroundMediaPlayer.release();
            }
            mBackgroundMediaPlayer = createMediaplayer(pPath);
            mCurrentPath = pPath;
        }

        if (mBackgroundMediaPlayer == null) {
            if (Log.isShowDebugLog()) Log.e(TAG, "playBackgroundMusic: background media player is null");
        } else {
            try {
                mBackgroundMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        try {
                            mp.setLooping(isLoop);
                            mp.seekTo(0);
                            mp.start();
                        } catch (final IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                });

                mBackgroundMediaPlayer.prepareAsync();
                mPaused = false;
            } catch (final Exception e) {
                if (Log.isShowDebugLog()) Log.e(TAG, "playBackgroundMusic: error state");
            }
        }
    }
    /**
     * Loop between start and end (seconds): both players load the same track, the background
     * player plays from 0, and a timer started in its onPrepared hands playback to the other
     * player 50 ms before end and then once per loop length. Example: start 10 and end 70 give
     * mStartLoopPoint 10000 and mLoopDuration 60000, a first hand-off at 69950 ms and then one
     * every 60000 ms, each jumping the next player to 10000 ms.
     */
    public void playBackgroundMusicLoopPoint(final String pPath,
                                          final float start,
                                          final float end
                                             ) {
        mRequestPath = null;

        // -1 marks loop-point mode for pauseBackgroundMusic; false means the background player
        // sounds first.
        pausedLoopPointTick = -1;
        mIntroPlayerHoldsPass = false;
        if(mIntroTimer != null){
            mIntroTimer.cancel();
            mIntroTimer = null;
        }
        if (mCurrentPath == null) {
            mBackgroundMediaPlayer = createMediaplayer(pPath);
            mCurrentPath = pPath;
            mIntroMediaPlayer = createMediaplayer(pPath);
        } else {
            // release the previous music
            if (mBackgroundMediaPlayer != null) {
                mBackgroundMediaPlayer.release();
            }
            if (mIntroMediaPlayer != null) {
                mIntroMediaPlayer.release();
            }
            mBackgroundMediaPlayer = createMediaplayer(pPath);
            mCurrentPath = pPath;
            mIntroMediaPlayer = createMediaplayer(pPath);

        }

        // Both players are needed; if either failed to open, nothing is prepared or played.
        if (mBackgroundMediaPlayer == null||mIntroMediaPlayer == null) {
            if (Log.isShowDebugLog()) Log.e(TAG, "playBackgroundMusic: background media player is null");
        } else {
            try {
                mBackgroundMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        try {
                            // No native looping: the repeat comes from the timer seeking the other
                            // player to the loop start.
                            mp.setLooping(false);
                            mp.seekTo(0);
                            setmStartLoopPoint(start);
                            // end must be above start for a positive period; getmLoopDuration
                            // reports 0 or less as 1 ms.
                            setmLoopDuration(end - start);
                            if (mIntroTimer != null) {
                                mIntroTimer.cancel();
                                mIntroTimer = null;
                            }
                            mIntroTimer = new Timer();
                            // The 50 ms lead starts the next player just before the loop end; end
                            // must be at least 0.05 s so this first delay is not negative.
                            mIntroTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    manualPlayLoop();
                                }
                            }, (long) (end * 1000) - 50, getmLoopDuration());

                            mp.start();
                        } catch (final IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                });
                mIntroMediaPlayer.setOnPreparedListener(new OnPreparedListener() {

                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        try {
                            // This player only waits prepared until manualPlayLoop seeks it to the
                            // loop start and starts it.
                            mp.setLooping(false);
                        } catch (final IllegalStateException e) {
                            if (Log.isShowDebugLog()) Log.e(TAG, "playBackgroundMusic: error state");
                        }
                    }
                });
                mPaused = false;
                mBackgroundMediaPlayer.prepareAsync();
                mIntroMediaPlayer.prepareAsync();
            } catch (final Exception e) {
                if (Log.isShowDebugLog()) Log.e(TAG, "playBackgroundMusic: error state");
            }
        }
    }
    /**
     * Hand-off for loop-point playback, run on the timer thread: the idle player seeks to the loop
     * start and starts at the user volume, the pass moves to it, and the outgoing player is turned
     * down to 0.1 instead of stopped. After 350 ms the outgoing player is released and replaced
     * with a freshly loaded one for mCurrentPath, ready for the next hand-off. With either player
     * null the tick does nothing.
     */
    private void manualPlayLoop() {
        if(mBackgroundMediaPlayer == null || mIntroMediaPlayer == null){
            return;
        }
        if(mIntroPlayerHoldsPass){
            try {
                mBackgroundMediaPlayer.seekTo(getmStartLoopPoint());
                mBackgroundMediaPlayer.setVolume(mLeftVolume, mRightVolume);
                mBackgroundMediaPlayer.start();
                mIntroPlayerHoldsPass = false;
                // Ducks only when getBackgroundVolume is above 0; it returns 0 with no background
                // player or a zero volume, and the outgoing player then keeps its level.
                if(getBackgroundVolume() > 0 && mIntroMediaPlayer != null )mIntroMediaPlayer.setVolume(0.1f,0.1f);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // The outgoing player keeps sounding at 0.1 for these 350 ms, overlapping the start of
            // the new pass.
            Timer delayTimer = new Timer();
            delayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    delayTimer.cancel();
                    try {
                        if(mIntroMediaPlayer != null) {
                            mIntroMediaPlayer.release();
                            // The replacement gets no prepared listener; it is only loaded so the
                            // next manualPlayLoop can seek and start it.
                            mIntroMediaPlayer =
                                    createMediaplayer(mCurrentPath);
                            mIntroMediaPlayer.prepareAsync();
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }, 350);

        } else {
            try {
                // The first hand-off after setup lands here, since the pass starts as false.
                mIntroMediaPlayer.seekTo(getmStartLoopPoint());
                mIntroMediaPlayer.setVolume(mLeftVolume, mRightVolume);
                mIntroMediaPlayer.start();
                mIntroPlayerHoldsPass = true;
                if(getBackgroundVolume() > 0 && mBackgroundMediaPlayer != null)mBackgroundMediaPlayer.setVolume(0.1f,0.1f);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            Timer delayTimer = new Timer();
            delayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    delayTimer.cancel();
                    try {
                        if(mBackgroundMediaPlayer != null) {
                            mBackgroundMediaPlayer.release();
                            mBackgroundMediaPlayer =
                                    createMediaplayer(mCurrentPath);
                            mBackgroundMediaPlayer.prepareAsync();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 350);
        }
    }
    /**
     * Queues pPath as the only intro for the next non-looping, non-fading playBackgroundMusic
     * call; a second call replaces the first.
     */
    public void addPlayMusiclist(String pPath){
        mPlayMusicList.clear();
        mPlayMusicList.add(new String(pPath));
    }

    /**
     * Drops a queued intro so the next playBackgroundMusic plays without one.
     */
    public void resetPlayMusiclist(){
        mPlayMusicList.clear();
    }

    /**
     * A fade releases the background player once its volume reaches 0 (about 500 ms). Without a
     * fade, the release happens 350 ms later on a timer thread, and only for the players of the
     * stopped track that report isPlaying() at that moment; players a new track made since are
     * kept.
     */
    public void stopBackgroundMusic(boolean isFade) {
        // stop(500) releases only the background player and leaves the intro player and mPaused as
        // they are.
        if (isFade) {
            stop(500);
        }else {
            final MediaPlayer stopped = mBackgroundMediaPlayer, stoppedIntro = mIntroMediaPlayer;
            // Nothing is paused at this point, so the old track stays audible until the delayed
            // task runs.
            Timer delayTimer = new Timer();
            delayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    delayTimer.cancel();
                    try {
                        if (mBackgroundMediaPlayer == stopped && isBackgroundMusicPlaying()) {
                            mBackgroundMediaPlayer.release();
                            mBackgroundMediaPlayer = null;
                        }
                        if (mIntroMediaPlayer == stoppedIntro && isIntroMusicPlaying()) {
                            mIntroMediaPlayer.release();
                            mIntroMediaPlayer = null;
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }, 350);
            // Cleared at once, so a stop during a pause lets the next play call go ahead instead
            // of only recording its path.
            mPaused = false;
        }
        if(!mPlayMusicList.isEmpty()){
            mPlayMusicList.clear();
        }
        // Cancelling the shared timer keeps a pending intro start or loop-point hand-off from
        // starting a player again.
        if(mIntroTimer != null){
            mIntroTimer.cancel();
            mIntroTimer = null;
        }
    }

    /**
     * A second pause, or one during a WebView pause, does nothing. In loop-point mode the sounding
     * player's position is saved and both players are released, since resume rebuilds and seeks
     * them; if that player is not playing, only mPaused is set and the timer is cancelled. In
     * other modes the background player is paused if it is playing.
     */
    public void pauseBackgroundMusic() {
        if (!mPaused && !mPausedFromWebView) {
            mPaused = true;
            if(pausedLoopPointTick == -1){
                if(mIntroPlayerHoldsPass) {
                    if (isIntroMusicPlaying()) {
                        // Track position in ms, which restartManualLoopTimer uses to work out the
                        // time left in the current pass.
                        pausedLoopPointTick = mIntroMediaPlayer.getCurrentPosition();
                        mIntroMediaPlayer.release();
                        mIntroMediaPlayer = null;
                        if(mBackgroundMediaPlayer != null){
                            mBackgroundMediaPlayer.release();
                            mBackgroundMediaPlayer = null;
                        }
                    }
                }else if (isBackgroundMusicPlaying()) {
                    pausedLoopPointTick = mBackgroundMediaPlayer.getCurrentPosition();
                    mBackgroundMediaPlayer.release();
                    mBackgroundMediaPlayer = null;
                    if(mIntroMediaPlayer != null){
                        mIntroMediaPlayer.release();
                        mIntroMediaPlayer = null;
                    }
                }
                if(mIntroTimer != null){
                    mIntroTimer.cancel();
                    mIntroTimer = null;
                }
            } else if (isBackgroundMusicPlaying()) {
                mBackgroundMediaPlayer.pause();
            }
        }
    }

    /**
     * Loop-point case (saved position above 0): both players are rebuilt for mCurrentPath, the one
     * that held the pass seeks to the saved position, the hand-off timer restarts from it, and the
     * other player is only prepared to take the next hand-off. Otherwise a paused background
     * player is started again. Past the WebView check, mPaused ends false on every path.
     */
    public void resumeBackgroundMusic() {
        if (mPausedFromWebView) {
            // WebView表示中は何もしない
            return;
        }
        if(pausedLoopPointTick > 0){
            mBackgroundMediaPlayer = createMediaplayer(mCurrentPath);
            mIntroMediaPlayer = createMediaplayer(mCurrentPath);
            if(mIntroPlayerHoldsPass){
                if(mIntroMediaPlayer != null && mPaused) {
                    try {
                        mIntroMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                            @Override
                            public void onPrepared(final MediaPlayer mp) {
                                try {
                                    mp.setLooping(false);
                                    mp.seekTo(pausedLoopPointTick);
                                    // Must run before pausedLoopPointTick is reset to -1 below,
                                    // because it reads the saved position.
                                    restartManualLoopTimer();
                                    mp.start();
                                    // Back to loop-point mode for the next pause.
                                    pausedLoopPointTick = -1;
                                } catch (final IllegalStateException e) {
                                    if (Log.isShowDebugLog())
                                        Log.e(TAG, "playBackgroundMusic: error state");
                                }
                            }
                        });
                        mIntroMediaPlayer.prepareAsync();
                        mBackgroundMediaPlayer.prepareAsync();
                    } catch (final IllegalStateException e) {
                        if (Log.isShowDebugLog())
                            Log.e(TAG, "playBackgroundMusic: error state");
                    }
                }
            }else{
                if(mBackgroundMediaPlayer != null && mPaused && mIntroMediaPlayer != null) {
                    try {
                        mBackgroundMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                            @Override
                            public void onPrepared(final MediaPlayer mp) {
                                try {
                                    mp.setLooping(false);
                                    mp.seekTo(pausedLoopPointTick);
                                    // Same order as in the intro branch: the timer reads the saved
                                    // position before it is reset.
                                    restartManualLoopTimer();
                                    mp.start();
                                    pausedLoopPointTick = -1;
                                } catch (final IllegalStateException e) {
                                    if (Log.isShowDebugLog())
                                        Log.e(TAG, "playBackgroundMusic: error state");
                                }
                            }
                        });
                        mBackgroundMediaPlayer.prepareAsync();
                        mIntroMediaPlayer.prepareAsync();
                    } catch (final IllegalStateException e) {
                        if (Log.isShowDebugLog())
                            Log.e(TAG, "playBackgroundMusic: error state");
                    }
                }
            }
        }else{
            if(mBackgroundMediaPlayer != null && mPaused) {
                mBackgroundMediaPlayer.start();
            }
        }
        mPaused = false;
    }
    /**
     * Schedules manualPlayLoop for the end of the current pass, then once per loop length.
     * Example: start 10000 ms, length 60000 ms and saved position 45000 ms give a first delay of
     * 25000 ms, landing at 70000 ms; a position at or past 70000 ms gives 10 ms instead, since
     * Timer throws on negative delays. This schedule has no 50 ms lead.
     */
    private void restartManualLoopTimer(){
        mIntroTimer = new Timer();
        mIntroTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                manualPlayLoop();
            }
        }, (getmLoopDuration() + getmStartLoopPoint() - pausedLoopPointTick) > 0 ? getmLoopDuration() + getmStartLoopPoint() - pausedLoopPointTick: 10 , getmLoopDuration());
    }
    public void pauseBackgroundMusicFromWebView() {
        // Pause first, then set the flag: pauseBackgroundMusic does nothing while the flag is set.
        pauseBackgroundMusic();
        mPausedFromWebView = true;
    }

    public void resumeBackgroundMusicFromWebView() {
        // The flag must be cleared first, or resumeBackgroundMusic returns at once.
        mPausedFromWebView = false;
        resumeBackgroundMusic();
    }

    /**
     * Restarts the current track from 0 on a fresh player; with no background player nothing
     * happens. setLooping is not called on the new player, so it plays once.
     */
    public void rewindBackgroundMusic() {
        // make sure the media player exists
        if (mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.release();

            mBackgroundMediaPlayer = createMediaplayer(mCurrentPath);
            try {
                mBackgroundMediaPlayer.setOnPreparedListener(new OnPreparedListener() {

                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        try {
                            mp.seekTo(0);
                            mp.start();
                        } catch (final IllegalStateException e) {
                            if (Log.isShowDebugLog()) Log.e(TAG, "playBackgroundMusic: error state");
                        }
                    }
                });

                mBackgroundMediaPlayer.prepareAsync();
                mPaused = false;
            } catch (final Exception e) {
                if (Log.isShowDebugLog()) Log.e(TAG, "rewindBackgroundMusic: error state");
            }
        }
    }

    /**
     * An IllegalStateException from isPlaying makes this release and null the background player
     * and return false, so callers that act only on true never touch the released player.
     */
    public boolean isBackgroundMusicPlaying() {
        boolean ret = false;

        if (this.mBackgroundMediaPlayer != null) {
            try{
                ret = mBackgroundMediaPlayer.isPlaying();
            } catch(IllegalStateException e) {
                e.printStackTrace();
                if (this.mBackgroundMediaPlayer != null) {
                    this.mBackgroundMediaPlayer.release();
                    mBackgroundMediaPlayer  = null;
                }
            }
        }

        return ret;
    }

    /**
     * Same as isBackgroundMusicPlaying for the intro player, including the release on
     * IllegalStateException.
     */
    public boolean isIntroMusicPlaying() {
        boolean ret = false;
        if (this.mIntroMediaPlayer != null) {
            try{
                ret = mIntroMediaPlayer.isPlaying();
            } catch(IllegalStateException e) {
                e.printStackTrace();
                if (this.mIntroMediaPlayer != null) {
                    this.mIntroMediaPlayer.release();
                    mIntroMediaPlayer  = null;
                }
            }
        }
        return ret;
    }

    /**
     * Tells whether the bgm_ogg asset folder had entries when this object was built.
     */
    public boolean isOggFile() {
        return isOggFile;
    }

    /**
     * Releases both players and cancels the timer, then resets through initData;
     * pausedLoopPointTick, mIntroPlayerHoldsPass and mPlayMusicList keep their values.
     */
    public void end() {
        if (mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.release();
        }
        if (mIntroMediaPlayer != null) {
            mIntroMediaPlayer.release();
        }
        if(mIntroTimer != null){
            mIntroTimer.cancel();
            mIntroTimer = null;
        }

        this.initData();
    }

    /**
     * Reports the stored user volume averaged over both channels, but only while a background
     * player exists; otherwise 0. During a fade it returns the stored level, not the faded one.
     */
    public float getBackgroundVolume() {
        if (mBackgroundMediaPlayer != null) {
            return (mLeftVolume + mRightVolume) / 2 ;
        } else {
            return 0;
        }
    }

    /**
     * Clamps to 0..1, e.g. 1.5 becomes 1.0 and -0.2 becomes 0.0, stores it for later players and
     * applies it to both current ones.
     */
    public void setBackgroundVolume(float volume) {

        if (volume < FLOAT_VOLUME_MIN) {
            volume = FLOAT_VOLUME_MIN;
        }
        if (volume > FLOAT_VOLUME_MAX) {
            volume = FLOAT_VOLUME_MAX;
        }
        this.mLeftVolume = this.mRightVolume = volume;

        // If the background player throws here, the intro player is not updated in this call.
        try{
            if (this.mBackgroundMediaPlayer != null) {
                this.mBackgroundMediaPlayer.setVolume(this.mLeftVolume, this.mRightVolume);
            }
            if (this.mIntroMediaPlayer != null){
                this.mIntroMediaPlayer.setVolume(this.mLeftVolume, this.mRightVolume);
            }
        }catch(final IllegalStateException e){
            if (Log.isShowDebugLog()) Log.e(TAG, "playBackgroundMusic: error state");
        }
    }


    // ===========================================================
    // Methods
    // ===========================================================

    private void initData() {
        // Players are set to null here without release, so callers must release them first, as
        // end() does.
        mLeftVolume = 0.5f;
        mRightVolume = 0.5f;

        mBackgroundMediaPlayer = null;
        mIntroMediaPlayer = null;
        mPaused = false;
        mCurrentPath = null;
        mRequestPath = null;
        // Loop start and length reset to 0; getmLoopDuration still reports 1 ms.
        setmStartLoopPoint(0);
        setmLoopDuration(0);
        mPausedFromWebView = false;
    }

    /**
     * Builds a player that is initialized but not prepared: a path starting with / is opened as a
     * file, any other path as an asset. Callers must prepare it themselves and must handle null,
     * which is returned after any exception, once the half-built player is released. The player
     * starts at the stored user volume.
     */
    private MediaPlayer createMediaplayer(final String path) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(mErrorListener);
        try {
            if (path.startsWith("/")) {
                final FileInputStream fis = new FileInputStream(path);
                mediaPlayer.setDataSource(fis.getFD());
                // The stream is only needed while setDataSource runs, so it is closed right after.
                fis.close();
            } else {
                final AssetFileDescriptor assetFileDescritor = this.mContext.getAssets()
                        .openFd(path);
                // Offset and length select the asset within the package file the descriptor points
                // into.
                mediaPlayer.setDataSource(assetFileDescritor.getFileDescriptor(), assetFileDescritor.getStartOffset(),
                        assetFileDescritor.getLength());
                assetFileDescritor.close();
            }

            mediaPlayer.setVolume(this.mLeftVolume, this.mRightVolume);
        } catch (final Exception e) {
            mediaPlayer.release();
            mediaPlayer = null;
            if (Log.isShowDebugLog()) Log.e(TAG, "error: " + e.getMessage());
        }
        return mediaPlayer;
    }

    private boolean isOggFileFromAssets() {
        try {
            // True when the bgm_ogg asset folder lists at least one entry; an IOException is
            // logged and counts as false.
            if (this.mContext.getAssets().list("bgm_ogg").length > 0) {
                return true;
            }

        } catch (final IOException e) {
            if (Log.isShowDebugLog()) Log.e(TAG, "error: " + e.getMessage());
        }
        return false;
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    private OnErrorListener mErrorListener = new OnErrorListener() {
        // Only logs; returning false tells MediaPlayer the error was not handled here.
        @Override
        public boolean onError(final MediaPlayer mp, final int what, final int extra) {
            if (Log.isShowDebugLog()) Log.e(TAG, "playBackgroundMusic: error state");
            return false;
        }
    };
    /**
     * Fade-in or instant full volume for the background player. With iTime above 0 the counter
     * starts at 0 (silent), the player is started if not playing, and a daemon timer raises the
     * counter by 1 every iTime / 100 ms, at least 1 ms, until 100; e.g. iTime 1000 gives 10 ms
     * steps, about a second in all. With iTime 0 or less the volume jumps to 1.0. Expects a
     * non-null, prepared background player.
     */
    public void play(int iTime) {
        if (iTime > 0) {
            iVolume = INT_VOLUME_MIN;
        } else {
            iVolume = INT_VOLUME_MAX;
        }
        // Applies the starting level before start(), so playback begins at that level.
        updateVolume(0);
        if (!isBackgroundMusicPlaying()) {
            mBackgroundMediaPlayer.start();
        }
        if (iTime > 0) {
            final Timer timer = new Timer(true);
            final TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    updateVolume(1);
                    if (iVolume == INT_VOLUME_MAX) {
                        timer.cancel();
                        timer.purge();
                    }
                }
            };
            int interval = iTime / INT_VOLUME_MAX;
            if (interval == 0) {
                interval = 1;
            }
            timer.schedule(tt, interval, interval);
        }
    }

    /**
     * Fade-out that ends in a pause: the counter drops by 1 per tick from 100, and at 0 the
     * background player is paused if it is still playing. With iTime 0 or less the players are
     * only set silent and nothing is paused.
     */
    public void pause(int iTime) {
        if (iTime > 0) {
            iVolume = INT_VOLUME_MAX;
        } else {
            iVolume = INT_VOLUME_MIN;
        }
        updateVolume(0);
        if (iTime > 0) {
            final Timer timer = new Timer(true);
            final TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    updateVolume(-1);
                    if (iVolume == INT_VOLUME_MIN) {
                        if (isBackgroundMusicPlaying()) {
                            mBackgroundMediaPlayer.pause();
                        }
                        timer.cancel();
                        timer.purge();
                    }
                }
            };
            int interval = iTime / INT_VOLUME_MAX;
            if (interval == 0) {
                interval = 1;
            }
            timer.schedule(tt, interval, interval);
        }
    }

    /**
     * Like pause, but at 0 the background player is released and the field nulled, only if it
     * still reports playing; the intro player fades with it but is not released. With iTime 0 or
     * less the players are only silenced.
     */
    public void stop(int iTime) {
        if (iTime > 0) {
            iVolume = INT_VOLUME_MAX;
        } else {
            iVolume = INT_VOLUME_MIN;
        }
        updateVolume(0);
        if (iTime > 0) {
            final Timer timer = new Timer(true);
            final TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    updateVolume(-1);
                    if (iVolume == INT_VOLUME_MIN) {
                        if (isBackgroundMusicPlaying()) {
                            mBackgroundMediaPlayer.release();
                            mBackgroundMediaPlayer = null;
                        }
                        timer.cancel();
                        timer.purge();
                    }
                }
            };
            int interval = iTime / INT_VOLUME_MAX;
            if (interval == 0) {
                interval = 1;
            }
            timer.schedule(tt, interval, interval);
        }
    }

    /**
     * With no current path or no background player (as after a stop), the new track fades in over
     * about 1000 ms once prepared. Otherwise restart fades the current track out first.
     */
    public void playBackgroundMusicFade(int iTime, final String pPath,
                                        final boolean isLoop) {

        mRequestPath = null;

        if (mCurrentPath == null || mBackgroundMediaPlayer == null) {
            mBackgroundMediaPlayer = createMediaplayer(pPath);
            mCurrentPath = pPath;

            if (mBackgroundMediaPlayer == null) {
                if (Log.isShowDebugLog()) Log.e(TAG, "playBackgroundMusic: background media player is null");
            } else {
                // The player made first only serves the null check; it is released and a fresh one
                // for the same path carries the listener.
                mBackgroundMediaPlayer.release();
                mBackgroundMediaPlayer = createMediaplayer(mCurrentPath);
                try {

                    mBackgroundMediaPlayer.setOnPreparedListener(new OnPreparedListener() {

                        @Override
                        public void onPrepared(final MediaPlayer mp) {
                            try {
                                mp.setLooping(isLoop);
                                mp.seekTo(0);
                                // play(1000) starts the player silent and raises the volume over
                                // about 1000 ms.
                                play(1000);
                            } catch (final IllegalStateException e) {
                                if (Log.isShowDebugLog()) Log.e(TAG, "playBackgroundMusic: error state");
                            }
                        }
                    });

                    mBackgroundMediaPlayer.prepareAsync();
                    mPaused = false;
                } catch (final Exception e) {
                    if (Log.isShowDebugLog()) Log.e(TAG, "playBackgroundMusic: error state");
                }
            }
        } else {
            // restart fades the current track out over 500 ms and then fades the new one in over
            // 500 ms.
            restart(500, pPath, isLoop);
        }
    }

    /**
     * Cross-fade to pPath: the current background player is faded out step by step, then reset if
     * still playing, released and replaced by a player for pPath that fades in through play(500)
     * once prepared. Without a background player nothing happens; with iTime 0 or less the current
     * track is only silenced and no new one is loaded.
     */
    public void restart(int iTime, final String pPath,
                        final boolean isLoop) {
        if (mBackgroundMediaPlayer != null) {
            if (iTime > 0) {
                iVolume = INT_VOLUME_MAX;
            } else {
                iVolume = INT_VOLUME_MIN;
            }
            updateVolume(0);
            if (iTime > 0) {
                final Timer timer = new Timer(true);
                final TimerTask tt = new TimerTask() {
                    @Override
                    public void run() {
                        updateVolume(-1);
                        if (iVolume == INT_VOLUME_MIN) {
                            if (isBackgroundMusicPlaying()) {
                                mBackgroundMediaPlayer.reset();
                            }
                            timer.cancel();
                            timer.purge();

                            if (mBackgroundMediaPlayer != null) {
                                mBackgroundMediaPlayer.release();
                            }

                            // Runs on the timer thread, so mBackgroundMediaPlayer and mCurrentPath
                            // change there.
                            mBackgroundMediaPlayer = createMediaplayer(pPath);
                            mCurrentPath = pPath;

                            if (mBackgroundMediaPlayer == null) {
                                if (Log.isShowDebugLog()) Log.e(TAG, "playBackgroundMusic: background media player is null");
                            } else {
                                try {

                                    mBackgroundMediaPlayer.setOnPreparedListener(new OnPreparedListener() {

                                        @Override
                                        public void onPrepared(final MediaPlayer mp) {
                                            try {

                                                // No seekTo(0) is needed, since a freshly prepared
                                                // player starts at its beginning.
                                                mp.setLooping(isLoop);

                                                play(500);
                                            } catch (final IllegalStateException e) {
                                                if (Log.isShowDebugLog()) Log.e(TAG, "playBackgroundMusic: error state");
                                            }
                                        }
                                    });

                                    mBackgroundMediaPlayer.prepareAsync();
                                    mPaused = false;
                                } catch (final Exception e) {
                                    if (Log.isShowDebugLog()) Log.e(TAG, "playBackgroundMusic: error state");
                                }
                            }
                        }

                    }
                };
                int interval = iTime / INT_VOLUME_MAX;
                if (interval == 0) {
                    interval = 1;
                }
                timer.schedule(tt, interval, interval);
            }
        }
    }

    /**
     * Adds step to the 0..100 counter and maps it onto a log curve, 1 - ln(100 - v) / ln(100). For
     * example, v = 0 gives 0, v = 50 gives about 0.15, v = 90 gives 0.5 and v = 99 gives 1.
     */
    private void updateVolume(int step) {
        iVolume += step;
        if (iVolume < INT_VOLUME_MIN) {
            iVolume = INT_VOLUME_MIN;
        } else if (iVolume > INT_VOLUME_MAX) {
            iVolume = INT_VOLUME_MAX;
        }
        // At 100 the log of 0 is negative infinity, so the expression becomes positive infinity
        // and the clamp below turns it into 1.0.
        float finalVolume = 1
                - (float) Math.log(INT_VOLUME_MAX - iVolume)
                / (float) Math.log(INT_VOLUME_MAX);
        if (finalVolume < FLOAT_VOLUME_MIN) {
            finalVolume = FLOAT_VOLUME_MIN;
        } else if (finalVolume > FLOAT_VOLUME_MAX) {
            finalVolume = FLOAT_VOLUME_MAX;
        }
        // Writes both players directly and leaves mLeftVolume and mRightVolume unchanged, so a
        // completed fade-in ends at 1.0 whatever setBackgroundVolume stored.
        if (mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.setVolume(finalVolume, finalVolume);
        }
        if (mIntroMediaPlayer != null) {
            mIntroMediaPlayer.setVolume(finalVolume, finalVolume);
        }
    }

    /**
     * Loop start in whole ms with fractions dropped; e.g. setmStartLoopPoint(2.5) stores 2500.0
     * and this returns 2500.
     */
    public int getmStartLoopPoint() {
        return (int) mStartLoopPoint;
    }

    /**
     * Takes seconds and stores milliseconds.
     */
    public void setmStartLoopPoint(float mStartLoopPoint) {
        this.mStartLoopPoint = mStartLoopPoint * 1000;
    }

    /**
     * Never below 1 ms, because the hand-off Timer needs a positive period; e.g. start 10 and end
     * 10 give 0, reported as 1.
     */
    public int getmLoopDuration() {
        int n = (int) mLoopDuration;
        return n > 0 ? n : 1;
    }

    /**
     * Takes seconds and stores milliseconds, e.g. 60 becomes 60000.
     */
    public void setmLoopDuration(float mLoopDuration) {
        this.mLoopDuration = mLoopDuration * 1000;
    }
}
