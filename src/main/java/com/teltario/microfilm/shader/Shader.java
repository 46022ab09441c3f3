package com.teltario.microfilm.shader;

import android.opengl.GLES20;
import android.util.Log;

import com.teltario.microfilm.draw.GLUtil;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.util.LoadTexture;

/**
 * Base of the theme engine's GL programs. ProcessGL builds one of each on the GL thread and hands
 * every photo element to the one its transition names.
 */
public abstract class Shader {
    private static final String TAG = "Shader";

    protected PreviewContext mActivity;

    protected Shader(PreviewContext activity) {
        mActivity = activity;
    }

    /**
     * Draws a textured element at its timer's elapse. type is the draw type ProcessGL picked for
     * the element's shader id; each shader reads the values it knows. Every shader that draws a
     * texture overrides this; GroundingShader draws an untextured quad through its own drawRender
     * and leaves this one drawing nothing.
     */
    public void drawRender(float[] modelMatrix, float[] viewMatrix, float[] projectionMatrix,
            LoadTexture.TextureData textureData, ElementInfo elementInfo, int type) {
    }

    protected String getShaderRaw(int resourceId) {
        return GLUtil.readTextFileFromRawResource(mActivity.getApplicationContext(), resourceId);
    }

    /**
     * Throws on the first pending GL error, after logging it with op.
     */
    protected void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }
}
