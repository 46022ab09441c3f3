/*
 * Compiles a vertex and a fragment shader read from raw resources into one GL program and caches
 * its position, texture-coordinate and model-matrix handles. It then draws a four-vertex triangle
 * strip that samples an external OES texture. init needs a current GL context and does nothing
 * once it has succeeded. destroy deletes the program and clears the flag, so the next init
 * rebuilds it. draw relies on those cached handles and on the caller's buffers, and it enables the
 * two attribute arrays only for the length of one call.
 */
package com.teltario.microfilm.videotrimmer.shader;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.teltario.microfilm.R;
import com.teltario.microfilm.videotrimmer.TrimUtils;

import java.nio.FloatBuffer;

public class DefaultShader{

    private boolean mIsInitialized;
    private Context mContext;

    public DefaultShader(Context context) {
        mContext = context;
    }

    private int mProgramId;
    private int mPositionHandle;
    private int mTextureHandle;
    private int mModelMatrixHandle;

    public void init() {
        if (!mIsInitialized) {
            final int vertexShader = TrimUtils.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
            final int fragmentShader = TrimUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());
            mProgramId = TrimUtils.createAndLinkProgram(vertexShader, fragmentShader);
            // A zero id leaves mIsInitialized false, so the next init call compiles and links
            // again.
            if (mProgramId != 0) {
                // Set program handles.
                mPositionHandle = GLES20.glGetAttribLocation(mProgramId, "aPosition");
                // -1 means the linked program has no active attribute by that name, which also
                // happens when the shader source declares it but never uses it.
                if (mPositionHandle == -1) {
                    throw new RuntimeException("Could not get attrib location for aPosition");
                }
                mTextureHandle = GLES20.glGetAttribLocation(mProgramId, "aTexCoord");
                if (mTextureHandle == -1) {
                    throw new RuntimeException("Could not get attrib location for aTexCoord");
                }
                mModelMatrixHandle = GLES20.glGetUniformLocation(mProgramId, "uMMatrix");
                if (mModelMatrixHandle == -1) {
                    throw new RuntimeException("Could not get uniform location for uMMatrix");
                }
                mIsInitialized = true;
            }
        }
    }

    /**
     * Needs a successful init. The vertex buffer must hold four vertices of three floats (stride
     * 12 = 3 × 4 bytes), and the texture buffer four pairs of floats (stride 8 = 2 × 4).
     * modelMatrix must hold 16 floats in column-major order, because transpose is false.
     */
    public void draw(int textureID, float[] modelMatrix, FloatBuffer mVertexBuffer, FloatBuffer mTextureBuffer) {

        GLES20.glUseProgram(mProgramId);

        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Bind the external texture to this unit.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureID);

        // Pass in the position information
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,
                12, mVertexBuffer);
        // The arrays are enabled only for this draw and disabled right after it, so other drawing
        // in the same context doesn't inherit arrays that point at these buffers.
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        // Pass in the texture coordinates information
        GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false,
                8, mTextureBuffer);
        GLES20.glEnableVertexAttribArray(mTextureHandle);

        // Pass in the model matrix.
        GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);

        // Draw the rectangle
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureHandle);

    }

    /**
     * The cached handles stay in their fields, but the next init fetches them again.
     */
    public void destroy() {
        // set shader destroyed
        mIsInitialized = false;
        // delete program
        GLES20.glDeleteProgram(mProgramId);
    }

    private String VertexShader(){
        return getShaderRaw(R.raw.video_trimmer_vertex_shader_no_filter);
    }

    private String FragmentShader(){
        return getShaderRaw(R.raw.video_trimmer_fragment_shader_no_filter);
    }

    /**
     * Reads the text of a raw resource through mContext. It is protected, so a subclass can load
     * other shader sources the same way.
     */
    protected String getShaderRaw(int ResourcesId){
        return TrimUtils.readTextFileFromRawResource(mContext, ResourcesId);
    }

    /**
     * This label is what CropShader replaces.
     */
    public String getName(){
        return "CenterInsideShader";
    }

}
