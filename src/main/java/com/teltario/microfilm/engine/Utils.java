package com.teltario.microfilm.engine;

/**
 * Fixed 4x4 matrices in the column-major layout of android.opengl.Matrix. Callers clone or copy
 * them and never write into these arrays.
 */
public class Utils {
    public static final float[] IDENTITY_MATRIX = {
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
    };

    /**
     * Mirrors y, so a quad drawn into a texture comes out the right way up when that texture is
     * drawn again.
     */
    public static final float[] FLIP_MATRIX = {
            1f, 0f, 0f, 0f,
            0f, -1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
    };
}
