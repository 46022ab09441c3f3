/*
 * Samples an alpha keyframe track at a given time; alpha is 1 when the track is empty and 0 before
 * the first update.
 */
package com.teltario.microfilm.engine.controller;

public class VisibilityController {
    private transient float mAlpha;
    private transient FloatInterpolator mAlphaController = new FloatInterpolator();

    public void update(float timeSec) {
        mAlpha = mAlphaController.getParams(timeSec);
        mAlpha = mAlpha == Float.MIN_VALUE ? 1 : mAlpha;
    }

    public FloatInterpolator getInterpolator() {
        return mAlphaController;
    }

    public float getAlpha() {
        return mAlpha;
    }
}
