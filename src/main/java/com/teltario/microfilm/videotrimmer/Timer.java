/*
 * Process-wide playback clock for the trimmer. While playing, update adds the wall-clock time
 * since the last update or start. start jumps to the trim start on the first start and after
 * needToReset, and pause freezes the count. Seek bounds are clamped to the duration, so
 * setDuration must come first.
 */
package com.teltario.microfilm.videotrimmer;

import android.util.Log;

public class Timer {
    private static Timer sTimer;

    private long mLastUpdateTime;
    private long mDuration; // unit:ms

    private boolean mIsNeedToReset = false;
    private boolean mIsPlaying = false;

    private long mPlayingTime = 0;
    private long mSeekbarEndTimeMS = 0;
    private long mSeekbarStartTimeMS = 0;

    private boolean mIsFirstIn = true;

    private Timer() {
    }

    /**
     * Created on first use; after onDestroy the next call builds a fresh instance with every field
     * reset.
     */
    public static Timer getInstance() {
        if (sTimer == null) {
            sTimer = new Timer();
        }
        return sTimer;
    }

    public void setDuration(long milliSecond) {
        mDuration = milliSecond;
    }

    public synchronized void setSeekStartTime(long milliSecond) {
        // While the duration is still 0, any positive time clamps to 0.
        this.mSeekbarStartTimeMS = (milliSecond > mDuration) ? mDuration : milliSecond;
    }

    public synchronized void setSeekEndTime(long milliSecond) {
        this.mSeekbarEndTimeMS = (milliSecond > mDuration) ? mDuration : milliSecond;
    }

    public long getSeekStartTime() {
        return mSeekbarStartTimeMS;
    }

    public long getSeekEndTime() {
        return mSeekbarEndTimeMS;
    }

    public long getPlayingTime() {
        return mPlayingTime;
    }

    /**
     * Example: started at 5000 ms with a start bound of 1000 ms, an update at 5040 ms gives 1040
     * ms. Time between the last update and pause is not counted.
     */
    public void update() {
        if (mIsPlaying) {
            long time = System.currentTimeMillis();
            mPlayingTime += (time - mLastUpdateTime);
            mLastUpdateTime = time;
        }
    }

    public void needToReset() {
        Log.e("Timer", "needToReset");
        mIsNeedToReset = true;
    }

    public void start() {
        mIsPlaying = true;
        // Resetting the reference here keeps the paused interval out of the playing time.
        mLastUpdateTime = System.currentTimeMillis();
        if (mIsNeedToReset || mIsFirstIn) {
            mPlayingTime = mSeekbarStartTimeMS;
            mIsNeedToReset = false;
            mIsFirstIn = false;
        }
    }

    public void pause() {
        mIsPlaying = false;
    }

    public void refresh() {
        mPlayingTime = mSeekbarStartTimeMS;
    }

    public void onDestroy() {
        if (sTimer != null) {
            sTimer = null;
        }
    }
}
