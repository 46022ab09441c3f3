/*
 * Base class for GL textures. It holds the context and a GL texture name, where -1 means no
 * texture has been created, and leaves loading, uploading and releasing to subclasses. The default
 * sizeChanged does nothing. The fields are marked transient, so they are skipped by serialization.
 */
package com.teltario.microfilm.engine.texture;

import android.content.Context;

public abstract class Texture {
    private transient Context mContext;
    private transient int mTexture = -1;

    public abstract void destroyGL();

    public abstract int getHeight();

    public abstract int getSourceHeight();

    public abstract int getSourceWidth();

    public abstract int getWidth();

    public abstract void initGL();

    public Texture(Context context) {
        this.mContext = context;
    }

    protected Context getContext() {
        return this.mContext;
    }

    public int getTexture() {
        return this.mTexture;
    }

    protected void setTexture(int textureId) {
        this.mTexture = textureId;
    }

    public void sizeChanged(int width, int height) {
    }

    public boolean isTextureValid() {
        return this.mTexture != -1;
    }
}
