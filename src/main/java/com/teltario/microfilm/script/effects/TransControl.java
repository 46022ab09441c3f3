/*
 * Describes one animated transition of a drawn element over a fixed duration, with start and end
 * values for position, scale, angle and alpha, an easing selector and a rotation mode. Each
 * animated value is computed from the elapsed time through getProgressByElapse and CalcTransition,
 * and getEffectMatrix combines them into a 4x4 OpenGL matrix of translation, scale and rotation.
 * Call setProcessGL before building matrices, because X positions and rotation pivots are
 * multiplied by the screen ratio it copies, and that ratio stays 1 until then. Rotation pivots
 * come only from setRotateAxis. The remaining setters just store background, run position, bound
 * and transition data for callers to read back.
 */
package com.teltario.microfilm.script.effects;

import android.opengl.Matrix;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.util.Easing;

public class TransControl {
    private final String TAG = "TransitionControl";
    /**
     * Multiplies every X position and pivot X. It stays 1 until setProcessGL copies the ratio, and
     * later changes to the ratio are not seen.
     */
    private float mScreenRatio = 1.0f;
    private int mShader = 2001;

    /**
     * Elapsed times are divided by this value, so progress reaches 1 once the elapsed time equals
     * it.
     */
    private int mDuration = 0;
    private int mPrevTime = 0;
    private float mStartX = 0.0f;
    private float mEndX = 0.0f;
    private float mStartY = 0.0f;
    private float mEndY = 0.0f;
    private float mStartAngle = 0.0f;
    private float mEndAngle = 0.0f;
    private float mStartScale = 1.0f;
    private float mEndScale = 1.0f;
    private float mStartAlpha= 1.0f;
    private float mEndAlpha = 1.0f;
    private int   mRotateType = 0;
    private int   mMask = 0;
    /**
     * Easing selector: 0 means linear interpolation in CalcTransition, and any other value is
     * passed to Easing.Easing.
     */
    private int   mUtil = 0;
    /**
     * Rotation pivot points, or the axis vector for type 10. They are set only through
     * setRotateAxis, so they remain 0 until it is called.
     */
    private float mRotateStartX_Axis = 0.0f;
    private float mRotateEndX_Axis = 0.0f;
    private float mRotateStartY_Axis = 0.0f;
    private float mRotateEndY_Axis = 0.0f;
    private float mRotateStartZ_Axis = 0.0f;
    private float mRotateEndZ_Axis = 0.0f;
    private boolean mIsShowBackGround = false;
    /**
     * Held by reference: the setter stores the caller's array and the getter returns that same
     * array, so edits on either side are shared.
     */
    private float[] mBackGroundColor = {1.0f, 1.0f, 1.0f, 1.0f};
    private boolean mTransition = false;
    /**
     * getRunPos returns this array itself, so a caller writing into the result changes this
     * object's state.
     */
    private float[] mRunPos = {1.0f, 1.0f};
    private int mBoundType = 0;
    // public constructor
    public TransControl(int duration, int shader
                      , float StartScale, float EndScale
                      , float StartAlpha, float EndAlpha
                      , float StartX, float EndX, float StartY, float EndY
                      , float StartAngle, float EndAngle
                      , int mask, int util, int RType){
        // The parameter order differs from the field order: scale, alpha, X, Y, angle, then mask,
        // easing and rotate type. Rotation axes are not taken here.
        mDuration = duration;
        mShader = shader;
        mStartX = StartX;
        mEndX = EndX;
        mStartY = StartY;
        mEndY = EndY;
        mStartAngle = StartAngle;
        mEndAngle = EndAngle;
        mStartScale = StartScale;
        mEndScale = EndScale;
        mStartAlpha = StartAlpha;
        mEndAlpha = EndAlpha;
        mMask = mask;
        mUtil = util;
        mRotateType = RType;
    }

    public void setProcessGL(ProcessGL processGL) {
        mScreenRatio = processGL.ScreenRatio;
    }

    public int getDuration(){
        return mDuration;
    }
    
    /**
     * Scales the duration and rounds to the nearest whole unit. For example, 1000 at speed 0.5
     * becomes 500, and 333 at 1.5 gives 499.5, which rounds to 500. Repeated calls compound the
     * factor.
     */
    public void updateDurationSpeed(float speed) {
        mDuration = Math.round(mDuration * speed);
    }

    public void setPrevTime(int time){
        mPrevTime = time;
    }

    public int getPrevTime() {
        return mPrevTime;
    }

    /**
     * False when alpha is 0 at both ends or scale is 0 at both ends, since the element can then
     * never appear. Alpha going from 0 to 0.5 still counts as shown.
     */
    public boolean IsShown(){
        return  !(mStartAlpha == 0 && mStartAlpha == mEndAlpha)
            && !(mStartScale == 0 && mStartScale == mEndScale);
    }

    /**
     * True when alpha or scale starts or ends at 0. On the first step it is also true when raw X
     * or Y falls outside [-1,1], or when the transformed origin lies beyond ±1 at elapse 0 or at
     * the full duration.
     */
    public boolean IsInOutTrans(boolean mIsFirstStep) {
        boolean mResult = false;
        if(mStartAlpha == 0 || mEndAlpha == 0) {
            mResult = true;
        }
        
        if(mStartScale == 0 || mEndScale == 0) {
            mResult = true;
        }
        
        if(mIsFirstStep) {
            if(Math.abs(mStartX) > 1 ||  Math.abs(mEndX) > 1) {
                mResult = true;
            }

            if(Math.abs(mStartY) > 1 ||  Math.abs(mEndY) > 1) {
                mResult = true;
            }
            
            if(!(mStartX == mEndX) || !(mStartY == mEndY) || !(mStartAngle == mEndAngle)
             || !(mStartScale == mEndScale) || !(mStartAlpha == mEndAlpha) ) {
                // The check runs only when some value changes. The origin is pushed through the
                // complete matrix at both ends, so its x and y include the ratio-scaled
                // translation and any pivot rotation from types 4 to 9.
                float[] mResult0 = {0f,0f,0f,1f};
                Matrix.multiplyMV(mResult0, 0, getEffectMatrix(0), 0, new float[]{0f,0f,0f,1f}, 0);
                if(Math.abs(mResult0[0]) > 1.0 || Math.abs(mResult0[1]) > 1.0) {
                     mResult = true;
                }
                float[] mResult1 = {0f,0f,0f,1f};
                Matrix.multiplyMV(mResult1, 0, getEffectMatrix(mDuration), 0, new float[]{0f,0f,0f,1f}, 0);
                if(Math.abs(mResult1[0]) > 1.0 ||  Math.abs(mResult1[1]) > 1.0) {
                     mResult = true;
                }
            }
        }

        return mResult;
    }
    
    public boolean IsStayState() {
        return (mStartX == mEndX) && (mStartY == mEndY);
    }

    public void setBackGroundColor(float[] mBGColor) {
        mBackGroundColor = mBGColor;
    }

    public void setShowBackGround(boolean show) {
        mIsShowBackGround = show;
    }

    public boolean IsShowBackGround() {
        return mIsShowBackGround;
    }

    public float[] getBackGroundColor() {
        return mBackGroundColor;
    }

    public void setTransition(boolean trans) {
        mTransition = trans;
    }

    public boolean getIsTransition() {
        return mTransition;
    }

    public void setRunPos(float mStart, float mEnd) {
        mRunPos[0] = mStart;
        mRunPos[1] = mEnd;
    }

    public float[] getRunPos() {
        return mRunPos;
    }

    public void setBoundType(int type) {
        mBoundType = type;
    }

    public int getBoundType() {
        return mBoundType;
    }

    public int getMaskType(){
        return mMask;
    }
    /**
     * Returns mStart moved toward mEnd by mDistance times progress, or by the Easing offset when
     * mUtil is nonzero. The direction comes from comparing mStart with mEnd, so callers pass an
     * absolute distance. A distance of 0 returns mStart unchanged. Example: start 2, end 0.5,
     * distance 1.5 and linear progress 0.4 give 2 - 0.6 = 1.4.
     */
    private float CalcTransition(float mStart, float mEnd, float mDistance, long elapse) {
        if(mDistance > 0) {
            if(mUtil != 0) {
                if(mStart > mEnd) {
                    // Easing receives the current time as mDuration times the clamped progress, so
                    // any elapsed time past the duration is held at the end value.
                    mStart -= Easing.Easing(mUtil,
                                          mDuration * getProgressByElapse(elapse),
                                          0, mDistance, mDuration);
                } else {
                    mStart += Easing.Easing(mUtil,
                                          mDuration * getProgressByElapse(elapse),
                                          0, mDistance, mDuration);
                }
            } else {
                if(mStart > mEnd) {
                    mStart -= mDistance * getProgressByElapse(elapse);
                } else {
                    mStart += mDistance * getProgressByElapse(elapse);
                }
            }
        }
        return mStart;
    }

    /**
     * Clamped to [0,1]. For example, duration 1000 gives 0.25 at elapse 250 and 1 at elapse 1500.
     * With zero duration, a positive elapse gives 1, while elapse 0 gives 0/0, which is NaN and
     * passes both checks unchanged.
     */
    public float getProgressByElapse(long elapse){
        float progress = (float) elapse / (float) (mDuration);
        if(progress > 1){
            progress = 1f;
        } else if(progress < 0){
            progress = 0f;
        }
        return progress;
    }
   
    /**
     * Matrix post-multiplies, so a vertex is rotated first, then scaled, then translated. Example:
     * scale 0.5 and translation x 0.3 map point (1,0) to (0.8,0). The Z scale is 0, which flattens
     * depth after rotation.
     */
    public float[] getEffectMatrix(long elapse){
        float[] mMVPMatrix = new float[16];        
        Matrix.setIdentityM(mMVPMatrix, 0);
        Matrix.translateM(mMVPMatrix, 0, getTransitionX(elapse), getTransitionY(elapse), 0);
        float mScale = getScaleValues(elapse);
        Matrix.scaleM(mMVPMatrix, 0, mScale, mScale, 0);
        mMVPMatrix = getRotate(mMVPMatrix, elapse);
        return mMVPMatrix;
    }

    /**
     * Only the translation is inverted, which yields a translate by the negated offset. Scale and
     * rotation are then appended without inversion.
     */
    public float[] getIEffectMatrix(long elapse){
        float[] mMVPMatrix = new float[16];
        Matrix.setIdentityM(mMVPMatrix, 0);
        Matrix.translateM(mMVPMatrix, 0, getTransitionX(elapse), getTransitionY(elapse), 0);
        Matrix.invertM(mMVPMatrix, 0, mMVPMatrix, 0);
        float mScale = getScaleValues(elapse);
        Matrix.scaleM(mMVPMatrix, 0, mScale, mScale, 0);
        mMVPMatrix = getRotate(mMVPMatrix, elapse);
        return mMVPMatrix;
    }

    /**
     * Appends the rotation for mRotateType to the given matrix in place and returns the same
     * array. Type 0, or any value not listed, leaves the matrix unchanged.
     */
    public float[] getRotate(float[] mMVPMatrix, long elapse) {
        switch(mRotateType){
            // 1-3: rotate around the X, Y or Z axis through the origin
            case 1:
                Matrix.rotateM(mMVPMatrix, 0, getRotateValues(elapse), 1, 0, 0);
                break;
            case 2:
                Matrix.rotateM(mMVPMatrix, 0, getRotateValues(elapse), 0, 1, 0);
                break;
            case 3:
                Matrix.rotateM(mMVPMatrix, 0, getRotateValues(elapse), 0, 0, 1);
                break;
            // 4-6: rotate around an axis through the fixed start point
            case 4:
                // Moving to the pivot, rotating and moving back makes the turn happen around the
                // pivot instead of the origin. Y is negated and X is scaled by the ratio, matching
                // getTransitionY and getTransitionX.
                Matrix.translateM(mMVPMatrix, 0, mRotateStartX_Axis*mScreenRatio, -mRotateStartY_Axis, mRotateStartZ_Axis);
                Matrix.rotateM(mMVPMatrix, 0, getRotateValues(elapse), 1, 0, 0);
                Matrix.translateM(mMVPMatrix, 0, -mRotateStartX_Axis*mScreenRatio, mRotateStartY_Axis, -mRotateStartZ_Axis);
                break;
            case 5:
                Matrix.translateM(mMVPMatrix, 0, mRotateStartX_Axis*mScreenRatio, -mRotateStartY_Axis, mRotateStartZ_Axis);
                Matrix.rotateM(mMVPMatrix, 0, getRotateValues(elapse), 0, 1, 0);
                Matrix.translateM(mMVPMatrix, 0, -mRotateStartX_Axis*mScreenRatio, mRotateStartY_Axis, -mRotateStartZ_Axis);
                break;
            case 6:
                Matrix.translateM(mMVPMatrix, 0, mRotateStartX_Axis*mScreenRatio, -mRotateStartY_Axis, mRotateStartZ_Axis);
                Matrix.rotateM(mMVPMatrix, 0, getRotateValues(elapse), 0, 0, 1);
                Matrix.translateM(mMVPMatrix, 0, -mRotateStartX_Axis*mScreenRatio, mRotateStartY_Axis, -mRotateStartZ_Axis);
                break;
            // 7-9: rotate around an axis through a point moving from start to end
            case 7:
                {
                    float mStartX = mRotateStartX_Axis*mScreenRatio;
                    float mEndX = mRotateEndX_Axis*mScreenRatio;
                    float mSizeX = Math.abs(mRotateStartX_Axis - mRotateEndX_Axis)*mScreenRatio;
                    // The pivot travels with the same progress and easing as the other animated
                    // values. For example, pivot X from 0 to 1 at linear progress 0.5 and ratio
                    // 1.5 lands at 0.75.
                    float mX = CalcTransition(mStartX, mEndX, mSizeX, elapse);
                    float mY = CalcTransition(mRotateStartY_Axis, mRotateEndY_Axis, Math.abs(mRotateStartY_Axis - mRotateEndY_Axis), elapse);
                    float mZ = CalcTransition(mRotateStartZ_Axis, mRotateEndZ_Axis, Math.abs(mRotateStartZ_Axis - mRotateEndZ_Axis), elapse);
                    Matrix.translateM(mMVPMatrix, 0, mX, -mY, mZ);
                    Matrix.rotateM(mMVPMatrix, 0, getRotateValues(elapse), 1, 0, 0);
                    Matrix.translateM(mMVPMatrix, 0, -mX, mY, -mZ);
                }
                break;
            case 8:
                {
                    float mStartX = mRotateStartX_Axis*mScreenRatio;
                    float mEndX = mRotateEndX_Axis*mScreenRatio;
                    float mSizeX = Math.abs(mRotateStartX_Axis - mRotateEndX_Axis)*mScreenRatio;
                    float mX = CalcTransition(mStartX, mEndX, mSizeX, elapse);
                    float mY = CalcTransition(mRotateStartY_Axis, mRotateEndY_Axis, Math.abs(mRotateStartY_Axis - mRotateEndY_Axis), elapse);
                    float mZ = CalcTransition(mRotateStartZ_Axis, mRotateEndZ_Axis, Math.abs(mRotateStartZ_Axis - mRotateEndZ_Axis), elapse);
                    Matrix.translateM(mMVPMatrix, 0, mX, -mY, mZ);
                    Matrix.rotateM(mMVPMatrix, 0, getRotateValues(elapse), 0, 1, 0);
                    Matrix.translateM(mMVPMatrix, 0, -mX, mY, -mZ);
                }
                break;
            case 9:
                {
                    float mStartX = mRotateStartX_Axis*mScreenRatio;
                    float mEndX = mRotateEndX_Axis*mScreenRatio;
                    float mSizeX = Math.abs(mRotateStartX_Axis - mRotateEndX_Axis)*mScreenRatio;
                    float mX = CalcTransition(mStartX, mEndX, mSizeX, elapse);
                    float mY = CalcTransition(mRotateStartY_Axis, mRotateEndY_Axis, Math.abs(mRotateStartY_Axis - mRotateEndY_Axis), elapse);
                    float mZ = CalcTransition(mRotateStartZ_Axis, mRotateEndZ_Axis, Math.abs(mRotateStartZ_Axis - mRotateEndZ_Axis), elapse);
                    Matrix.translateM(mMVPMatrix, 0, mX, -mY, mZ);
                    Matrix.rotateM(mMVPMatrix, 0, getRotateValues(elapse), 0, 0, 1);
                    Matrix.translateM(mMVPMatrix, 0, -mX, mY, -mZ);
                }
                break;
            // 10: rotate around the given start axis vector
            case 10:
                // Here the start values act as an axis direction through the origin, not as a
                // point. The angle still animates from mStartAngle to mEndAngle.
                Matrix.rotateM(mMVPMatrix, 0, getRotateValues(elapse), mRotateStartX_Axis, mRotateStartY_Axis, mRotateStartZ_Axis);
                break;
        }
        return mMVPMatrix;
    }

    /**
     * Example: X from -1 to 1 with ratio 1.5 becomes -1.5 to 1.5 with distance 3, so linear
     * progress 0.5 gives 0.
     */
    public float getTransitionX(long elapse){
        float mStartX = (this.mStartX)*mScreenRatio;
        float mEndX = (this.mEndX)*mScreenRatio;
        float mSizeX = Math.abs(this.mStartX - this.mEndX)*mScreenRatio;
        return CalcTransition(mStartX, mEndX, mSizeX, elapse);
   }

    /**
     * Y values are negated before interpolation and are not scaled by the ratio, so a positive
     * configured Y gives a negative GL translation.
     */
    public float getTransitionY(long elapse){
        float mStartY = -(this.mStartY);
        float mEndY = -(this.mEndY);
        float mSizeY = Math.abs(mStartY - mEndY);
        return CalcTransition(mStartY, mEndY, mSizeY, elapse);
    }
  
    public float getScaleValues(long elapse){
        return CalcTransition(mStartScale, mEndScale, Math.abs(mStartScale - mEndScale), elapse);
    }

    public float getRotateValues(long elapse){
        return CalcTransition(mStartAngle, mEndAngle, Math.abs(mStartAngle - mEndAngle), elapse);
    }

    /**
     * Always linear in progress, whatever mUtil is. For example, alpha from 1 to 0 at progress
     * 0.25 gives 0.75.
     */
    public float getAlpha(long elapse){
        return mStartAlpha-(mStartAlpha-mEndAlpha)*getProgressByElapse(elapse);
    }

    public float getScaleSize(long elapse){
        return getScaleValues(elapse);
    }

    public int getRotateType() {
        return mRotateType;
    }

    public int getShader() {
        return mShader;
    }

    /**
     * Start values are applied only from a 3-element array. End values are applied only when start
     * was applied and end has the same length; otherwise the previous end values, initially 0,
     * remain.
     */
    public void setRotateAxis(float[] mStart, float[] mEnd) {
        if(mStart != null && mStart.length == 3) {
            mRotateStartX_Axis = mStart[0];
            mRotateStartY_Axis = mStart[1];
            mRotateStartZ_Axis = mStart[2];
          
            if(mEnd != null && mStart.length == mEnd.length) {
                mRotateEndX_Axis = mEnd[0];
                mRotateEndY_Axis = mEnd[1];
                mRotateEndZ_Axis = mEnd[2];
            }
        }
    }

    public int getUtil() {
        return mUtil;
    }
}
