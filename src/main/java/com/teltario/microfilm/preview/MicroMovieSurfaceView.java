package com.teltario.microfilm.preview;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.engine.Timer;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.script.Script;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLES 2.0 preview surface of the theme and slideshow editor. Its renderer draws the script
 * through ProcessGL at the play clock's time, and it owns the background music. Frames are drawn
 * only on demand, and continuously while playing.
 */
public class MicroMovieSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private static String TAG = "MicroMovieSurfaceView";
	private int mWidth;
	private int mHeight;
	private ProcessGL mProcessGL;
	private MicroMovieListener mUpdateListener;

	private Script mScript;
	private Context mContext;
	private PreviewContext mActivity;
	private PlayBackMusic mPlayBackMusic = null;
	// Play clock in ms of the script; it advances only while playing.
	private final Timer mTimer = new Timer();
	public boolean mIsPlayFin = true;

	public MicroMovieSurfaceView(PreviewContext activity, AttributeSet attrs) {
		super(activity, attrs);

		// The client version has to be set before setRenderer.
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);

		mContext = activity.getApplicationContext();
		mActivity = activity;
		mProcessGL = new ProcessGL(activity);
		// A photo cropped off the GL thread is drawn as soon as it is ready.
		mProcessGL.setRenderRequest(new Runnable() {
			@Override
			public void run() {
				requestRender();
			}
		});
		mPlayBackMusic = new PlayBackMusic();
	}

	public MicroMovieSurfaceView(PreviewContext activity) {
		this(activity, null);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.d(TAG, "onSurfaceCreated");
		mProcessGL.initialGL();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Zero sizes occur during layout transitions and are never stored.
		if (width == 0 || height == 0) {
			return;
		}
		mProcessGL.setSurfaceSize(width, height);
		if (width != mWidth || height != mHeight) {
			Log.d(TAG, "onSurfaceChanged: " + width + " x " + height);
			mWidth = width;
			mHeight = height;
			if (mUpdateListener != null) {
				// size changed
				mUpdateListener.doUpdate(2);
			}
			requestRender();
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		mTimer.update();
		long time = mTimer.getTime();
		// The last frame of the script stays on screen after playing.
		if (mScript != null && time >= mScript.getScriptTime()) {
			time = mScript.getScriptTime();
			if (mTimer.isPlaying()) {
				mTimer.pause();
				mTimer.set(time);
				if (!mIsPlayFin) {
					mIsPlayFin = true;
					post(new Runnable() {
						@Override
						public void run() {
							playFinish();
						}
					});
				}
			}
		}
		// A failing frame does not propagate out of the render callback.
		try {
			mProcessGL.drawFrame(time);
		} catch (Exception e) {
			Log.w(TAG, "onDrawFrame: " + Log.getStackTraceString(e));
		}
		if (mTimer.isPlaying()) {
			requestRender();
		}
	}

	public ProcessGL getProcessGL() {
		return mProcessGL;
	}

	/**
	 * Shows script over elementInfo (the editor's elements of the theme, or null for the default
	 * order), taken on the GL thread.
	 */
	public void setScript(final Script script, final ArrayList<ElementInfo> elementInfo) {
		mScript = script;
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mProcessGL.setScript(script, elementInfo);
			}
		});
		requestRender();
	}

	public Script getScript() {
		return mScript;
	}

	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		mTimer.pause();
		mPlayBackMusic.destroy();
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mProcessGL.destroy();
			}
		});
	}

	public void cancelPlay() {
		Log.d(TAG, "cancelPlay");
		mTimer.pause();
		mPlayBackMusic.destroy();
	}

	public void pausePreview() {
		Log.d(TAG, "pausePreview");
		// Music pauses only when the activity reports checkPause(), but the clock always stops.
		if (mPlayBackMusic != null && mActivity.checkPause()) {
			if (mPlayBackMusic.isPlaying()) {
				mPlayBackMusic.pause();
			}
		}
		mTimer.pause();
	}

	/**
	 * Plays script from its start with its music.
	 */
	public void StartPreview(Script script) {
		Log.d(TAG, "StartPreview");
		if (script != mScript || mProcessGL.getScript() != script) {
			setScript(script, null);
		}
		mIsPlayFin = false;
		// Releases any existing music player before preparing music for the new script.
		if (mPlayBackMusic.CheckPlayer()) {
			mPlayBackMusic.destroy();
		}
		mPlayBackMusic.prepareMusic(mContext, script.getMusicId(), null, mScript, mActivity);
		mTimer.set(0);
		mTimer.start();
		requestRender();
	}

	public void resumePreview() {
		Log.d(TAG, "resumePreview");
		if (mScript != null && mTimer.getTime() < mScript.getScriptTime()) {
			mIsPlayFin = false;
			mTimer.start();
			requestRender();
		}
	}

	/**
	 * Moves the play clock to progress_msec and draws that frame.
	 */
	public void seekTo(int progress_msec) {
		mTimer.set(progress_msec);
		requestRender();
	}

	public long getTime() {
		return mTimer.getTime();
	}

	/**
	 * Registers the listener notified on surface size changes and playback finish.
	 */
	public void setUpdateListener(MicroMovieListener updateListener) {
		mUpdateListener = updateListener;
	}

	public void setMusic(int progress_msec) {
		// A position past the end of the track pauses the music instead of seeking.
		if (progress_msec > mPlayBackMusic.getduration()) {
			mPlayBackMusic.pause();
		} else {
			mPlayBackMusic.seekTo(progress_msec);
			// Music restarts only if the preview is not paused and the current theme has music.
			if (!mPlayBackMusic.isPlaying() && !mActivity.checkPause()
					&& !mActivity.getNoneMusic(PreviewContext.getModeThemeName())) {
				mPlayBackMusic.start();
				requestRender();
			}
		}
	}

	public void setMusic(int progress_msec, int themeTotalTime) {
		// Bounded by the theme length rather than the track length. The seek is skipped for themes
		// without music.
		if (progress_msec > themeTotalTime) {
			mPlayBackMusic.pause();
		} else {
			if (!mActivity.getNoneMusic(PreviewContext.getModeThemeName()))
				mPlayBackMusic.seekTo(progress_msec);
			if (!mPlayBackMusic.isPlaying() && !mActivity.checkPause()
					&& !mActivity.getNoneMusic(PreviewContext.getModeThemeName())) {
				mPlayBackMusic.start();
				requestRender();
			}
		}
	}

	public void resetMusic(int currentPositionMS) {
		mPlayBackMusic.resetMusic(currentPositionMS);
	}

	public void resetTimer() {
		mPlayBackMusic.resetTimer();
	}

	public boolean isPlaying() {
		return mPlayBackMusic.isPlaying();
	}

	public boolean checkPlay() {
		return mPlayBackMusic.CheckPlayer();
	}

	public void setMusicVolume(float Volume) {
		mPlayBackMusic.setMusicVolume(Volume);
	}

	public void fadeOutMusic(int fadeTime, int initialVolume) {
		mPlayBackMusic.fadeOut(fadeTime, initialVolume);
	}

	public void fadeInMusic(int fadeTime, int initialVolume) {
		mPlayBackMusic.fadeIn(fadeTime, initialVolume);
	}

	public void setFadeIn(boolean FadeIn) {
		mPlayBackMusic.setFadeIn(FadeIn);
	}

	public void setFadeOut(boolean FadeOut) {
		mPlayBackMusic.setFadeOut(FadeOut);
	}

	public boolean CheckFadeIn() {
		return mPlayBackMusic.CheckFadeIn();
	}

	public boolean CheckFadeOut() {
		return mPlayBackMusic.CheckFadeOut();
	}

	public void playFinish() {
		if (mUpdateListener != null) {
			// playback finished
			mUpdateListener.doUpdate(3);
		}
	}

	public void resetControl() {
		mPlayBackMusic.destroy();
	}
}
