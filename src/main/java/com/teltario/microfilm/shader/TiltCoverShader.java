/*
 * Draws one textured element quad with a program built from raw vertex and fragment shader
 * resources, and drives a transition through shader uniforms. The constructor compiles the program
 * and caches its attribute and uniform locations once. drawRender then reads the element's current
 * TransControl from its timer and sets the texture, optional blend texture, transition and alpha
 * uniforms. It then builds the final matrix and draws. When the bound type is 601 and the scale is
 * above 1, a zoomed texture window and getEffectMatrix's translate-and-rotate matrix replace the
 * element's coordinates and model-view matrix.
 */
package com.teltario.microfilm.shader;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.draw.GLUtil;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.script.effects.TransControl;
import com.teltario.microfilm.util.Easing;
import com.teltario.microfilm.util.LoadTexture;
import com.teltario.microfilm.util.LoaderCache;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TiltCoverShader extends Shader {
    /**
     * Compiles and links the program right away, so construction has to happen on a thread with a
     * current GL context.
     */
    public TiltCoverShader(PreviewContext ctx, ProcessGL mProcessGL) {
        super(ctx);
        this.mProcessGL = mProcessGL;
        CreateProgram();
    }

    private int mProgram;

    private int mSamplerHandle;
    private int mSamplerBlendHandle;

    private int mTextureHandle;
    private int mPositionHandle;
    private int mMVMMatrixHandle;
    private int mMVPMatrixHandle;
    private int mResolutionHandle;
    private int mAlphaHandle;

    private int mThemeHandle;
    private int mTransTypeHandle;

    private int mSizeHandle;
    private int mReverseHandle;
    private int mImageRatioHandle;

    /**
     * Scratch matrices reused by every drawRender call; mMVPMatrix first holds view times model,
     * then the full projection product.
     */
    private float[] mMVPMatrix = new float[16];
    private float[] mTempMatrix = new float[16];

    private ProcessGL mProcessGL;

    /**
     * Does nothing unless the element's effect has a TransControl for the current elapsed time.
     * Progress, scale, alpha and transform values are all taken at the time since that
     * TransControl's previous time.
     */
    public void drawRender(float[] mMVMatrix, float[] mViewMatrix, float[] mProjMatrix,
            LoadTexture.TextureData mTextureID,
            ElementInfo mElement, int mTransType) {
        final long timer = mElement.timer.getElapse();
        final TransControl mTrans = mElement.effect.getTrans(timer);

        if (mTrans != null) {
            GLES20.glUseProgram(mProgram);

            // Bind texture
            GLES20.glActiveTexture(mTextureID.mTextureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID.mTextureName);
            // The sampler uniform receives mTextureID.mTextureID while the unit activated above is
            // mTextureUnit; both have to refer to the same texture unit for the shader to sample
            // this texture.
            GLES20.glUniform1i(mSamplerHandle, mTextureID.mTextureID);

            // The blend texture is bound only when blend mode is on and cache entry 5 exists;
            // mTheme then carries the blend draw type, otherwise it is set to 0.
            if (mProcessGL.UseBlendMode(true)
                    && LoaderCache.get(5) != null) {

                // Use the blend texture as theme
                GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
                        mProcessGL.mBlendingTextureID.mTextureName);
                GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
                GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
            } else {
                GLES20.glUniform1f(mThemeHandle, 0.0f);
            }

            if (mTrans.getIsTransition()) {
                final float mImageRatio = mProcessGL.ScreenRatio;
                final float mProgress = mTrans.getProgressByElapse(timer - mTrans.getPrevTime());
                // The eased progress is shifted by -1, so an easing result between 0 and 2 gives
                // an mSize between -1 and 1.
                final float mRedius = -1.0f + Easing.Easing(mTrans.getUtil(), mProgress, 0, 2.0f,
                        1);
                // Transition codes 118 to 125 map to mTransType values 1 to 8; outside a
                // transition mTransType is set to 0.
                switch (mTransType) {
                    case 118:
                        GLES20.glUniform1f(mTransTypeHandle, 1.0f);
                        break;
                    case 119:
                        GLES20.glUniform1f(mTransTypeHandle, 2.0f);
                        break;
                    case 120:
                        GLES20.glUniform1f(mTransTypeHandle, 3.0f);
                        break;
                    case 121:
                        GLES20.glUniform1f(mTransTypeHandle, 4.0f);
                        break;
                    case 122:
                        GLES20.glUniform1f(mTransTypeHandle, 5.0f);
                        break;
                    case 123:
                        GLES20.glUniform1f(mTransTypeHandle, 6.0f);
                        break;
                    case 124:
                        GLES20.glUniform1f(mTransTypeHandle, 7.0f);
                        break;
                    case 125:
                        GLES20.glUniform1f(mTransTypeHandle, 8.0f);
                        break;
                }
                // Mask type 9 sets mReverse to 1; every other mask type gives 0.
                if (mTrans.getMaskType() == 9) {
                    GLES20.glUniform1f(mReverseHandle, 1.0f);
                } else {
                    GLES20.glUniform1f(mReverseHandle, 0.0f);
                }
                GLES20.glUniform1f(mSizeHandle, mRedius);
                GLES20.glUniform1f(mImageRatioHandle, mImageRatio);
            } else {
                // Outside a transition all four transition uniforms are reset to 0, since uniform
                // values persist in the program and would otherwise carry over from an earlier
                // draw.
                GLES20.glUniform1f(mSizeHandle, 0.0f);
                GLES20.glUniform1f(mImageRatioHandle, 0.0f);
                GLES20.glUniform1f(mReverseHandle, 0.0f);
                GLES20.glUniform1f(mTransTypeHandle, 0.0f);
            }

            // Starts from the element's own texture coordinates; only the scaled bound-601 case
            // below replaces them with a freshly allocated buffer.
            FloatBuffer mSTextureCoords = mElement.mSTextureCoords;
            final int mBound = mTrans.getBoundType();
            if (mBound == 601) {
                float scaleSize = mTrans.getScaleSize(timer - mTrans.getPrevTime());
                float nCenterX = mElement.mCenterX;
                float nCenterY = mElement.mCenterY;

                // Keep the zoomed texture window inside [0, 1]
                if (mElement.mCenterX - (mElement.textW / 2) < 0) {
                    nCenterX = mElement.mCenterX + Math
                            .abs(mElement.mCenterX - (mElement.textW / 2));
                }

                if (mElement.mCenterX + (mElement.textW / 2) > 1) {
                    nCenterX = mElement.mCenterX - Math
                            .abs(mElement.mCenterX + (mElement.textW / 2) - 1);
                }

                if (mElement.mCenterY - (mElement.textH / 2) < 0) {
                    nCenterY = mElement.mCenterY + Math
                            .abs(mElement.mCenterY - (mElement.textH / 2));
                }

                if (mElement.mCenterY + (mElement.textH / 2) > 1) {
                    nCenterY = mElement.mCenterY - Math
                            .abs(mElement.mCenterY + (mElement.textH / 2) - 1);
                }

                // The half-size shrinks with the scale: textW 0.6 at scaleSize 2 gives TWidth
                // 0.15, so around center 0.3 the window runs from 0.15 to 0.45, inside the
                // unscaled window the clamping above kept within 0 to 1.
                final float TWidth = (mElement.textW / scaleSize) / 2;
                final float THeight = (mElement.textH / scaleSize) / 2;

                // At a scale of 1 or below, the original coordinates and model-view matrix are
                // kept. Above 1, the four corners follow the quad's triangle-strip order, and the
                // effect matrix replaces the model-view matrix.
                if (scaleSize > 1) {
                    float[] mScaleTextCoordsData = {nCenterX - TWidth, nCenterY - THeight,
                            nCenterX + TWidth, nCenterY - THeight,
                            nCenterX - TWidth, nCenterY + THeight,
                            nCenterX + TWidth, nCenterY + THeight};
                    mSTextureCoords = ByteBuffer.allocateDirect(mScaleTextCoordsData.length * 4)
                            .order(ByteOrder.nativeOrder()).asFloatBuffer();
                    ((Buffer) mSTextureCoords.put(mScaleTextCoordsData)).position(0);
                    Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, getEffectMatrix(
                            mTrans, timer - mTrans.getPrevTime()), 0);
                } else {
                    Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mMVMatrix, 0);
                }

            } else {
                Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mMVMatrix, 0);
            }

            GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0,
                    mSTextureCoords);
            GLES20.glEnableVertexAttribArray(mTextureHandle);
            ((Buffer) mElement.mSVertices).position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0,
                    mElement.mSVertices);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
            // Pass alpha
            GLES20.glUniform1f(mAlphaHandle, mTrans.getAlpha(timer - mTrans.getPrevTime()));
            // Pass resolution
            GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth,
                    mProcessGL.ScreenHeight);
            // Cal result matrix
            Matrix.multiplyMM(mTempMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);
            // Matrix.multiplyMM gives undefined results when the result array overlaps an input,
            // so the product goes to mTempMatrix first and is copied back.
            System.arraycopy(mTempMatrix, 0, mMVPMatrix, 0, 16);
            // uMVMMatrix always receives the caller's model-view matrix, even when the effect
            // matrix was used to build uMVPMatrix.
            GLES20.glUniformMatrix4fv(mMVMMatrixHandle, 1, false, mMVMatrix, 0);
            GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
            // Draw the element
            GLES20.glEnable(GLES20.GL_BLEND);
            // Color uses ordinary source-alpha-over blending while source alpha is added to
            // destination alpha; blending is switched off again after the draw so later draws
            // start with it disabled.
            GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                    GLES20.GL_ONE, GLES20.GL_ONE);
            // Four vertices drawn as a triangle strip form the element's quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisable(GLES20.GL_BLEND);
            checkGlError("TiltCoverShader");
        }
    }

    /**
     * Builds a new matrix on each call: a translation by the TransControl's X and Y values at the
     * given time, then a rotation of getRotateValues degrees about X, Y or Z for rotate types 1, 2
     * or 3. Any other type leaves only the translation.
     */
    public float[] getEffectMatrix(TransControl mTrans, long timer) {
        float[] mResultMVPMatrix = new float[16];
        Matrix.setIdentityM(mResultMVPMatrix, 0);
        Matrix.translateM(mResultMVPMatrix, 0, mTrans.getTransitionX(timer),
                mTrans.getTransitionY(timer), 0);
        switch (mTrans.getRotateType()) {
            case 1:
                Matrix.rotateM(mResultMVPMatrix, 0, mTrans.getRotateValues(timer), 1, 0, 0);
                break;
            case 2:
                Matrix.rotateM(mResultMVPMatrix, 0, mTrans.getRotateValues(timer), 0, 1, 0);
                break;
            case 3:
                Matrix.rotateM(mResultMVPMatrix, 0, mTrans.getRotateValues(timer), 0, 0, 1);
                break;
        }
        return mResultMVPMatrix;
    }

    private void CreateProgram() {
        int mVShader = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
        int mFShader = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());
        checkGlError("TiltCoverShader");

        // When linking returns 0 the error is logged and the locations are never looked up, so
        // every handle stays at 0.
        mProgram = GLUtil.createAndLinkProgram(mVShader, mFShader);
        if (mProgram == 0) {
            Log.e("TiltCoverShader", "mProgram is 0");
            return;
        }

        // Get uniform/attribute parameter from shader
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
        mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram, "TextureBlend");
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        mMVMMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVMMatrix");
        mResolutionHandle = GLES20.glGetUniformLocation(mProgram, "resolution");
        mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "mAlpha");

        // Theme handle
        mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");
        mTransTypeHandle = GLES20.glGetUniformLocation(mProgram, "mTransType");
        mSizeHandle = GLES20.glGetUniformLocation(mProgram, "mSize");
        mReverseHandle = GLES20.glGetUniformLocation(mProgram, "mReverse");
        mImageRatioHandle = GLES20.glGetUniformLocation(mProgram, "mImageRatio");
        checkGlError("DefaultCreateProgram");
    }

    private String VertexShader() {
        return getShaderRaw(R.raw.bitmap_vertex_shader);
    }

    private String FragmentShader() {
        return getShaderRaw(R.raw.bitmap_fragment_tilt_cover_shader);
    }

}
