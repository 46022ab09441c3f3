package com.teltario.microfilm.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Sharpens by subtracting the four neighbours; sharpness 0 leaves the image as it is.
 */
public class GPUImageSharpenFilter extends GPUImageFilter {
    private float mSharpness;
    private int mSharpnessHandle = -1;
    private int mImageWidthFactorHandle = -1;
    private int mImageHeightFactorHandle = -1;

    public GPUImageSharpenFilter() {
        this(0f);
    }

    public GPUImageSharpenFilter(float sharpness) {
        super(jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter.SHARPEN_VERTEX_SHADER,
                jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter.SHARPEN_FRAGMENT_SHADER);
        mSharpness = sharpness;
    }

    @Override
    public void onInit() {
        super.onInit();
        mSharpnessHandle = GLES20.glGetUniformLocation(getProgram(), "sharpness");
        mImageWidthFactorHandle = GLES20.glGetUniformLocation(getProgram(), "imageWidthFactor");
        mImageHeightFactorHandle = GLES20.glGetUniformLocation(getProgram(), "imageHeightFactor");
    }

    public void setSharpness(float sharpness) {
        mSharpness = sharpness;
    }

    @Override
    protected void onDrawArraysPre(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDrawArraysPre(textureId, cubeBuffer, textureBuffer);
        GLES20.glUniform1f(mSharpnessHandle, mSharpness);
        GLES20.glUniform1f(mImageWidthFactorHandle, getOutputWidth() > 0 ? 1f / getOutputWidth() : 0f);
        GLES20.glUniform1f(mImageHeightFactorHandle, getOutputHeight() > 0 ? 1f / getOutputHeight() : 0f);
    }
}
