/*
 * Feeds a fragment shader an RGB key colour and a difference threshold for a single-input pass.
 * Channels given as 0–255 are stored as 0–1 floats. onInit resolves both uniform locations after
 * super.onInit(), and every draw uploads the stored values again.
 */
package com.teltario.microfilm.engine.filter;

import android.opengl.GLES20;

import com.teltario.microfilm.R;
import com.teltario.microfilm.gpuimage.GPUImageFilter;

import java.nio.FloatBuffer;

public class ClearColorFilter extends GPUImageFilter {
    private float[] mCleanColor = new float[]{0.0f, 0.0f, 0.0f};
    private float mDifference;
    private int mCleanColorHandle;
    private int mDifferenceHandle;

    public ClearColorFilter(int r, int g, int b, float difference) {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nuniform mat4 uMatrix; \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = uMatrix * position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                getShaderRaw(R.raw.clear_color_fragment_shader));
        // There is no clamping: 255 gives 1.0, 128 gives about 0.502, and 300 would give about
        // 1.18.
        mCleanColor[0] = r / 255f;
        mCleanColor[1] = g / 255f;
        mCleanColor[2] = b / 255f;
        mDifference = difference;
    }

    @Override
    public void onInit() {
        super.onInit();
        // A name the shader lacks yields location -1, and GL ignores uniform writes to -1.
        mCleanColorHandle = GLES20.glGetUniformLocation(getProgram(), "uCleanColor");
        mDifferenceHandle = GLES20.glGetUniformLocation(getProgram(), "uDifference");
    }

    @Override
    protected void onDrawArraysPre(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDrawArraysPre(textureId, cubeBuffer, textureBuffer);
        GLES20.glUniform3f(mCleanColorHandle, mCleanColor[0], mCleanColor[1], mCleanColor[2]);
        GLES20.glUniform1f(mDifferenceHandle, mDifference);
    }
}
