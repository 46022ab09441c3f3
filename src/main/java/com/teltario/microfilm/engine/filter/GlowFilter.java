/*
 * Feeds a single-input fragment shader one RGB glow colour. setGlowColor normalises 0–255 channels
 * to 0–1 floats, and onInit resolves the uniform after super.onInit(). Each draw uploads the
 * current colour, so a setGlowColor call between frames shows on the next draw.
 */
package com.teltario.microfilm.engine.filter;

import android.opengl.GLES20;

import com.teltario.microfilm.R;
import com.teltario.microfilm.gpuimage.GPUImageFilter;

import java.nio.FloatBuffer;

public class GlowFilter extends GPUImageFilter {
    private float[] mGlowColor = new float[]{0.0f, 0.0f, 0.0f};
    private int mGlowColorHandle;

    public GlowFilter(int r, int g, int b) {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nuniform mat4 uMatrix; \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = uMatrix * position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                getShaderRaw(R.raw.glow_fragment_shader));
        setGlowColor(r, g, b);
    }

    @Override
    public void onInit() {
        super.onInit();
        mGlowColorHandle = GLES20.glGetUniformLocation(getProgram(), "uGlowColor");
    }

    @Override
    protected void onDrawArraysPre(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDrawArraysPre(textureId, cubeBuffer, textureBuffer);
        GLES20.glUniform3f(mGlowColorHandle, mGlowColor[0], mGlowColor[1], mGlowColor[2]);
    }

    /**
     * White (255, 255, 255) becomes (1, 1, 1); values are not clamped.
     */
    public void setGlowColor(int r, int g, int b) {
        mGlowColor[0] = r / 255f;
        mGlowColor[1] = g / 255f;
        mGlowColor[2] = b / 255f;
    }
}
