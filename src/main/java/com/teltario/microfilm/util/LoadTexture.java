package com.teltario.microfilm.util;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * Hands out GL textures of the theme engine and uploads bitmaps into them. Every call needs the
 * GL context current on the calling thread.
 */
public class LoadTexture {
    private static final String TAG = "LoadTexture";

    /**
     * One texture and the unit it is bound on: mTextureUnit is the GL_TEXTUREn constant given to
     * glActiveTexture, mTextureID the matching unit index n given to a sampler uniform, and
     * mTextureName the name from glGenTextures given to glBindTexture.
     */
    public static class TextureData {
        public int mTextureUnit;
        public int mTextureName;
        public int mTextureID;

        public TextureData(int unitIndex, int textureName) {
            mTextureID = unitIndex;
            mTextureUnit = GLES20.GL_TEXTURE0 + unitIndex;
            mTextureName = textureName;
        }
    }

    private ArrayList<TextureData> mTextures = new ArrayList<TextureData>();

    /**
     * Generates a texture on unit unitIndex with linear filtering and clamped edges.
     */
    public TextureData createTexture(int unitIndex) {
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        TextureData data = new TextureData(unitIndex, names[0]);
        GLES20.glActiveTexture(data.mTextureUnit);
        BindTexture(GLES20.GL_TEXTURE_2D, data.mTextureName);
        mTextures.add(data);
        return data;
    }

    /**
     * Binds textureName and sets the filtering and wrapping the engine draws with. Bitmaps of any
     * size are uploaded, so the edges are clamped and no mipmaps are used.
     */
    public void BindTexture(int target, int textureName) {
        GLES20.glBindTexture(target, textureName);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Uploads bitmap into the texture. Returns false, leaving the texture as it was, for a missing
     * or recycled bitmap.
     */
    public boolean loadBitmap(TextureData data, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            Log.w(TAG, "loadBitmap: no bitmap for texture " + data.mTextureName);
            return false;
        }
        GLES20.glActiveTexture(data.mTextureUnit);
        BindTexture(GLES20.GL_TEXTURE_2D, data.mTextureName);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return true;
    }

    /**
     * Deletes every texture handed out. The objects stay valid for a new createTexture.
     */
    public void destroy() {
        int[] names = new int[mTextures.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = mTextures.get(i).mTextureName;
        }
        if (names.length > 0) {
            GLES20.glDeleteTextures(names.length, names, 0);
        }
        mTextures.clear();
    }
}
