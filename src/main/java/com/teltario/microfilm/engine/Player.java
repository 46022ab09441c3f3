/*
 * Drives playback of a MixRenderer against a Timer. Once ready() lifts the draw suspension, drawGL
 * advances the timer each frame, renders at its time and reports the change to listeners. play
 * starts the timer and decoding on a background thread after any running seek thread ends, and
 * pause stops both at once. seekTo hands targets to one SeekToThread at a time, and that thread
 * keeps applying the latest target posted under the Player lock until none is pending. Listeners
 * are called on whichever thread triggers the event: the GL thread, the play thread or the seek
 * thread.
 */
package com.teltario.microfilm.engine;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.engine.texture.TextureHolder;

import java.util.ArrayList;
import java.util.List;

public class Player {
    private static final String TAG = Player.class.getSimpleName();
    private Timer mTimer;
    private MixRenderer mRenderer;
    private List<PlayerCallBack> mListeners;
    private Thread mSeekToThread;
    private long mOldTime;
    /**
     * Latest seek target not yet taken by a seek thread, or -1 when none is pending; read and
     * cleared under the Player lock.
     */
    private volatile long mNextSeekTo = -1;
    /** True while a seek thread is taking targets; guarded by this. */
    private boolean mIsSeeking;

    /**
     * Drawing starts suspended, so drawGL does nothing until ready() is called.
     */
    private boolean mIsSuspendDraw = true;
    /**
     * Set by pause and cleared by play; the play thread reads it again after waiting, so a pause
     * issued in the meantime stops the start.
     */
    private boolean mIsPause;

    public Player(MixRenderer renderer) {
        mRenderer = renderer;
        mTimer = new Timer();
        mListeners = new ArrayList<>();
    }

    public MixRenderer getRenderer() {
        return mRenderer;
    }

    public void registerListener(PlayerCallBack listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(PlayerCallBack listener) {
        mListeners.remove(listener);
    }

    public long getTime() {
        return mTimer.getTime();
    }

    /**
     * The timer is advanced before rendering so the frame and the time reported to listeners are
     * the same value.
     */
    public void drawGL() {
        if (!mIsSuspendDraw) {
            mTimer.update();
            mRenderer.drawGL(getTime());
            notifyTimeChanged();
        }
    }

    public void play() {
        MicroFilmImpl.debugLog('e', TAG, "(debugPlay) ", "1. play:(L:64) ", null);
        mIsPause = false;
        mRenderer.setStartState();
        // Starting runs off the caller's thread because it may have to wait for a seek to finish,
        // so the timer starts from the sought position.
        new Thread() {
            @Override
            public void run() {
                MicroFilmImpl.debugLog('i', TAG, "(debugPlay) ", "play at: " + getTime() + ", mIsPause = " + mIsPause + ", mSeekToThread != null ? " + (mSeekToThread != null), null);
                if (!mIsPause && mSeekToThread != null && mSeekToThread.isAlive()) {
                    try {
                        mSeekToThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                MicroFilmImpl.debugLog('i', TAG, "(debugPlay) ", "1.2 run:(L:87) join mSeekToThread done", null);
                // Checked again because pause() may have run while this thread waited on the seek
                // thread.
                if (!mIsPause) {
                    mTimer.start();
                    mRenderer.startDecode(false);
                    notifyStatusChanged(false);
                }
            }
        }.start();
    }

    public void pause() {
        MicroFilmImpl.debugLog('e', TAG, "(debugPlay) ", "0. pause:(L:102) at: " + getTime(), null);
        mIsPause = true;
        mTimer.pause();
        mRenderer.stopDecode();
        notifyStatusChanged(true);
    }

    public synchronized void seekTo(long timeMs) {
        MicroFilmImpl.debugLog('e', TAG, "(debugPlay) ", "seekTo:(L:111) timeMs = " + timeMs, null);
        mNextSeekTo = timeMs;
        // A running seek thread picks up mNextSeekTo when its current seek ends, so no second
        // thread is started. A thread that ended without clearing mIsSeeking (a negative target
        // or an exception) is replaced.
        if (mIsSeeking && mSeekToThread.isAlive()) {
            MicroFilmImpl.debugLog('w', TAG, "(debugPlay) ", "seekTo:(L:109) FAIL", null);
        } else {
            // The new thread takes the target and the field is reset to -1, so the thread's loop
            // does not repeat it. Example: seekTo(500) starts a thread at 500; seekTo(800) during
            // that seek only stores 800; the thread then seeks to 800, reads -1, clears mIsSeeking
            // and ends.
            mIsSeeking = true;
            mSeekToThread = new SeekToThread(mNextSeekTo);
            mNextSeekTo = -1;
            mSeekToThread.start();
        }
    }

    public boolean isPlaying() {
        return mTimer.isPlaying();
    }

    public List<TextureHolder> getTextureList() {
        return mRenderer.getTextureList();
    }

    public void onSizeChanged(int w, int h) {
        mRenderer.onSizeChanged(w, h);
    }

    private void notifyStatusChanged(boolean isPause) {
        for (PlayerCallBack listener : mListeners) {
            listener.onStatusChanged(this, isPause);
        }
    }

    /**
     * oldTime is the time passed on the previous call, 0 on the first.
     */
    private void notifyTimeChanged() {
        long time = getTime();
        for (PlayerCallBack listener : mListeners) {
            listener.onTimeChanged(time, mOldTime);
        }
        mOldTime = time;
    }

    public void ready() {
        mIsSuspendDraw = false;
    }

    public void cancel() {
        mIsSuspendDraw = true;
    }

    public interface PlayerCallBack {
        void onStatusChanged(Player player, boolean isPause);

        void onTimeChanged(long time, long oldTime);

        void onSeekStart();

        void onSeekDone();
    }

    /**
     * Seeks run off the caller's thread; each target sets the timer and then asks the renderer to
     * seek.
     */
    private class SeekToThread extends Thread {
        private long timeMs;

        private SeekToThread(long timeMs) {
            this.timeMs = timeMs;
        }

        @Override
        public void run() {
            while (timeMs >= 0) {
                for (PlayerCallBack listener : mListeners) {
                    listener.onSeekStart();
                }
                mTimer.set(timeMs);
                mRenderer.seekTo(timeMs);
                // Taking the next target and clearing mIsSeeking under the same lock as seekTo
                // means a new target is either picked up by this loop or, once the flag is
                // cleared, starts a new thread.
                synchronized (Player.this) {
                    timeMs = mNextSeekTo;
                    mNextSeekTo = -1;
                    if (timeMs < 0) {
                        mIsSeeking = false;
                    }
                }
            }

            // onSeekStart fires for each target, but onSeekDone fires once, after the last queued
            // target.
            for (PlayerCallBack listener : mListeners) {
                listener.onSeekDone();
            }
        }
    }
}
