/*
 * Before every draw, sets the shader's pixel uniform to 1 and its width and height factors to the
 * reciprocal of the output size, through handles found in onInit.
 */
package com.teltario.microfilm.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Shows the texture in blocks of one texel.
 */
public class GPUImagePixelationFilter extends GPUImageFilter {
    private int mPixelHandle = -1;
    private int mImageWidthFactorHandle = -1;
    private int mImageHeightFactorHandle = -1;

    public GPUImagePixelationFilter() {
        super(NO_FILTER_VERTEX_SHADER,
                jp.co.cyberagent.android.gpuimage.GPUImagePixelationFilter.PIXELATION_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        mPixelHandle = GLES20.glGetUniformLocation(getProgram(), "pixel");
        mImageWidthFactorHandle = GLES20.glGetUniformLocation(getProgram(), "imageWidthFactor");
        mImageHeightFactorHandle = GLES20.glGetUniformLocation(getProgram(), "imageHeightFactor");
    }

    @Override
    protected void onDrawArraysPre(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDrawArraysPre(textureId, cubeBuffer, textureBuffer);
        // This value is constant and has no setter, so the block size cannot change at run time.
        GLES20.glUniform1f(mPixelHandle, 1f);
        // Example: a 400-wide output gives 0.0025; a width still at 0 sends 0 rather than a float
        // infinity.
        GLES20.glUniform1f(mImageWidthFactorHandle, getOutputWidth() > 0 ? 1f / getOutputWidth() : 0f);
        GLES20.glUniform1f(mImageHeightFactorHandle, getOutputHeight() > 0 ? 1f / getOutputHeight() : 0f);
    }
}
