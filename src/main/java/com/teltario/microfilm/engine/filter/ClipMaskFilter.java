/*
 * Two-input variant of the colour-keyed pass: it supplies only a fragment shader and gives it a
 * shadow colour and a difference threshold. The colour can be changed after construction through
 * setShadowColor. Because onDrawArraysPre uploads both uniforms on every draw, a change shows on
 * the next frame.
 */
package com.teltario.microfilm.engine.filter;

import android.opengl.GLES20;

import com.teltario.microfilm.R;
import com.teltario.microfilm.gpuimage.GPUImageTwoInputFilter;

import java.nio.FloatBuffer;

public class ClipMaskFilter extends GPUImageTwoInputFilter {
    private float[] mShadowColor = new float[]{0.0f, 0.0f, 0.0f};
    private float mDifference;
    private int mShadowColorHandle;
    private int mDifferenceHandle;

    public ClipMaskFilter(int r, int g, int b, float difference) {
        super(getShaderRaw(R.raw.clipping_mask_fragment_shader));
        setShadowColor(r, g, b);
        mDifference = difference;
    }

    @Override
    public void onInit() {
        super.onInit();
        mShadowColorHandle = GLES20.glGetUniformLocation(getProgram(), "uShadowColor");
        mDifferenceHandle = GLES20.glGetUniformLocation(getProgram(), "uDifference");
    }

    @Override
    protected void onDrawArraysPre(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDrawArraysPre(textureId, cubeBuffer, textureBuffer);
        GLES20.glUniform3f(mShadowColorHandle, mShadowColor[0], mShadowColor[1], mShadowColor[2]);
        GLES20.glUniform1f(mDifferenceHandle, mDifference);
    }

    /**
     * Converts 0–255 channels to 0–1 floats without clamping, so 64 becomes about 0.251.
     */
    public void setShadowColor(int r, int g, int b) {
        mShadowColor[0] = r / 255f;
        mShadowColor[1] = g / 255f;
        mShadowColor[2] = b / 255f;
    }

}
