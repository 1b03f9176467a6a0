// Stand-in for the cocos2d-x engine's Java helper (the native engine, libgame, is not here): init keeps the
// host's listener and creates the project's Cocos2dxMusic; the app's lifecycle reaches the music; the static
// entry points the native engine would call (background music, dialogs) call Cocos2dxMusic or the listener,
// so a host can call them in its place. There is no sound-effect player in this stand-in.
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxHelper {

    public interface Cocos2dxHelperListener {
        void showDialog(String title, String message);

        void showEditTextDialog(String title, String content, int inputMode, int inputFlag, int returnType, int maxLength, boolean multiline);

        void runOnGLThread(Runnable runnable);
    }

    private static Cocos2dxHelperListener sCocos2dxHelperListener;
    private static Cocos2dxMusic sCocos2dMusic;

    public static void init(final Context context, final Cocos2dxHelperListener listener) {
        sCocos2dxHelperListener = listener;
        sCocos2dMusic = new Cocos2dxMusic(context);
    }

    // ===========================================================
    // The app's lifecycle
    // ===========================================================

    public static void onPause() {
        sCocos2dMusic.pauseBackgroundMusic();
    }

    public static void onResume() {
        sCocos2dMusic.resumeBackgroundMusic();
    }

    /** Sound effects would be reloaded here; this stand-in has none, so there is nothing to reload. */
    public static void reloadEffects() {
    }

    public static void end() {
        sCocos2dMusic.end();
    }

    // ===========================================================
    // Entry points of the native engine: dialogs
    // ===========================================================

    public static void showDialog(final String title, final String message) {
        sCocos2dxHelperListener.showDialog(title, message);
    }

    public static void showEditTextDialog(final String title, final String content, final int inputMode, final int inputFlag, final int returnType, final int maxLength, final boolean multiline) {
        sCocos2dxHelperListener.showEditTextDialog(title, content, inputMode, inputFlag, returnType, maxLength, multiline);
    }

    // ===========================================================
    // Entry points of the native engine: background music
    // ===========================================================

    public static void preloadBackgroundMusic(final String path) {
        sCocos2dMusic.preloadBackgroundMusic(path);
    }

    public static void playBackgroundMusic(final String path, final boolean isLoop, final boolean isFade) {
        sCocos2dMusic.playBackgroundMusic(path, isLoop, isFade);
    }

    public static void playIntroLoopMusic(final String path, final float start, final float end) {
        sCocos2dMusic.playIntroLoopMusic(path, start, end);
    }

    public static void playBackgroundMusicIntro(final String path) {
        sCocos2dMusic.playBackgroundMusicIntro(path);
    }

    public static void playBackgroundMusicNormal(final String path, final boolean isLoop) {
        sCocos2dMusic.playBackgroundMusicNormal(path, isLoop);
    }

    public static void playBackgroundMusicLoopPoint(final String path, final float start, final float end) {
        sCocos2dMusic.playBackgroundMusicLoopPoint(path, start, end);
    }

    public static void playBackgroundMusicFade(final int ms, final String path, final boolean isLoop) {
        sCocos2dMusic.playBackgroundMusicFade(ms, path, isLoop);
    }

    public static void restartBackgroundMusic(final int ms, final String path, final boolean isLoop) {
        sCocos2dMusic.restart(ms, path, isLoop);
    }

    public static void addPlayMusiclist(final String path) {
        sCocos2dMusic.addPlayMusiclist(path);
    }

    public static void resetPlayMusiclist() {
        sCocos2dMusic.resetPlayMusiclist();
    }

    public static void stopBackgroundMusic(final boolean isFade) {
        sCocos2dMusic.stopBackgroundMusic(isFade);
    }

    public static void pauseBackgroundMusic() {
        sCocos2dMusic.pauseBackgroundMusic();
    }

    public static void resumeBackgroundMusic() {
        sCocos2dMusic.resumeBackgroundMusic();
    }

    public static void pauseBackgroundMusicFromWebView() {
        sCocos2dMusic.pauseBackgroundMusicFromWebView();
    }

    public static void resumeBackgroundMusicFromWebView() {
        sCocos2dMusic.resumeBackgroundMusicFromWebView();
    }

    public static void rewindBackgroundMusic() {
        sCocos2dMusic.rewindBackgroundMusic();
    }

    /** Fades the volume in over about ms, starting the player if it is not playing. */
    public static void fadeInBackgroundMusic(final int ms) {
        sCocos2dMusic.play(ms);
    }

    /** Fades the volume out over about ms, then pauses. */
    public static void fadeOutPauseBackgroundMusic(final int ms) {
        sCocos2dMusic.pause(ms);
    }

    /** Fades the volume out over about ms, then releases the player. */
    public static void fadeOutStopBackgroundMusic(final int ms) {
        sCocos2dMusic.stop(ms);
    }

    public static boolean isBackgroundMusicPlaying() {
        return sCocos2dMusic.isBackgroundMusicPlaying();
    }

    public static boolean isIntroMusicPlaying() {
        return sCocos2dMusic.isIntroMusicPlaying();
    }

    public static boolean isOggFile() {
        return sCocos2dMusic.isOggFile();
    }

    public static float getBackgroundMusicVolume() {
        return sCocos2dMusic.getBackgroundVolume();
    }

    public static void setBackgroundMusicVolume(final float volume) {
        sCocos2dMusic.setBackgroundVolume(volume);
    }
}
