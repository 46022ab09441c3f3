/*
 * Pairs any fragment shader with the library's 3x3 sampling vertex shader and, before each draw,
 * uploads one texel's size in texture units as texelWidth and texelHeight. The handles exist only
 * after onInit, and the sizes follow whatever output size is set later.
 */
package com.teltario.microfilm.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A filter whose fragment shader reads the 3x3 texels around each point.
 */
public class GPUImage3x3TextureSamplingFilter extends GPUImageFilter {
    public static final String THREE_X_THREE_TEXTURE_SAMPLING_VERTEX_SHADER =
            jp.co.cyberagent.android.gpuimage.GPUImage3x3TextureSamplingFilter.THREE_X_THREE_TEXTURE_SAMPLING_VERTEX_SHADER;

    private int mTexelWidthHandle = -1;
    private int mTexelHeightHandle = -1;

    public GPUImage3x3TextureSamplingFilter(String fragmentShader) {
        super(THREE_X_THREE_TEXTURE_SAMPLING_VERTEX_SHADER, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        mTexelWidthHandle = GLES20.glGetUniformLocation(getProgram(), "texelWidth");
        mTexelHeightHandle = GLES20.glGetUniformLocation(getProgram(), "texelHeight");
    }

    @Override
    protected void onDrawArraysPre(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDrawArraysPre(textureId, cubeBuffer, textureBuffer);
        // Example: an output width of 200 gives 0.005; a width still at 0 sends 0 instead of a
        // float infinity.
        GLES20.glUniform1f(mTexelWidthHandle, getOutputWidth() > 0 ? 1f / getOutputWidth() : 0f);
        GLES20.glUniform1f(mTexelHeightHandle, getOutputHeight() > 0 ? 1f / getOutputHeight() : 0f);
    }
}
