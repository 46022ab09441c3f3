/*
 * Uploads sharpness and the reciprocal of the output width and height before each draw for the
 * library's sharpen shaders. The base constructor adds the uMatrix uniform to the vertex shader if
 * it lacks one.
 */
package com.teltario.microfilm.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Sharpens by subtracting the four neighbours; at sharpness 0, as here, the image stays as it is.
 */
public class GPUImageSharpenFilter extends GPUImageFilter {
    private int mSharpnessHandle = -1;
    private int mImageWidthFactorHandle = -1;
    private int mImageHeightFactorHandle = -1;

    public GPUImageSharpenFilter() {
        super(jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter.SHARPEN_VERTEX_SHADER,
                jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter.SHARPEN_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        mSharpnessHandle = GLES20.glGetUniformLocation(getProgram(), "sharpness");
        mImageWidthFactorHandle = GLES20.glGetUniformLocation(getProgram(), "imageWidthFactor");
        mImageHeightFactorHandle = GLES20.glGetUniformLocation(getProgram(), "imageHeightFactor");
    }

    @Override
    protected void onDrawArraysPre(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDrawArraysPre(textureId, cubeBuffer, textureBuffer);
        // Sharpness is fixed at 0 and has no setter, so the filter's sharpening never varies.
        GLES20.glUniform1f(mSharpnessHandle, 0f);
        // Example: a 500-wide output gives 0.002; a size of 0 sends 0 instead of a float infinity.
        GLES20.glUniform1f(mImageWidthFactorHandle, getOutputWidth() > 0 ? 1f / getOutputWidth() : 0f);
        GLES20.glUniform1f(mImageHeightFactorHandle, getOutputHeight() > 0 ? 1f / getOutputHeight() : 0f);
    }
}
