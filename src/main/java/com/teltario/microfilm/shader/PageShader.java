/*
 * Draws a textured element as a grid of quads with a shader program built from raw resources,
 * optionally sampling a second blend texture, with alpha taken from the active transition. The
 * constructor compiles and links the program and caches its attribute and uniform locations, so it
 * must run where a GL context is current. drawRender asks the element's effect for the transition
 * at the element's elapsed time and draws nothing when there is none. During a transition, modes
 * 454 and 455 rebuild the grid every frame by passing cell corners through getPositionAfterRotate,
 * which reads the rotation matrix drawRender has just filled, while modes 450 to 453 replace the
 * model matrix with one from getEffectMatrix.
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
import com.teltario.microfilm.util.LoadTexture;
import com.teltario.microfilm.util.LoaderCache;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class PageShader extends Shader {

    /**
     * Program id set by CreateProgram; it stays 0 when linking fails, and then every handle below
     * keeps its default 0.
     */
    private int mProgram;
    private int mPositionHandle;
    private int mAlphaHandle;
    private int mTextureHandle;
    private int mSamplerHandle;
    private int mSamplerBlendHandle;
    private int mMVPMatrixHandle;
    private int mMVMMatrixHandle;
    private int mResolutionHandle;
    private int mThemeHandle;
    private int mSetBoundHandle;
    private int mBoundHandle;

    /**
     * Scratch matrices reused on every draw; mRotationMatrix is written by drawRender and read by
     * getPositionAfterRotate, so both methods share this per-frame state on the instance.
     */
    private float[] mMVPMatrix = new float[16];
    private float[] mRotationMatrix = new float[16];
    private ProcessGL mProcessGL;

    public PageShader(PreviewContext activity, ProcessGL processGL) {
        super(activity);
        mProcessGL = processGL;
        CreateProgram();
    }

    /**
     * Draw the picture element.
     *
     * @param mModelMatrix      Draw element model matrix.
     * @param mViewMatrix       View matrix.
     * @param mProjectionMatrix Projection matrix.
     * @param mTextureData      Element texture data.
     * @param mElementInfo      Element info.
     * @param mType             Transition geometry mode; 454 and 455 flip the page,
     *                          450 to 453 use the effect matrix.
     */
    public void drawRender(float[] mModelMatrix, float mViewMatrix[], float[] mProjectionMatrix, LoadTexture.TextureData mTextureData,
                           ElementInfo mElementInfo, int mType) {
        // The element's elapsed time selects the transition, and its offset from getPrevTime later
        // drives alpha and rotation.
        long timer = mElementInfo.timer.getElapse();
        TransControl mTrans = mElementInfo.effect.getTrans(timer);
        if (mTrans != null) {
            GLES20.glUseProgram(mProgram);

            //background texture
            GLES20.glActiveTexture(mTextureData.mTextureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureData.mTextureName);
            // A sampler uniform takes a texture unit index, so mTextureID must be the index of the
            // unit selected by mTextureUnit.
            GLES20.glUniform1i(mSamplerHandle, mTextureData.mTextureID);

            //blend texture
            if (mProcessGL.UseBlendMode(true) && (LoaderCache.get(5) != null)) {
                GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
                GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
                GLES20.glUniform1f(mThemeHandle, (float) mProcessGL.getBlendDrawType());
            } else {
                GLES20.glUniform1f(mThemeHandle, 0);
            }

            if (mTrans.getIsTransition()) {
                // Default vertex data is the element's stored grid; only modes 454 and 455 replace
                // it.
                FloatBuffer mVerticesData = mElementInfo.mCMVertices;
                if ((mType == 454) ||
                        (mType == 455)) {
                    // Fraction of the transition done, e.g. prevTime 1000, duration 800 and timer
                    // 1400 give t = 0.5.
                    float t = (float) (timer - mTrans.getPrevTime()) / mTrans.getDuration();
                    Matrix.setIdentityM(mRotationMatrix, 0);
                    // translateM post-multiplies, so translate, rotate, translate back rotates
                    // about a horizontal line: y=1 for 454, from -180 degrees at t=0 to 0 at
                    // t=0.5, and y=-1 for 455, from 180 to 0; t=0.25 gives -90 or 90.
                    if (t <= 0.5) {
                        if (mType == 454) {
                            Matrix.translateM(mRotationMatrix, 0, 0, 1, 0);
                            Matrix.rotateM(mRotationMatrix, 0, (float) -180.0 + 180 * t / 0.5f, 1, 0, 0);
                            Matrix.translateM(mRotationMatrix, 0, 0, -1, 0);
                        } else if (mType == 455) {
                            Matrix.translateM(mRotationMatrix, 0, 0, -1, 0);
                            Matrix.rotateM(mRotationMatrix, 0, (float) 180.0 - 180 * t / 0.5f, 1, 0, 0);
                            Matrix.translateM(mRotationMatrix, 0, 0, 1, 0);
                        }
                    } else {
                        // Second half rotates about the x axis through the origin, returning from
                        // -180 or 180 at t=0.5 to 0 at t=1; t=0.75 gives -90 for 454.
                        if (mType == 454) {
                            Matrix.rotateM(mRotationMatrix, 0, (float) -180.0 + 180 * (t - 0.5f) / 0.5f, 1, 0, 0);
                        } else if (mType == 455) {
                            Matrix.rotateM(mRotationMatrix, 0, (float) 180.0 - 180 * (t - 0.5f) / 0.5f, 1, 0, 0);
                        }
                    }
                    // Twelve floats per cell, four corners of three floats, filled row by row with
                    // columns inner; e.g. 4 columns by 2 rows gives 96 floats.
                    float[] vertices = new float[mElementInfo.mCMWidthCount * mElementInfo.mCMHeightCount * 4 * 3];
                    // The grid spans -x..x and -y..y; xRatio is one cell's width, e.g. x=1 with 4
                    // columns gives 0.5.
                    float x = -mElementInfo.x;
                    float y = -mElementInfo.y;
                    float xRatio = (mElementInfo.x * 2) / mElementInfo.mCMWidthCount;
                    float yRatio = (mElementInfo.y * 2) / mElementInfo.mCMHeightCount;
                    int c = 0;
                    // Half the row count with integer division, so with 5 rows it is 2 and rows 2
                    // to 4 form the upper half.
                    int halfWidth = mElementInfo.mCMHeightCount / 2;
                    for (int i = 0; i < mElementInfo.mCMHeightCount; i++)
                        for (int j = 0; j < mElementInfo.mCMWidthCount; j++) {
                            // rows of the turning half are rotated, the hidden half is collapsed, the rest stays flat
                            if (((t <= 0.5) && ((mType == 454 && i >= halfWidth) || (mType == 455 && i < halfWidth))) ||
                                    ((t > 0.5) && ((mType == 454 && i < halfWidth) || (mType == 455 && i >= halfWidth)))) {
                                // Trace with 4 rows, mode 454: up to t=0.5 rows 2 and 3 turn and
                                // rows 0 and 1 collapse; after that rows 0 and 1 turn and rows 2
                                // and 3 lie flat. Each corner is sent as a point with w=1 and only
                                // x, y, z are kept.
                                float[] mPos1 = getPositionAfterRotate(new float[]{(x + (j) * xRatio), (y + (i) * yRatio), 0, 1});
                                vertices[c++] = mPos1[0];
                                vertices[c++] = mPos1[1];
                                vertices[c++] = mPos1[2];
                                float[] mPos2 = getPositionAfterRotate(new float[]{(x + (j + 1) * xRatio), (y + (i) * yRatio), 0, 1});
                                vertices[c++] = mPos2[0];
                                vertices[c++] = mPos2[1];
                                vertices[c++] = mPos2[2];
                                float[] mPos3 = getPositionAfterRotate(new float[]{(x + (j) * xRatio), y + (i + 1) * yRatio, 0, 1});
                                vertices[c++] = mPos3[0];
                                vertices[c++] = mPos3[1];
                                vertices[c++] = mPos3[2];
                                float[] mPos4 = getPositionAfterRotate(new float[]{(x + (j + 1) * xRatio), (y + (i + 1) * yRatio), 0, 1});
                                vertices[c++] = mPos4[0];
                                vertices[c++] = mPos4[1];
                                vertices[c++] = mPos4[2];
                            } else if (((t <= 0.5) && ((mType == 454 && i < halfWidth) || (mType == 455 && i >= halfWidth)))) {
                                vertices[c++] = 0;
                                vertices[c++] = 0;
                                vertices[c++] = 0;
                                vertices[c++] = 0;
                                vertices[c++] = 0;
                                vertices[c++] = 0;
                                vertices[c++] = 0;
                                vertices[c++] = 0;
                                vertices[c++] = 0;
                                vertices[c++] = 0;
                                vertices[c++] = 0;
                                vertices[c++] = 0;
                            } else {
                                // Flat cells keep the unrotated corners at z=0.
                                vertices[c++] = x + j * xRatio;
                                vertices[c++] = y + i * yRatio;
                                vertices[c++] = 0;
                                vertices[c++] = x + (j + 1) * xRatio;
                                vertices[c++] = y + i * yRatio;
                                vertices[c++] = 0;
                                vertices[c++] = x + j * xRatio;
                                vertices[c++] = y + (i + 1) * yRatio;
                                vertices[c++] = 0;
                                vertices[c++] = x + (j + 1) * xRatio;
                                vertices[c++] = y + (i + 1) * yRatio;
                                vertices[c++] = 0;
                            }
                        }
                    // Direct buffer in native byte order, 4 bytes per float, as GL client-side
                    // arrays need; it is allocated anew on each frame of the flip.
                    mVerticesData = ByteBuffer.allocateDirect(vertices.length
                            * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                    mVerticesData.put(vertices).position(0);
                }
                // Rewound because GL reads the attribute data from the buffer's current position.
                mVerticesData.position(0);
                GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,
                        false, 0, mVerticesData);
                GLES20.glEnableVertexAttribArray(mPositionHandle);
                // Modes 450 to 453 swap in a new matrix; any other transition mode resets the
                // caller's array to identity in place, so the caller sees it changed after this
                // call.
                if (mType == 450 || mType == 451
                        || mType == 452 || mType == 453) {
                    mModelMatrix = getEffectMatrix(mTrans, mElementInfo.effect.getTextureWidthScaleRatio(), mElementInfo.effect.getTextureHightScaleRatio(), timer - mTrans.getPrevTime(), mType);
                } else {
                    Matrix.setIdentityM(mModelMatrix, 0);
                }
            } else {
                // Outside a transition the stored grid and the caller's model matrix are used
                // unchanged.
                mElementInfo.mCMVertices.position(0);
                GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0,
                        mElementInfo.mCMVertices);
                GLES20.glEnableVertexAttribArray(mPositionHandle);
            }
            //  MVP Matrix = View Matrix * Model Matrix
            Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
            // MVP Matrix = Projection Matrix * MVP Matrix
            Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix.clone(), 0);

            mElementInfo.mCMTextureCoords.position(0);
            GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false,
                    0, mElementInfo.mCMTextureCoords);
            GLES20.glEnableVertexAttribArray(mTextureHandle);

            GLES20.glUniform1f(mSetBoundHandle, 0.0f); //set bound
            // Alpha is evaluated at the time since the transition started.
            GLES20.glUniform1f(mAlphaHandle, mTrans.getAlpha(timer - mTrans.getPrevTime()));
            GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth,
                    mProcessGL.ScreenHeight);
            // uMVMMatrix receives the model matrix alone, while uMVPMatrix gets the full product.
            GLES20.glUniformMatrix4fv(mMVMMatrixHandle, 1, false, mModelMatrix, 0);
            GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

            GLES20.glEnable(GLES20.GL_BLEND);
            // Colour is mixed by source alpha while destination alpha accumulates additively;
            // blending is enabled only around this draw.
            GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
            // Mode 454 reads the inverse index list, all others the normal list; six unsigned
            // short indices per cell limit the addressable vertices to 65536.
            if (mType == 454) {
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, mElementInfo.mCMWidthCount * mElementInfo.mCMHeightCount * 6, GLES20.GL_UNSIGNED_SHORT, mElementInfo.mCMdrawInverseList);
            } else {
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, mElementInfo.mCMWidthCount * mElementInfo.mCMHeightCount * 6, GLES20.GL_UNSIGNED_SHORT, mElementInfo.mCMdrawList);
            }
            GLES20.glDisable(GLES20.GL_BLEND);
            checkGlError("PageShader");
        }
    }

    /**
     * Builds T(offset)·S(1,1,0)·T(-p)·R·T(p): a vertex is shifted by p, rotated about the origin
     * and shifted back, so the rotation is about (-x,-y). E.g. mode 450 with width ratio 0.5 and
     * screen ratio 1.5 gives x=0.75 and a pivot at (-0.75, 0).
     */
    public float[] getEffectMatrix(TransControl mTrans, float TextureWidthScaleRatio, float TextureHightScaleRatio, long elapse, int mType) {
        float mm[] = new float[16];
        Matrix.setIdentityM(mm, 0);
        Matrix.translateM(mm, 0, mTrans.getTransitionX(elapse), mTrans.getTransitionY(elapse), 0);
        // A z scale of 0 discards the depth the rotation produces before the transition offset is
        // applied.
        Matrix.scaleM(mm, 0, 1, 1, 0);
        // pivot offset the rotation is applied around
        float x = 0.0f;
        float y = 0.0f;
        if (mType == 450) {
            x = TextureWidthScaleRatio * mProcessGL.ScreenRatio;
        } else if (mType == 451) {
            x = -TextureWidthScaleRatio * mProcessGL.ScreenRatio;
        } else if (mType == 452) {
            y = -TextureHightScaleRatio;
        } else if (mType == 453) {
            y = TextureHightScaleRatio;
        }
        Matrix.translateM(mm, 0, -1.0f * x, -1.0f * y, 0);
        // Rotate type 1, 2 or 3 picks the x, y or z axis at the angle for this elapsed time; any
        // other value leaves no rotation.
        switch (mTrans.getRotateType()) {
            case 1:
                Matrix.rotateM(mm, 0, mTrans.getRotateValues(elapse), 1, 0, 0);
                break;
            case 2:
                Matrix.rotateM(mm, 0, mTrans.getRotateValues(elapse), 0, 1, 0);
                break;
            case 3:
                Matrix.rotateM(mm, 0, mTrans.getRotateValues(elapse), 0, 0, 1);
                break;
            default:
                break;
        }
        Matrix.translateM(mm, 0, x, y, 0);
        return mm;
    }

    /**
     * Multiplies a homogeneous point by mRotationMatrix, so drawRender must fill that matrix
     * first; a null point yields all zeros.
     */
    public float[] getPositionAfterRotate(float[] mVPos) {
        float[] mResultPos = new float[4];
        if (mVPos != null) {
            Matrix.multiplyMV(mResultPos, 0, mRotationMatrix, 0, mVPos, 0);
        }
        return mResultPos;
    }

    /**
     * On a link failure only an error is logged and every handle stays 0.
     */
    private void CreateProgram() {
        int vshader = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
        int fshader = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());
        checkGlError("PageShader");
        mProgram = GLUtil.createAndLinkProgram(vshader, fshader);
        if (mProgram == 0) {
            Log.e("PageShader", "mProgram is 0");
        } else {
            // These names must match the variables declared in the raw shader sources.
            mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
            mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
            mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
            mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram, "TextureBlend");
            mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
            mMVMMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVMMatrix");
            mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "mAlpha");
            mResolutionHandle = GLES20.glGetUniformLocation(mProgram, "resolution");
            mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");
            mSetBoundHandle = GLES20.glGetUniformLocation(mProgram, "mSetBound");
            mBoundHandle = GLES20.glGetUniformLocation(mProgram, "mBound");
            checkGlError("PageShader");
        }
    }

    /**
     * Vertex and fragment sources are read from raw resources through the base class.
     */
    private String VertexShader() {
        return getShaderRaw(R.raw.bitmap_vertex_shader);
    }

    private String FragmentShader() {
        return getShaderRaw(R.raw.bitmap_fragment_shader);
    }
}
