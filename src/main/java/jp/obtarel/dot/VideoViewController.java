/*
 * Plays one video file at a time on a SurfaceView added to a given parent view, driven by a small
 * state machine. play resets any earlier playback, creates the surface and the player, and marks
 * the request. The source is set and prepared only once the surface exists, and onPrepared then
 * seeks to the saved position and starts. Losing the surface pauses playback and a new surface
 * resumes it. pauseFromWebview keeps the player paused, while pause releases it but keeps the file
 * and position so that replay can rebuild playback; visibility and completion callbacks are posted
 * to the handler.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

public class VideoViewController implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{
	private static final String TAG = "VideoViewController";

	Callback callback;

	private State state;
	private SurfaceView surfaceView;
	private MediaPlayer mediaPlayer;
	private Context context;
	private String requestedFile;
	private Runnable requestedCompletionCallback;
	private ViewGroup parentView;
	private ViewGroup.LayoutParams layoutParams;
	private float volume = 0.5f;			// 音量.　0.0f～1.0f
	private boolean surfaceExist = false;
	private int currentPlayPosition = 0;
	private boolean useCache;
	private boolean isPausedFromWebView = false;
	/**
	 * Built with the constructing thread's looper, so the visibility and completion callbacks run
	 * on that thread.
	 */
	private Handler handler = new Handler();
		
	/**
	 * STOPPED means no player; REQUESTED waits for the surface; PREPARING waits for onPrepared;
	 * PAUSED covers both surface loss and a webview pause.
	 */
	enum State
	{
		STOPPED, REQUESTED, PREPARING, STARTED, PAUSED
	}
	
	public static interface Callback
	{
		void videoViewVisibleChanged(boolean visible);
	}

	public VideoViewController(Context context, ViewGroup parentView, ViewGroup.LayoutParams layoutParams, Callback callback)
	{
		this.context = context;
		this.parentView = parentView;
		this.layoutParams = layoutParams;
		this.callback = callback;
		
		this.state = State.STOPPED;
	}

	/**
	 * startPosition goes to seekTo in milliseconds; the old surface is removed first, so a false
	 * visibility notice is posted before the true one.
	 */
	public void play(String filename, boolean useCache, int startPosition, Runnable completionCallback)
	{
		DotCrittercism.enterFunction();
		
		safeReset();
		
		this.requestedFile = filename;
		this.useCache = useCache;
		this.currentPlayPosition = startPosition;
		this.requestedCompletionCallback = completionCallback;
		this.state = State.REQUESTED; 

		// Playback does not begin here; it waits for surfaceCreated to call startIfRequested.
		createSurfaceView();
		createMediaPlayer();
		
		notifyVideoViewVisibleChanged(true);
	}
	
	public void playFromWebView(String filename, boolean useCache, int startPosition, Runnable completionCallback) {
		// Clearing the flag first makes onPrepared start playback rather than pause it.
		this.isPausedFromWebView = false;
		
		this.play(filename, useCache, startPosition, completionCallback);
	}
	
	private void notifyVideoViewVisibleChanged(final boolean visible) {
		if (callback != null)
		{
			handler.post(new Runnable(){

				@Override
				public void run() {
					callback.videoViewVisibleChanged(visible);					
				}});
		}	
	}
	
	private void createSurfaceView()
	{
		DotCrittercism.enterFunction();
		
		this.surfaceView = new SurfaceView(context);
		this.surfaceView.setLayoutParams(layoutParams);
		this.surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		this.surfaceView.getHolder().addCallback(this);
		this.surfaceView.setZOrderMediaOverlay(true);
		
		this.parentView.addView(this.surfaceView);
	}
	
	private void createMediaPlayer()
	{
		DotCrittercism.enterFunction();
		
		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.setOnPreparedListener(this);
		this.mediaPlayer.setOnCompletionListener(this);
		
		// 音量調整
		this.mediaPlayer.setVolume(this.volume, this.volume);
	}

	private void startIfRequested()
	{
		DotCrittercism.enterFunction();
		
		if (this.state == State.REQUESTED)
		{
			try
			{
				// With useCache the name is used directly as the data source; otherwise it names
				// an asset, opened by descriptor with its offset and length.
				if (this.useCache) {
					this.mediaPlayer.setDataSource(requestedFile);					
				} else {
					AssetFileDescriptor descriptor = context.getAssets().openFd(requestedFile);
					mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
							descriptor.getStartOffset(),
							descriptor.getLength());
					descriptor.close();
				}
				
				// Preparation ends in onPrepared, which acts only in the PREPARING state set here.
				this.mediaPlayer.prepareAsync();
				this.state = State.PREPARING;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A failed source ends playback as if it had finished, so the caller's completion
				// callback still runs.
				onCompletion(mediaPlayer);
			}
		}
	}
	
	/**
	 * Unlike releasePlayer alone, this also forgets the file and callback, so replay cannot
	 * rebuild playback afterwards.
	 */
	private void safeReset()
	{
		DotCrittercism.enterFunction();

		releasePlayer();
		
		this.requestedFile = null;
		this.requestedCompletionCallback = null;
		this.state = State.STOPPED;
	}
	
	private void releasePlayer()
	{
		DotCrittercism.enterFunction();
		
		if (this.mediaPlayer != null)
		{
			// Listeners are removed before stop and reset, so teardown cannot re-enter
			// onCompletion. Only a started or paused player can stop; reset clears the others.
			this.mediaPlayer.setOnPreparedListener(null);
			this.mediaPlayer.setOnCompletionListener(null);
			if (this.state == State.STARTED || this.state == State.PAUSED) {
				this.mediaPlayer.stop();
			}
			this.mediaPlayer.reset();
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
		if (this.surfaceView != null)
		{
			this.surfaceView.getHolder().removeCallback(this);
			this.parentView.removeView(this.surfaceView);
			this.surfaceView = null;			
			
			// Posted only when a surface was actually removed, so a reset with nothing shown sends
			// no notice.
			notifyVideoViewVisibleChanged(false);
		}
	}
	
	public void stop()
	{
		DotCrittercism.enterFunction();
		
		safeReset();
		
		this.isPausedFromWebView = false;
	}
	
	public void release() {
		DotCrittercism.enterFunction();
		
		safeReset();
	}
	
	public void replay()
	{
		DotCrittercism.enterFunction();
		
		// A paused player resumes only if the surface exists; otherwise it stays PAUSED and
		// surfaceCreated resumes it later.
		if (this.state == State.PAUSED && this.mediaPlayer != null)
		{
			// 一時停止からの再開
            if (this.surfaceExist) {
            	this.mediaPlayer.start();
            	this.state = State.STARTED;
            }
            
		} else if (this.state == State.STOPPED && this.requestedFile != null) {
			// 強制一時停止からの再開
			
			final Thread t = new Thread(new Runnable(){
				@Override
				public void run() {					
					try {
						Thread.sleep(600);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					handler.post(new Runnable(){
						@Override
						public void run() {
							if (state == State.STOPPED && requestedFile != null) {
								play(requestedFile, useCache, currentPlayPosition, requestedCompletionCallback);
							}
						}});
				}});			
			// The thread waits 600 ms, then play runs on the handler's thread, unless stop or a new
			// play came meanwhile.
			t.start();
		}

	}
	
	/**
	 * Acts only after pauseFromWebview; a paused player resumes in place, and a released one is
	 * rebuilt at once from the saved position without replay's delay.
	 */
	public void replayFromWebview() {
		DotCrittercism.enterFunction();
		
		if (!this.isPausedFromWebView) return;
		
		if (this.state == State.PAUSED && this.mediaPlayer != null) {
			// 一時停止からの再開
			this.isPausedFromWebView = false;
			
            if (this.surfaceExist) {
            	this.mediaPlayer.start();
            	this.state = State.STARTED;
            }
            
		} else if (this.state == State.STOPPED && this.requestedFile != null) {
			// 強制一時停止からの再開
			this.isPausedFromWebView = false;
			this.play(this.requestedFile, this.useCache, this.currentPlayPosition, this.requestedCompletionCallback);
		}
	}
	
	public void pause() {
		DotCrittercism.enterFunction();
		
		// 強制一時停止
		if (this.state == State.STARTED || this.state == State.PAUSED && this.isPausedFromWebView)
		{
            this.currentPlayPosition = this.mediaPlayer.getCurrentPosition();
            
			this.releasePlayer();
			this.state = State.STOPPED;
		}
	}
	
	public void pauseFromWebview() {
		if (this.isPausedFromWebView) return;
		
		// 一時停止
		if (this.state == State.STARTED) {
			this.mediaPlayer.pause();
			this.currentPlayPosition = this.mediaPlayer.getCurrentPosition();
			this.state = State.PAUSED;
			this.isPausedFromWebView = true;
		}			
	}
	
	public void surfaceCreated(SurfaceHolder surfaceHolder)
	{
		DotCrittercism.enterFunction();
		
		this.surfaceExist = true;
		
		try {
			this.mediaPlayer.setDisplay(surfaceHolder);
        } catch (Exception e) {
        	DotCrittercism.Log.d(TAG, e.toString());
        	onCompletion(this.mediaPlayer);
        	return;
        }
		
		// A player paused by surface loss resumes here; a fresh request starts loading instead.
		if (this.state == State.PAUSED) {
            this.mediaPlayer.start();
            this.state = State.STARTED;
		} else {	
			this.startIfRequested();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		DotCrittercism.enterFunction();
		
		this.surfaceExist = false;
		
		// Only a playing player is paused; a request still loading keeps its state.
		if (this.state == State.STARTED) {
			this.mediaPlayer.pause();
			this.state = State.PAUSED;
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

	public void onPrepared(MediaPlayer mp)
	{
		DotCrittercism.enterFunction();
		
		if (this.state == State.PREPARING)
		{
			try
			{
				mp.seekTo(currentPlayPosition);
				mp.start();
				// Example: after a webview pause, pause releases the player but leaves the flag
				// true, so replay rebuilds playback; here it starts, pauses after 50 ms and lands
				// in PAUSED, ready for replayFromWebview.
				if (this.isPausedFromWebView) {
					Thread.sleep(50);
					mp.pause();
					this.state = State.PAUSED;
				} else {
					this.state = State.STARTED;
				}
			} catch (Exception e) {
            	e.printStackTrace();
            	onCompletion(mp);
			}
		}
	}

	public void onCompletion(MediaPlayer mp)
	{
		DotCrittercism.enterFunction();
		
		// Copied first because safeReset clears the field.
		Runnable tempCompletionCallback = this.requestedCompletionCallback;
		
		this.safeReset();
		
		this.isPausedFromWebView = false;
		
		if (tempCompletionCallback != null)
		{
			handler.post(tempCompletionCallback);
		}		
	}

	/**
	 * 音量をセットする
	 * @param volume 0.0f～1.0f
	 */
	public void setVolume(float volume)
	{
		DotCrittercism.enterFunction();
		
		this.volume = volume;
		
		// While STOPPED there may be no player, so the value is only stored and createMediaPlayer
		// applies it to the next player.
		if (this.state != State.STOPPED)
		{
			this.mediaPlayer.setVolume(this.volume, this.volume);
		}
	}
	
	public State getVideoState() {
		return this.state;
	}
}
