/*
 * Builds a group of exactly two sampling passes, each holding this owner; the group draws the
 * first pass into an offscreen buffer and feeds that texture to the second. On each draw a pass
 * asks the owner for its ratio, so subclasses change the step by overriding the getters. The
 * horizontal pass sends only a width offset and the vertical pass only a height offset, leaving
 * the other at 0.
 */
package com.teltario.microfilm.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Two passes whose shaders step through neighbouring texels by "texelWidthOffset" and
 * "texelHeightOffset": the first pass along x, the second along y. The ratios scale the step in
 * texels.
 */
public class GPUImageTwoPassTextureSamplingFilter extends GPUImageFilterGroup {

    public GPUImageTwoPassTextureSamplingFilter(String firstVertexShader, String firstFragmentShader,
                                                String secondVertexShader, String secondFragmentShader) {
        super();
        // The order of adding sets the pass order: the group's buffer chain runs x first, then y.
        addFilter(new SamplingPass(firstVertexShader, firstFragmentShader, this, true));
        addFilter(new SamplingPass(secondVertexShader, secondFragmentShader, this, false));
    }

    public float getHorizontalTexelOffsetRatio() {
        return 1f;
    }

    public float getVerticalTexelOffsetRatio() {
        return 1f;
    }

    private static class SamplingPass extends GPUImageFilter {
        /**
         * The owner is read at draw time, so an overridden ratio applies without rebuilding the
         * pass.
         */
        private final GPUImageTwoPassTextureSamplingFilter mOwner;
        private final boolean mIsHorizontal;
        private int mTexelWidthOffsetHandle = -1;
        private int mTexelHeightOffsetHandle = -1;

        SamplingPass(String vertexShader, String fragmentShader,
                     GPUImageTwoPassTextureSamplingFilter owner, boolean isHorizontal) {
            super(vertexShader, fragmentShader);
            mOwner = owner;
            mIsHorizontal = isHorizontal;
        }

        @Override
        public void onInit() {
            super.onInit();
            mTexelWidthOffsetHandle = GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset");
            mTexelHeightOffsetHandle = GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset");
        }

        @Override
        protected void onDrawArraysPre(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
            super.onDrawArraysPre(textureId, cubeBuffer, textureBuffer);
            float widthOffset = 0f;
            float heightOffset = 0f;
            if (mIsHorizontal && getOutputWidth() > 0) {
                // Example: ratio 1 and output width 640 give 1/640, about 0.0016; a zero size
                // leaves both offsets at 0.
                widthOffset = mOwner.getHorizontalTexelOffsetRatio() / getOutputWidth();
            } else if (!mIsHorizontal && getOutputHeight() > 0) {
                heightOffset = mOwner.getVerticalTexelOffsetRatio() / getOutputHeight();
            }
            GLES20.glUniform1f(mTexelWidthOffsetHandle, widthOffset);
            GLES20.glUniform1f(mTexelHeightOffsetHandle, heightOffset);
        }
    }
}
