/*
 * Builds a bitmap for the current surface size through the subclass's createBitmap and holds it
 * until initGL uploads it as a linear-filtered, edge-clamped GL texture. After the upload the
 * bitmap is released. sizeChanged must run before initGL for anything to be uploaded. A later
 * initGL without a freshly built bitmap leaves the existing GL texture in place.
 */
package com.teltario.microfilm.engine.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public abstract class BitmapTexture extends Texture {
    private transient Bitmap mBmp;
    private transient int mHeight;
    private transient int mWidth;
    private int mLastSizeChangedHeight;
    private int mLastSizeChangedWidth;

    public BitmapTexture(Context context) {
        super(context);
    }

    /**
     * The bitmap is rebuilt only on the first call or when either dimension grows past twice the
     * size of the last rebuild. For example, after a rebuild at 640x360, a request for 1280x720
     * gives scale 2.0 and is skipped, 1920x1080 gives 3.0 and rebuilds, and any shrink is skipped.
     */
    public void sizeChanged(int width, int height) {
        boolean doUpdate = true;
        if (!(this.mLastSizeChangedWidth == 0 || this.mLastSizeChangedHeight == 0)) {
            float scale = Math.max(((float) width) / ((float) this.mLastSizeChangedWidth), ((float) height) / ((float) this.mLastSizeChangedHeight));
            if (scale <= 2.0f) {
                doUpdate = false;
            }
        }
        if (doUpdate) {
            this.mLastSizeChangedWidth = width;
            this.mLastSizeChangedHeight = height;
            this.mBmp = createBitmap(width, height);
            // The reported size comes from the bitmap actually produced, which can differ from the
            // requested size; a null bitmap reports 0x0.
            this.mWidth = this.mBmp != null ? this.mBmp.getWidth() : 0;
            this.mHeight = this.mBmp != null ? this.mBmp.getHeight() : 0;
        }
    }

    public int getWidth() {
        return this.mWidth;
    }

    public int getHeight() {
        return this.mHeight;
    }

    /**
     * Any previous GL texture is deleted before a new one is generated; this must run while a GL
     * context is current.
     */
    public void initGL() {
        if (this.mBmp != null) {
            destroyGL();
            int[] texture = new int[1];
            GLES20.glGenTextures(1, texture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, this.mBmp, 0);
            setTexture(texture[0]);
            // Recycling and clearing the bitmap means each bitmap is uploaded once; the next
            // upload needs another rebuild in sizeChanged.
            this.mBmp.recycle();
            this.mBmp = null;
        }
    }

    public void destroyGL() {
        if (getTexture() != -1) {
            GLES20.glDeleteTextures(1, new int[]{getTexture()}, 0);
            setTexture(-1);
        }
    }

    protected abstract Bitmap createBitmap(int width, int height);
}
