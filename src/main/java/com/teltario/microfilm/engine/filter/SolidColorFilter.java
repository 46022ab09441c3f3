/*
 * Hands a fragment shader one RGBA colour unpacked from a packed ARGB int, for a single-input
 * pass. The four components are fixed at construction, while onInit resolves the uniform and each
 * draw uploads it again.
 */
package com.teltario.microfilm.engine.filter;

import android.opengl.GLES20;

import com.teltario.microfilm.R;
import com.teltario.microfilm.gpuimage.GPUImageFilter;

import java.nio.FloatBuffer;

public class SolidColorFilter extends GPUImageFilter {
    private float[] mSolidColor = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
    private int mSolidColorHandle;

    public SolidColorFilter(int color) {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nuniform mat4 uMatrix; \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = uMatrix * position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                getShaderRaw(R.raw.solid_color_fragment_shader));
        // ARGB int unpacked into RGBA components
        mSolidColor[0] = (color >> 16 & 0x000000ff) / 255f;
        // Shift binds tighter than the mask, and the 0xff mask removes sign bits. So 0x80FF0000,
        // negative as an int, gives red 1.0, green 0, blue 0 and alpha 128/255, about 0.502.
        mSolidColor[1] = (color >> 8 & 0x000000ff) / 255f;
        mSolidColor[2] = (color & 0x000000ff) / 255f;
        mSolidColor[3] = (color >> 24 & 0x000000ff) / 255f;
    }

    @Override
    public void onInit() {
        super.onInit();
        mSolidColorHandle = GLES20.glGetUniformLocation(getProgram(), "solidColor");
    }

    @Override
    protected void onDrawArraysPre(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDrawArraysPre(textureId, cubeBuffer, textureBuffer);
        GLES20.glUniform4f(mSolidColorHandle, mSolidColor[0], mSolidColor[1], mSolidColor[2], mSolidColor[3]);
    }
}
