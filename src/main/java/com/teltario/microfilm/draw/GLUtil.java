package com.teltario.microfilm.draw;

import android.content.Context;

import com.teltario.microfilm.videotrimmer.TrimUtils;

/**
 * Shader helpers of the theme engine. They are the same helpers the video trimmer uses, so each
 * call is handed to TrimUtils.
 */
public class GLUtil {

    /**
     * Returns the shader handle, or 0 when the source does not compile.
     */
    public static int compileShader(int shaderType, String shaderSource) {
        return TrimUtils.compileShader(shaderType, shaderSource);
    }

    /**
     * Returns the program handle, or 0 when linking fails.
     */
    public static int createAndLinkProgram(int vertexShaderHandle, int fragmentShaderHandle) {
        return TrimUtils.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle);
    }

    public static String readTextFileFromRawResource(Context context, int resourceId) {
        return TrimUtils.readTextFileFromRawResource(context, resourceId);
    }
}
