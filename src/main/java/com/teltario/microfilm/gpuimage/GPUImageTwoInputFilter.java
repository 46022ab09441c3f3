package com.teltario.microfilm.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * A filter with a second texture, "inputImageTexture2", such as the background a blend mixes
 * with. The second texture is read at the same coordinates as the first: GlDrawableGroup draws
 * the background into the drawable's own square before handing it over.
 */
public class GPUImageTwoInputFilter extends GPUImageFilter {
    private static final String VERTEX_SHADER = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\nuniform mat4 uMatrix;\n \nvarying vec2 textureCoordinate;\nvarying vec2 textureCoordinate2;\n \nvoid main()\n{\n    gl_Position = uMatrix * position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}";

    private int mTexture2 = OpenGlUtils.NO_TEXTURE;
    private int mTexture2CoordinateHandle = -1;
    private int mTexture2Handle = -1;

    public GPUImageTwoInputFilter(String fragmentShader) {
        super(VERTEX_SHADER, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        mTexture2CoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        mTexture2Handle = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
    }

    /**
     * The texture of the next draws; -1 for none.
     */
    public void setTexture2(int textureId) {
        mTexture2 = textureId;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        if (mTexture2CoordinateHandle >= 0) {
            GLES20.glDisableVertexAttribArray(mTexture2CoordinateHandle);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    protected void onDrawArraysPre(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDrawArraysPre(textureId, cubeBuffer, textureBuffer);
        if (mTexture2CoordinateHandle >= 0) {
            textureBuffer.position(0);
            GLES20.glVertexAttribPointer(mTexture2CoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(mTexture2CoordinateHandle);
        }
        if (mTexture2 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture2);
            GLES20.glUniform1i(mTexture2Handle, 3);
        }
    }
}
