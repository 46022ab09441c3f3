/*
 * Passes one difference threshold to a single-input fragment shader. The value is stored at
 * construction, located in onInit after super.onInit(), and uploaded on each draw.
 */
package com.teltario.microfilm.engine.filter;

import android.opengl.GLES20;

import com.teltario.microfilm.R;
import com.teltario.microfilm.gpuimage.GPUImageFilter;

import java.nio.FloatBuffer;

public class VirtualClearBlackFilter extends GPUImageFilter {
    private int mDifferenceHandle;
    private float mDifference;

    public VirtualClearBlackFilter(float difference) {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nuniform mat4 uMatrix; \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = uMatrix * position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                getShaderRaw(R.raw.virtual_clear_black_fragment_shader));
        // Not range-checked; the factory uses 1 when no option is given.
        mDifference = difference;
    }

    @Override
    public void onInit() {
        super.onInit();
        mDifferenceHandle = GLES20.glGetUniformLocation(getProgram(), "uDifference");
    }

    @Override
    protected void onDrawArraysPre(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDrawArraysPre(textureId, cubeBuffer, textureBuffer);
        // glUniform1f writes to the program currently in use, so this call only has effect while
        // this filter's program is bound.
        GLES20.glUniform1f(mDifferenceHandle, mDifference);
    }
}
