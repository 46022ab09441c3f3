/*
 * Builds direct, native-byte-order float buffers for a square that spans -1 to 1 on both axes. It
 * also builds texture coordinates from those corners with one fixed affine map that sends x to
 * (x+1)/2 and y to (1-y)/2. The static initializer fills three shared buffers once. xyToUvFlip
 * applies the map to any vertex list, and generateRotatedTextureFlipBuffer applies it to a scaled
 * square and then rotates the corner order.
 */
package com.teltario.microfilm.engine;

import android.graphics.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BufferUtils {

    public static final FloatBuffer SQUARE_V_BUFFER;
    public static final FloatBuffer SQUARE_V_BUFFER_FLIP;
    public static final FloatBuffer SQUARE_T_BUFFER_FLIP;
    /**
     * Corners as x,y pairs in the order bottom-left, bottom-right, top-right, top-left.
     */
    public static final float SQUARE_V[] = {
            -1.0f, -1.0f, 1.0f, -1.0f,
            1.0f, 1.0f, -1.0f, 1.0f
    };
    /**
     * The same corners with y negated, so the top edge comes first.
     */
    public static final float SQUARE_V_FLIP[] = {
            -1.0f, 1.0f, 1.0f, 1.0f,
            1.0f, -1.0f, -1.0f, -1.0f
    };

    private static Matrix xy2UvMatrix = new Matrix();
    /**
     * A scratch pair shared by every xyToUvFlip call instead of allocating one per point.
     */
    private static float[] tmpArr = new float[2];

    static {
        // The post-concatenated order matters: negate y, then shift by 1, then halve, so (-1,-1)
        // maps to (0,1) and (1,1) maps to (1,0).
        xy2UvMatrix.setScale(1.0f, -1.0f);
        xy2UvMatrix.postTranslate(1.0f, 1.0f);
        xy2UvMatrix.postScale(0.5f, 0.5f);

        // Float.SIZE / 8 gives 4 bytes per float.
        SQUARE_V_BUFFER = ByteBuffer.allocateDirect(SQUARE_V.length * Float.SIZE / 8)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so it is reset to 0 for readers.
        SQUARE_V_BUFFER.put(SQUARE_V).position(0);

        SQUARE_V_BUFFER_FLIP = ByteBuffer.allocateDirect(SQUARE_V_FLIP.length * Float.SIZE / 8)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        SQUARE_V_BUFFER_FLIP.put(SQUARE_V_FLIP).position(0);

        float shT[] = xyToUvFlip(SQUARE_V);
        SQUARE_T_BUFFER_FLIP = ByteBuffer.allocateDirect(shT.length * Float.SIZE / 8).
                order(ByteOrder.nativeOrder()).asFloatBuffer();
        SQUARE_T_BUFFER_FLIP.put(shT).position(0);
    }

    public static float[] xyToUvFlip(float[] vertexXy) {
        float[] uv = new float[vertexXy.length];
        // With odd-length input the last output element stays 0, because only full pairs are
        // mapped.
        for (int i = 0; i < vertexXy.length / 2; i++) {
            System.arraycopy(vertexXy, i * 2, tmpArr, 0, 2);
            xy2UvMatrix.mapPoints(tmpArr);
            System.arraycopy(tmpArr, 0, uv, i * 2, 2);
        }
        return uv;
    }

    /**
     * Builds a flipped texture coordinate buffer for the scaled square,
     * with its corners shifted to match the given rotation.
     *
     * @param degree         rotation in degrees: 0, 90, 180 or 270
     * @param fixWidthScale  horizontal scale of the square
     * @param fixHeightScale vertical scale of the square
     * @return the texture coordinate buffer, positioned at 0
     */
    public static FloatBuffer generateRotatedTextureFlipBuffer(int degree, float fixWidthScale, float fixHeightScale){
        // Only the right edge moves with fixWidthScale and only the bottom edge moves with
        // fixHeightScale; with both scales at 1 this array equals the SQUARE_V field.
        float SQUARE_V[] = {
                -1.0f, -1.0f * fixHeightScale, 1.0f * fixWidthScale, -1.0f * fixHeightScale,
                1.0f * fixWidthScale, 1.0f, -1.0f, 1.0f
        };
        // For fixWidthScale 0.5 the right corners get u = (0.5 + 1)/2 = 0.75.
        float textureArray[] = xyToUvFlip(SQUARE_V);
        float rotateTextureArrays[] = new float[textureArray.length];
        // Each case rotates the four corner pairs left by degree/90 places, so 90 gives corners 1,
        // 2, 3, 0; any other degree matches no case and leaves the array all zeros.
        switch (degree) {
            case 0:
                System.arraycopy(textureArray, 0, rotateTextureArrays, 0, 8);
                break;
            case 90:
                System.arraycopy(textureArray, 2, rotateTextureArrays, 0, 6);
                System.arraycopy(textureArray, 0, rotateTextureArrays, 6, 2);
                break;
            case 180:
                System.arraycopy(textureArray, 4, rotateTextureArrays, 0, 4);
                System.arraycopy(textureArray, 0, rotateTextureArrays, 4, 4);
                break;
            case 270:
                System.arraycopy(textureArray, 6, rotateTextureArrays, 0, 2);
                System.arraycopy(textureArray, 0, rotateTextureArrays, 2, 6);
                break;
        }
        FloatBuffer rotatedTextureFlipFB = ByteBuffer.allocateDirect(rotateTextureArrays.length * Float.SIZE / 8).
                order(ByteOrder.nativeOrder()).asFloatBuffer();
        rotatedTextureFlipFB.put(rotateTextureArrays).position(0);
        return rotatedTextureFlipFB;
    }
}
