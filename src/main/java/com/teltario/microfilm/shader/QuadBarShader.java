/*
 * Draws one textured element as a grid of cells with GLES 2.0. During a transition it moves or
 * fades the grid's columns one at a time, so the picture enters or leaves bar by bar. The
 * constructor compiles and links the program and caches its attribute and uniform locations.
 * drawRender then runs once per frame: it asks the element's effect for the TransControl at the
 * current elapsed time and draws nothing when that is null. With a transition active it rebuilds
 * the cell vertices on the CPU, picks the active column from the elapsed time and hands that
 * column's rectangle and an alpha to the fragment shader; otherwise it draws the element's stored
 * vertices with the effect's alpha.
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

/**
 * Relies on the inherited getShaderRaw to load shader text and checkGlError to report GL errors
 * under this class's tag.
 */
public class QuadBarShader extends Shader {

    /**
     * Locations are cached once by CreateProgram; GL returns -1 for a uniform the linked program
     * does not use, and uniform calls with -1 are ignored.
     */
    private int mTextureHandle;
    private int mSamplerHandle;
    private int mSamplerBlendHandle;
    private int mPositionHandle;
    private int mMVPMatrixHandle;
    private int mMVMMatrixHandle;
    private int mAlphaHandle;
    private int mShowAlphaStartPosHandle;
    private int mShowAlphaEndPosHandle;
    private int mResolutionHandle;
    private int mThemeHandle;
    private int mSetBoundHandle;
    private int mBoundHandle;
    /**
     * Stays 0 when linking fails, since CreateProgram returns before looking up any location.
     */
    private int mProgram;

    /**
     * Read every frame for blend mode, the blend texture and the screen size.
     */
    private ProcessGL mProcessGL;
    /**
     * Scratch matrices reused on every frame so drawing allocates no matrices; both are fully
     * overwritten before use.
     */
    private float[] mMVPMatrix = new float[16];
    private float[] mMVMatrix = new float[16];

    public QuadBarShader(PreviewContext activity, ProcessGL process) {
        super(activity);
        mProcessGL = process;
        CreateProgram();
    }

    /**
     * During a transition the caller's modelMatrix is overwritten with identity, and both uMVMMatrix and
     * the MVP below are built from it.
     */
    public void drawRender(float[] modelMatrix,
            float[] mView,
            float[] mProjection,
            LoadTexture.TextureData texture,
            ElementInfo mElement,
            int mTrasType) {
        // All transition timing below uses the time since getPrevTime, not this raw elapsed value.
        long curTime = mElement.timer.getElapse();
        TransControl mTrans = mElement.effect.getTrans(curTime);

        if (mTrans != null) {
            // -------------------- [隔柱] {{ --------------------

            // use program
            GLES20.glUseProgram(mProgram);

            // use texture
            GLES20.glActiveTexture(texture.mTextureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.mTextureName);
            // The sampler uniform takes mTextureID, so for the shader to read this texture it must
            // be the number of the unit that mTextureUnit selects.
            GLES20.glUniform1i(mSamplerHandle, texture.mTextureID);

            // use blending mode
            if (mProcessGL.UseBlendMode(true) && LoaderCache.get(5) != null) {
                GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
                GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);

                GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
            } else {
                // bypass
                GLES20.glUniform1f(mThemeHandle, 0);
            }

            //-------------------- animation vertex {{ --------------------
            float mShowStartX = -2 * mElement.x;
            float mShowStartY = -2 * mElement.y;
            float mShowEndX = 2 * mElement.x;
            float mShowEndY = 2 * mElement.y;

            if (mTrans.getIsTransition()) {
                // vertex for the effect
                FloatBuffer buffer = mElement.mCMVertices;
                // Each cell gets its own four corners instead of sharing them with neighbours, so
                // one column can be displaced without stretching the next.
                float[] vertices = new float[mElement.mCMWidthCount * mElement.mCMHeightCount * 4 * 3];

                // The element spans -x..x and -y..y, so with x = 1 and 4 columns each cell is 0.5
                // wide.
                float offsetW = (2 * mElement.x) / mElement.mCMWidthCount;
                float offsetH = (2 * mElement.y) / mElement.mCMHeightCount;

                int count = 0;
                int bar = mElement.mCMWidthCount / 4;
                // duration is a quarter of the transition length and parts a half. With length
                // 1000 and 600 ms since getPrevTime, duration is 250, so index is 2 for the
                // forward types and, with 4 columns, 4-1-2 = 1 for the reversed ones.
                int duration = mTrans.getDuration() / 4;
                int parts = mTrans.getDuration() / 2;
                int index = 0;

                if (mTrasType == 430
                    || mTrasType == 438
                    || mTrasType == 436
                    || mTrasType == 442
                    || mTrasType == 432
                    || mTrasType == 440) {
                    // Types that match no case here keep index 0.
                    index = (int) ((curTime - mTrans.getPrevTime()) / duration);
                } else if (mTrasType == 431
                        || mTrasType == 439
                        || mTrasType == 437
                        || mTrasType == 443
                        || mTrasType == 433
                        || mTrasType == 441) {
                    index = mElement.mCMWidthCount - 1 - (int) ((curTime - mTrans.getPrevTime()) / duration);
                } else if (mTrasType == 435) {
                    index = (int) ((curTime - mTrans.getPrevTime()) / parts);
                }

                // transY is the phase within the current quarter. For the example above, the phase
                // is (600-500)/250 = 0.4, so type 430 gives 0.6 and 438 gives 0.4; types without a
                // case stay at 0.
                float transY = 0;
                if (mTrasType == 430) {
                    transY = 1 - (float)(curTime - mTrans.getPrevTime() - (index * duration)) / duration;
                } else if (mTrasType == 438) {
                    transY = (float) (curTime - mTrans.getPrevTime() - (index * duration)) / duration;

                } else if (mTrasType == 431) {
                    // For the reversed types, index counts down from the last column, so the
                    // forward quarter count d is recomputed to get the phase.
                    int d = (int) ((curTime - mTrans.getPrevTime()) / duration);
                    transY = 1 - (float)(curTime - mTrans.getPrevTime() - (d * duration)) / duration;
                } else if (mTrasType == 439) {
                    int d = (int) ((curTime - mTrans.getPrevTime()) / duration);
                    transY = (float)(curTime - mTrans.getPrevTime() - (d * duration)) / duration;
                }

                // Negative variants: 436 and 437 run from -1 up to 0 over a quarter, while 442 and
                // 443 run from 0 down to -1.
                if (mTrasType == 436) {
                    transY = -1 + (float)(curTime - mTrans.getPrevTime() - (index * duration)) / duration;
                } else if (mTrasType == 442) {
                    transY = -1.0f * (curTime - mTrans.getPrevTime() - (index * duration)) / duration;
                } else if (mTrasType == 437) {
                    int d = (int) ((curTime - mTrans.getPrevTime()) / duration);
                    transY = -1 + (float)(curTime - mTrans.getPrevTime() - (d * duration)) / duration;
                } else if (mTrasType == 443) {
                    int d = (int) ((curTime - mTrans.getPrevTime()) / duration);
                    transY = -1.0f * (curTime - mTrans.getPrevTime() - (d * duration)) / duration;
                }

                // Rows outer and columns inner fix the vertex order cell by cell, which the index
                // list mCMdrawList must follow.
                for(int h = 0; h < mElement.mCMHeightCount; ++h) {
                    for(int w = 0; w < mElement.mCMWidthCount; ++w) {

                        float posY = 0;
                        float posX = 0;

                        // offset of this bar relative to the moving one
                        if (mTrasType == 430
                                || mTrasType == 439
                                || mTrasType == 436
                                || mTrasType == 443) {

                            // Columns before index rest and later ones wait 2 units up. For 430
                            // with index 2 and transY 0.6, columns 0 and 1 sit at 0, column 2 at
                            // 1.2 and column 3 at 2.
                            if (w < index) {
                                posY = 0;

                            } else if (w >= index && w < (index + 1)) {
                                posY = 2 * transY;

                            } else {
                                posY = 2 * 1;
                            }

                        } else if (mTrasType == 431
                                || mTrasType == 438
                                || mTrasType == 437
                                || mTrasType == 442) {

                            // Mirror of the case above: earlier columns sit 2 up and later ones
                            // rest.
                            if (w < index) {
                                posY = 2 * 1;

                            } else if (w >= index && w < (index + 1)) {
                                posY = 2 * transY;

                            } else {
                                posY = 2 * 0;
                            }

                        } else if (mTrasType == 432
                                || mTrasType == 441) {

                            // The active column stays at rest and only its alpha changes below;
                            // columns after it wait 2 units up.
                            if (w < index) {
                                posY = 0;

                            } else if (w >= index && w < (index + 1)) {
                                posY = 0;

                            } else {
                                posY = 2 * 1;
                            }

                        } else if (mTrasType == 433
                                || mTrasType == 440) {

                            // Mirror of the case above: earlier columns sit 2 up, and the active
                            // and later columns rest.
                            if (w < index) {
                                posY = 2 * 1;

                            } else if (w >= index && w < (index + 1)) {
                                posY = 0;

                            } else {
                                posY = 2 * 0;
                            }

                        } else if (mTrasType == 435) {

                            // Even and odd columns get opposite displacements, so neighbouring
                            // bars move in opposite directions.
                            if (w % 2 == 0) {
                                posX = mTrans.getTransitionX(curTime - mTrans.getPrevTime());
                                posY = mTrans.getTransitionY(curTime - mTrans.getPrevTime());

                            } else {
                                posX = -mTrans.getTransitionX(curTime - mTrans.getPrevTime());
                                posY = -mTrans.getTransitionY(curTime - mTrans.getPrevTime());
                            }
                        }

                        // each cell has 4 vertices, 3 coords per vertex
                        // 0, 0
                        vertices[count++] = -mElement.x + w * offsetW + posX;
                        // posX and posY shift all four corners equally, so a cell moves rigidly; z
                        // stays 0.
                        vertices[count++] = -mElement.y + h * offsetH + posY;
                        vertices[count++] = 0.0f;

                        // 1, 0
                        vertices[count++] = -mElement.x + (w + 1) * offsetW + posX;
                        vertices[count++] = -mElement.y + h * offsetH + posY;
                        vertices[count++] = 0.0f;

                        // 0, 1
                        vertices[count++] = -mElement.x + w * offsetW + posX;
                        vertices[count++] = -mElement.y + (h + 1) * offsetH + posY;
                        vertices[count++] = 0.0f;

                        // 1, 1
                        vertices[count++] = -mElement.x + (w + 1) * offsetW + posX;
                        vertices[count++] = -mElement.y + (h + 1) * offsetH + posY;
                        vertices[count++] = 0.0f;
                    }
                }

                // Client-side vertex arrays need a direct, native-order buffer; a new one is built
                // each frame, and its position is reset so GL reads from the first vertex.
                FloatBuffer bb = ByteBuffer.allocateDirect((vertices.length) * 4)
                                .order(ByteOrder.nativeOrder())
                                .asFloatBuffer();
                bb.put(vertices).position(0);
                bb.position(0);
                GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, bb);
                GLES20.glEnableVertexAttribArray(mPositionHandle);

                // reset the model matrix
                Matrix.setIdentityM(modelMatrix, 0);

                if (mTrasType == 435) {

                    GLES20.glUniform1f(mAlphaHandle, mTrans.getAlpha(curTime - mTrans.getPrevTime()));
                }
                else {
                    // The show rectangle becomes column index at full height; with x = 1, offsetW
                    // 0.5 and index 2 it spans 0 to 0.5.
                    mShowStartX = -mElement.x + index * offsetW;
                    mShowStartY = -mElement.y;
                    mShowEndX = -mElement.x + (index + 1) * offsetW;
                    mShowEndY = -mElement.y + mElement.mCMHeightCount * offsetH;

                    int d = (int) ((curTime - mTrans.getPrevTime()) / duration);
                    // Scales the phase within the quarter up to the full length, so alpha curves
                    // defined over the whole transition replay once per column; phase 0.4 with
                    // length 1000 gives 400.
                    float timer = (float)(curTime - mTrans.getPrevTime() - (d * duration)) / duration * mTrans.getDuration();

                    // 432 and 433 fade in with progress, 440 and 441 fade out with 1 minus
                    // progress, and the other bar types use getAlpha.
                    if (mTrasType == 432
                            || mTrasType == 433) {

                        GLES20.glUniform1f(mAlphaHandle, mTrans.getProgressByElapse((long) timer));

                    } else if (mTrasType == 440
                            || mTrasType == 441) {

                        GLES20.glUniform1f(mAlphaHandle, 1 - mTrans.getProgressByElapse((long) timer));

                    } else {
                        GLES20.glUniform1f(mAlphaHandle, mTrans.getAlpha((long) timer));
                    }
                }

            } else {
                // vertex for the element
                mElement.mCMVertices.position(0);
                // The position is rewound first because GL reads from the buffer's current
                // position.
                GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mElement.mCMVertices);
                GLES20.glEnableVertexAttribArray(mPositionHandle);

                // The show rectangle keeps its default, so the whole element lies inside it.
                GLES20.glUniform1f(mAlphaHandle, mTrans.getAlpha(curTime - mTrans.getPrevTime()));
            }
            //-------------------- animation vertex }} --------------------


            Matrix.multiplyMM(mMVMatrix, 0, mView, 0, modelMatrix, 0);
            Matrix.multiplyMM(mMVPMatrix, 0, mProjection, 0, mMVMatrix, 0);

            // texture coordinate setting
            mElement.mCMTextureCoords.position(0);
            // The element's texture coordinates are used in both branches, so they must follow the
            // same cell and corner order as the vertices.
            GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mElement.mCMTextureCoords);
            GLES20.glEnableVertexAttribArray(mTextureHandle);

            // set uniform value (bound)
            GLES20.glUniform1f(mSetBoundHandle, 0);
            // mSetBound is always 0 here; the screen size from ProcessGL goes to the resolution
            // uniform.
            GLES20.glUniform2f(mShowAlphaStartPosHandle, mShowStartX, mShowStartY);
            GLES20.glUniform2f(mShowAlphaEndPosHandle, mShowEndX, mShowEndY);
            GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth, mProcessGL.ScreenHeight);

            // set the vertex shader parameters specified by the matrix
            GLES20.glUniformMatrix4fv(mMVMMatrixHandle, 1, false, modelMatrix, 0);
            GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

            // blending setting
            GLES20.glEnable(GLES20.GL_BLEND);
            // Colour is blended source-over by source alpha, while destination alpha adds source
            // alpha; blending is disabled right after so later draws do not inherit it.
            GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);

            // draw the triangle list
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, mElement.mCMWidthCount * mElement.mCMHeightCount * 6, GLES20.GL_UNSIGNED_SHORT, mElement.mCMdrawList);
            GLES20.glDisable(GLES20.GL_BLEND);

            checkGlError("QuadBarShader");
        }
    }

    private void CreateProgram() {

        int vertex_line = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
        int frag_line = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());

        checkGlError("QuadBarShader");

        // On link failure this logs and returns, leaving mProgram and every handle at 0.
        mProgram = GLUtil.createAndLinkProgram(vertex_line, frag_line);
        if (mProgram == 0) {
            Log.e("QuadBarShader", "mProgram is 0");
            return;
        }

        // These names must match those declared in the two raw shader sources.
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
        mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram, "TextureBlend");
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        mMVMMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVMMatrix");
        mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "mAlpha");
        mShowAlphaStartPosHandle = GLES20.glGetUniformLocation(mProgram, "mShowAlphaStartPos");
        mShowAlphaEndPosHandle = GLES20.glGetUniformLocation(mProgram, "mShowAlphaEndPos");
        mResolutionHandle = GLES20.glGetUniformLocation(mProgram, "resolution");
        mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");
        mSetBoundHandle = GLES20.glGetUniformLocation(mProgram, "mSetBound");
        mBoundHandle = GLES20.glGetUniformLocation(mProgram, "mBound");

        checkGlError("QuadBarShader");
    }

    private String VertexShader() {
        // The vertex stage reuses the bitmap vertex shader resource, and only the fragment stage
        // is specific to the bar transition.
        return getShaderRaw(R.raw.bitmap_vertex_shader);
    }

    private String FragmentShader() {
        return getShaderRaw(R.raw.bitmap_fragment_quadbar_shader);
    }
}
