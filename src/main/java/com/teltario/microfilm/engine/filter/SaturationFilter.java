/*
 * Passes one float range to a single-input fragment shader. The constructor stores it, onInit
 * looks up its uniform after super.onInit(), and every draw uploads it again.
 */
package com.teltario.microfilm.engine.filter;

import android.opengl.GLES20;

import com.teltario.microfilm.R;
import com.teltario.microfilm.gpuimage.GPUImageFilter;

import java.nio.FloatBuffer;

public class SaturationFilter extends GPUImageFilter {
    private float mRange;
    private int mRangeHandle;

    public SaturationFilter(float range) {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nuniform mat4 uMatrix; \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = uMatrix * position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                getShaderRaw(R.raw.saturation_fragment_shader));
        // Stored as given with no range check; the factory's default is 0.
        mRange = range;
    }

    @Override
    public void onInit() {
        super.onInit();
        mRangeHandle = GLES20.glGetUniformLocation(getProgram(), "uRange");
    }

    @Override
    protected void onDrawArraysPre(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDrawArraysPre(textureId, cubeBuffer, textureBuffer);
        GLES20.glUniform1f(mRangeHandle, mRange);
    }
}
