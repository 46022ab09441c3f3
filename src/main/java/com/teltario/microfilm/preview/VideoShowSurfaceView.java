/*
 * Renders the preview on an OpenGL ES 2 surface that draws only when asked, and also fronts a
 * PlayBackMusic object that plays the script's soundtrack. GL callbacks hand size changes to the
 * Player and the listener, and onDrawFrame keeps requesting frames while the Player is playing.
 * StartPreview, pausePreview, resumePreview and the setMusic variants keep the music in step with
 * Player playback and with the activity's pause and no-music state. A numbered destroy token
 * guards when a script may be reset after GL teardown.
 */
package com.teltario.microfilm.preview;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.engine.Player;
import com.teltario.microfilm.script.Script;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoShowSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private static String TAG = "VideoShowSurfaceView";
	private int mWidth;
	private int mHeight;
	private Player mPlayer;
	private MicroMovieListener mUpdateListener;

	private Script mScript;
	private Context mContext;
	private PreviewContext mActivity;
	private PlayBackMusic mPlayBackMusic = null;
	/**
	 * Cleared by StartPreview.
	 */
	public boolean mIsPlayFin = true;

	/**
	 * False from readyDestroyGl until finishDestroyGl receives the latest token.
	 */
	private boolean mIsReadyResetScript = true;
	// Identifies the latest destroy request.
	private int mDestroyId;

	public VideoShowSurfaceView(PreviewContext activity, AttributeSet attrs) {
		super(activity, attrs);

		// The view is its own renderer and redraws only on requestRender, so onDrawFrame drives
		// continuous playback.
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);

		mContext = activity.getApplicationContext();
		mActivity = activity;
		mPlayBackMusic = new PlayBackMusic();
	}

	public VideoShowSurfaceView(PreviewContext activity) {
		this(activity, null);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		MicroFilmImpl.debugLog('i', TAG, "(debugSurfaceView) ", "onSurfaceCreated (L:55): ", null);
	}

	@Override
	public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
		// Zero sizes occur during layout and are ignored so mWidth and mHeight never become 0 from
		// here.
		if (width == 0 || height == 0) {
			return;
		}

		// Relative tolerance for the aspect check: a 1920x1080 surface in 16:9 mode gives |1920 -
		// 1080*16/9| / 1920 = 0, accepted; 1920x1200 gives 213.3 / 1920 ≈ 0.11, rejected, so that
		// intermediate size is never passed on.
		float diffth = 0.015f;
		MicroFilmImpl.debugLog('w', TAG, "(debugMicroViewSizeChanged) ",
				"onSurfaceChanged-1 (L:60): w, h = " + width + ", " + height, null);
		// Requires the activity to be a VideoShowActivity; other ratio ids skip the check.
		int ratioId = ((VideoShowActivity)mActivity).getPreviewRatio();
		switch(ratioId){
			case 0: // 16 : 9
				if((Math.abs((float)width - (float)(height)*16/9))/width > diffth)
					return;
				break;
			case 1: // 4 : 3
				if((Math.abs((float)width - (float)(height)*4/3))/width > diffth)
					return;
				break;
			case 2: // 1 : 1
				if((Math.abs((float)width - (float)height))/width > diffth)
					return;
				break;
			default:
				break;
		}

		MicroFilmImpl.debugLog('w', TAG, "(debugMicroViewSizeChanged) ",
				"onSurfaceChanged-2 (L:81): w, h = " + width + ", " + height + ", current = " + mWidth + " x " + mHeight, null);
		// Acts only on a real change, then passes it to the player, reports code 2 to the listener
		// and redraws.
		if(width != mWidth || height != mHeight) {
			mWidth = width;
			mHeight = height;

			MicroFilmImpl.debugLog('w', TAG, "(debugMicroViewSizeChanged) ",
					"onSurfaceChanged-3 (L:86): w, h = " + width + ", " + height, null);

			if (mPlayer != null) {
				MicroFilmImpl.debugLog('e', TAG, "(debugMicroViewSizeChanged) ", "onSurfaceChanged (L:90): mPlayer.onSizeChanged", null);
				mPlayer.onSizeChanged(mWidth, mHeight);
			}
			if (mUpdateListener != null) {
				// size changed
				mUpdateListener.doUpdate(2);
			}
			MicroFilmImpl.debugLog('w', TAG, "(debugSurfaceView) ", "onSurfaceChanged (L:98): mMicroView.requestRender()", null);
			requestRender();
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (mPlayer != null) {
			try {
				mPlayer.drawGL();
				// Requesting the next frame only while playing keeps drawing continuous in dirty
				// mode and stops it once playback halts.
				if (mPlayer.isPlaying()) {
					requestRender();
				}
			} catch (Exception e) {
				// Errors are printed and swallowed so one bad frame doesn't end the GL thread.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized with onSurfaceChanged so the player sees a consistent size. Only the first
	 * player set after null gets the current size pushed; before any size change that size is 0 x
	 * 0.
	 */
	public synchronized void setPlayer(Player player) {
		if (mPlayer == null && player != null) {
			MicroFilmImpl.debugLog('e', TAG, "(debugMicroViewSizeChanged) ", "setPlayer (L:119): mPlayer.onSizeChanged", null);
			player.onSizeChanged(mWidth, mHeight);
		}

		mPlayer = player;
	}

	public void onDestroy() {
		MicroFilmImpl.debugLog('i', TAG, "(debugSurfaceView) ", "onDestroy (L:126): ", null);

		mPlayBackMusic.destroy();
		// Blocks until issued GL commands complete.
		GLES20.glFinish();
	}

	public void cancelPlay(){
		MicroFilmImpl.debugLog('e', TAG, "(debugSurfaceView) ", "cancelPlay (L:132): ", null);
		mPlayBackMusic.destroy();
	}

	public void pausePreview() {
		MicroFilmImpl.debugLog('e', TAG, "(debugSurfaceView) ", "pausePreview (L:137): ", null);
		// Music is paused only when the activity reports a pause; the Player is paused regardless.
		if(mPlayBackMusic != null && mActivity.checkPause()){
			if (mPlayBackMusic.isPlaying()){
				mPlayBackMusic.pause();
			}
		}
		if (mPlayer != null){
			mPlayer.pause();
		}
	}

	public void StartPreview(Script script) {
		MicroFilmImpl.debugLog('e', TAG, "(debugSurfaceView) ", "StartPreview (L:147): ", null);
		mScript = script;
		mIsPlayFin = false;
		// Releases any earlier music player before preparing the new script's music id.
		if (mPlayBackMusic.CheckPlayer()){
			mPlayBackMusic.destroy();
		}
		mPlayBackMusic.prepareMusic(mContext, script.getMusicId(), null, mScript, mActivity);

		if(mPlayer != null){
			mPlayer.play();
		}
	}

	public void resumePreview() {
		if(mPlayer != null){
			MicroFilmImpl.debugLog('i', TAG, "(debugSurfaceView) ", "resumePreview (L:160): ", null);
			mPlayer.play();
		}
	}

	/**
	 * Registers the listener notified on surface size changes and playback finish.
	 */
	public void setUpdateListener(MicroMovieListener updateListener) {
		MicroFilmImpl.debugLog('i', TAG, "(debugSurfaceView) ", "setUpdateListener (L:165): ", null);

		mUpdateListener = updateListener;
	}

	public void setMusic(int progress_msec){
		MicroFilmImpl.debugLog('e', TAG, "(debugSurfaceView) ", "setMusic (L:170): progress_msec = " + progress_msec, null);
		// Past the end of the track the music pauses instead of seeking.
		if(progress_msec > mPlayBackMusic.getduration()){
			mPlayBackMusic.pause();
		} else {
			mPlayBackMusic.seekTo(progress_msec);
			// Restarts music only if it stopped, the activity isn't paused and the theme has
			// music.
			if(!mPlayBackMusic.isPlaying() && !mActivity.checkPause()&&
					!mActivity.getNoneMusic(PreviewContext.getModeThemeName())){
				mPlayBackMusic.start();
				MicroFilmImpl.debugLog('w', TAG, "(debugSurfaceView) ", "setMusic (L:178): mMicroView.requestRender()", null);
				requestRender();
			}
		}
	}
	public void setMusic(int progress_msec, int themeTotalTime){
		MicroFilmImpl.debugLog('e', TAG, "(debugSurfaceView) ", "setMusic (L:186): progress_msec = " + progress_msec +
				", themeTotalTime = " + themeTotalTime, null);
		// Compares against the theme length instead of the track length, and seeks only when the
		// theme has music.
		if(progress_msec > themeTotalTime){
			mPlayBackMusic.pause();
		} else {
			if(!mActivity.getNoneMusic(PreviewContext.getModeThemeName()))
				mPlayBackMusic.seekTo(progress_msec);
			if(!mPlayBackMusic.isPlaying() && !mActivity.checkPause()&&
					!mActivity.getNoneMusic(PreviewContext.getModeThemeName())){
				mPlayBackMusic.start();
				MicroFilmImpl.debugLog('w', TAG, "(debugSurfaceView) ", "setMusic (L:197): mMicroView.requestRender()", null);
				requestRender();
			}
		}
	}

	public void resetMusic(int currentPositionMS){
		MicroFilmImpl.debugLog('e', TAG, "(debugSurfaceView) ", "resetMusic (L:205): currentPositionMS = " + currentPositionMS, null);
		mPlayBackMusic.resetMusic(currentPositionMS);
	}

	public void resetTimer(){
		MicroFilmImpl.debugLog('e', TAG, "(debugSurfaceView) ", "resetTimer (L:210): ", null);
		mPlayBackMusic.resetTimer();
	}

	public boolean isPlaying(){
		return mPlayBackMusic.isPlaying();
	}
	public boolean checkPlay(){
		return mPlayBackMusic.CheckPlayer();
	}

	public void setMusicVolume(float Volume){
		mPlayBackMusic.setMusicVolume(Volume);
	}

	public void fadeOutMusic(int fadeTime, int initialVolume){
		MicroFilmImpl.debugLog('e', TAG, "(debugSurfaceView) ", "fadeOutMusic (L:228): fadeDuration = " + fadeTime +
				", initialVolume = " + initialVolume, null);
		mPlayBackMusic.fadeOut(fadeTime, initialVolume);
	}

	public void fadeInMusic(int fadeTime, int initialVolume){
		MicroFilmImpl.debugLog('e', TAG, "(debugSurfaceView) ", "fadeInMusic (L:234): fadeDuration = " + fadeTime +
				", initialVolume = " + initialVolume, null);
		mPlayBackMusic.fadeIn(fadeTime, initialVolume);
	}

	public void setFadeIn(boolean FadeIn){
		MicroFilmImpl.debugLog('e', TAG, "(debugSurfaceView) ", "setFadeIn (L:240): " + FadeIn, null);
		mPlayBackMusic.setFadeIn(FadeIn);
	}
	public void setFadeOut(boolean FadeOut){
		MicroFilmImpl.debugLog('e', TAG, "(debugSurfaceView) ", "setFadeOut (L:245): " + FadeOut, null);
		mPlayBackMusic.setFadeOut(FadeOut);
	}

	public boolean CheckFadeIn(){
		return mPlayBackMusic.CheckFadeIn();
	}
	public boolean CheckFadeOut(){
		return mPlayBackMusic.CheckFadeOut();
	}
	public int getCurrentVolume(){
		return mPlayBackMusic.getCurrentVolume();
	}

	public Player getPlayer() {
		return mPlayer;
	}

	public void playFinish(){
		// Code 3 tells the listener playback finished.
		if(mUpdateListener != null){
			// playback finished
			mUpdateListener.doUpdate(3);
		}
	}

	public void resetControl(){
		mPlayBackMusic.destroy();
	}

	/**
	 * Each call issues a new token and blocks script reset until that same token is finished.
	 */
	public synchronized int readyDestroyGl() {
		mIsReadyResetScript = false;
		return ++mDestroyId;
	}

	public synchronized void finishDestroyGl(int input) {
		// Stale tokens are ignored: after readyDestroyGl returns 1 and then 2, finishDestroyGl(1)
		// leaves reset blocked and only finishDestroyGl(2) clears it.
		if (input == mDestroyId) {
			mIsReadyResetScript = true;
		}
	}

	public synchronized boolean isReadyResetScript() {
		return mIsReadyResetScript;
	}
}
