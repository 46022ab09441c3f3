/*
 * Holds the intensity and matrix given at construction and uploads both before every draw, through
 * handles looked up in onInit. The array is kept by reference, so later edits to it by the caller
 * show on the next draw.
 */
package com.teltario.microfilm.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Multiplies each colour by a 4x4 matrix and mixes the result with the original by intensity.
 */
public class GPUImageColorMatrixFilter extends GPUImageFilter {
    private float mIntensity;
    private float[] mColorMatrix;
    private int mColorMatrixHandle = -1;
    private int mIntensityHandle = -1;

    public GPUImageColorMatrixFilter(float intensity, float[] colorMatrix) {
        super(NO_FILTER_VERTEX_SHADER,
                jp.co.cyberagent.android.gpuimage.GPUImageColorMatrixFilter.COLOR_MATRIX_FRAGMENT_SHADER);
        mIntensity = intensity;
        mColorMatrix = colorMatrix;
    }

    @Override
    public void onInit() {
        super.onInit();
        mColorMatrixHandle = GLES20.glGetUniformLocation(getProgram(), "colorMatrix");
        mIntensityHandle = GLES20.glGetUniformLocation(getProgram(), "intensity");
    }

    @Override
    protected void onDrawArraysPre(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDrawArraysPre(textureId, cubeBuffer, textureBuffer);
        // GLES 2.0 accepts only transpose false, so the array is read column-major; it needs 16
        // floats from index 0.
        GLES20.glUniformMatrix4fv(mColorMatrixHandle, 1, false, mColorMatrix, 0);
        GLES20.glUniform1f(mIntensityHandle, mIntensity);
    }
}
