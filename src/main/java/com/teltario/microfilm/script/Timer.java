package com.teltario.microfilm.script;

import android.app.Activity;

import com.teltario.microfilm.app.ProcessGL;

/**
 * Clock of one timeline element: the time elapsed since the element started, which the script
 * sets for every frame and the loaders and shaders read. Not the player's clock
 * (engine.Timer) nor the trimmer's.
 */
public class Timer {
    // The activity and the renderer the element is drawn for.
    private Activity mActivity;
    private ProcessGL mProcessGL;
    private int mTotal;
    private long mElapse;

    public Timer(Activity activity, ProcessGL processGL) {
        mActivity = activity;
        mProcessGL = processGL;
    }

    /**
     * The element's duration in ms, the sum of its transitions.
     */
    public void setTotal(int total) {
        mTotal = total;
    }

    public void setElapse(long elapse) {
        mElapse = elapse;
    }

    /**
     * Not clamped to the total: past it the effect has no transition, and nothing is drawn.
     */
    public long getElapse() {
        return mElapse;
    }
}
