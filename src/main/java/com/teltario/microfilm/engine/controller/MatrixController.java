/*
 * Holds seven keyframe tracks for shift, scale and rotation about three axes, and caches their
 * values sampled at one time. update(sec) fills the cache that the getters return, so getters show
 * the state of the last update, and every value, scale included, is 0 before the first one. The
 * interpolator accessors return the live tracks, so keyframes added to them take effect at the
 * next update.
 */
package com.teltario.microfilm.engine.controller;

public class MatrixController {
    /**
     * Values sampled by the last update call.
     */
    private transient float mNowShiftX;
    private transient float mNowShiftY;
    private transient float mNowScaleX;
    private transient float mNowScaleY;
    private transient float mNowRotationX;
    private transient float mNowRotationY;
    private transient float mNowRotationZ;

    private transient FloatInterpolator mShiftX = new FloatInterpolator();
    private transient FloatInterpolator mShiftY = new FloatInterpolator();
    private transient FloatInterpolator mScaleX = new FloatInterpolator();
    private transient FloatInterpolator mScaleY = new FloatInterpolator();
    private transient FloatInterpolator mRotationX = new FloatInterpolator();
    private transient FloatInterpolator mRotationY = new FloatInterpolator();
    private transient FloatInterpolator mRotationZ = new FloatInterpolator();

    /**
     * Each track is sampled at the same time, so all seven values in the cache belong to one
     * moment.
     */
    public void update(float sec) {
        float shiftX = mShiftX.getParams(sec);
        // An empty track gives 0 shift; a keyframe whose value equals Float.MIN_VALUE is also read
        // as empty.
        mNowShiftX = shiftX == Float.MIN_VALUE ? 0 : shiftX;
        float shiftY = mShiftY.getParams(sec);
        mNowShiftY = shiftY == Float.MIN_VALUE ? 0 : shiftY;
        float scaleX = mScaleX.getParams(sec);
        // An empty scale track gives 1, the identity scale, instead of 0.
        mNowScaleX = scaleX == Float.MIN_VALUE ? 1 : scaleX;
        float scaleY = mScaleY.getParams(sec);
        mNowScaleY = scaleY == Float.MIN_VALUE ? 1 : scaleY;
        float rotationX = mRotationX.getParams(sec);
        // An empty rotation track gives no rotation.
        mNowRotationX = rotationX == Float.MIN_VALUE ? 0 : rotationX;
        float rotationY = mRotationY.getParams(sec);
        mNowRotationY = rotationY == Float.MIN_VALUE ? 0 : rotationY;
        float rotationZ = mRotationZ.getParams(sec);
        mNowRotationZ = rotationZ == Float.MIN_VALUE ? 0 : rotationZ;
    }

    public float getShiftX() {
        return mNowShiftX;
    }

    public float getShiftY() {
        return mNowShiftY;
    }

    public float getScaleX() {
        return mNowScaleX;
    }

    public float getScaleY() {
        return mNowScaleY;
    }

    public float getRotationX() {
        return mNowRotationX;
    }

    public float getRotationY() {
        return mNowRotationY;
    }

    public float getRotationZ() {
        return mNowRotationZ;
    }

    /**
     * Returns the live track, not a copy.
     */
    public FloatInterpolator shiftXInterpolator() {
        return mShiftX;
    }

    public FloatInterpolator shiftYInterpolator() {
        return mShiftY;
    }

    public FloatInterpolator scaleXInterpolator() {
        return mScaleX;
    }

    public FloatInterpolator scaleYInterpolator() {
        return mScaleY;
    }

    public FloatInterpolator rotationXInterpolator() {
        return mRotationX;
    }

    public FloatInterpolator rotationYInterpolator() {
        return mRotationY;
    }

    public FloatInterpolator rotationZInterpolator() {
        return mRotationZ;
    }
}
