/*
 * A playback clock kept in microseconds; while playing, update adds the real time that has passed
 * since the last update or start, and getTime reports it in milliseconds.
 */
package com.teltario.microfilm.engine;

public class Timer {
    private long mTimeUs;
    private long mLastUpdateTimeUs;
    private boolean mIsPlaying;

    public void start() {
        mIsPlaying = true;
        // Resetting the reference point here means time spent paused is never added.
        mLastUpdateTimeUs = System.nanoTime() / 1000;
    }

    public void pause() {
        mIsPlaying = false;
    }

    /**
     * Only the position changes; the playing state and the reference point stay as they are.
     */
    public void set(long millisecond) {
        mTimeUs = millisecond * 1000;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public long getTime() {
        return mTimeUs / 1000;
    }

    public void update() {
        if (mIsPlaying) {
            long nowTimeUs = System.nanoTime() / 1000;
            mTimeUs += nowTimeUs - mLastUpdateTimeUs;
            mLastUpdateTimeUs = nowTimeUs;
        }
    }
}
