/*
 * Draws the texture supplied by a TextureHolder through the inherited filter, taking every size
 * from that holder.
 */
package com.teltario.microfilm.engine.drawable;

import com.teltario.microfilm.engine.texture.TextureHolder;
import com.teltario.microfilm.gpuimage.GPUImageFilter;

public class TextureGlDrawable extends GlDrawable {
    protected transient TextureHolder mTextureHolder;
    private int mTextureLink;

    public TextureGlDrawable() {
        this(null);
    }

    public TextureGlDrawable(TextureHolder textureHolder) {
        this(textureHolder, null);
    }

    public TextureGlDrawable(TextureHolder textureHolder, GPUImageFilter imageFilter) {
        super(imageFilter);
        setTextureHolder(textureHolder);
    }

    public void setTextureHolder(TextureHolder textureHolder) {
        mTextureHolder = textureHolder;
        // A link of -1 stands for having no holder.
        mTextureLink = mTextureHolder != null ? mTextureHolder.getLink() : -1;
    }

    @Override
    public void destroyGL() {
        super.destroyGL();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
    }

    @Override
    public boolean drawGL(boolean flip) {
        // The short-circuit skips drawing and returns false while the holder's texture is invalid,
        // but a holder must be set, since it is dereferenced here.
        return mTextureHolder.isTextureValid() && super.onDraw(mTextureHolder.getTextureId(), flip);
    }

    @Override
    public int getSourceWidth() {
        // Unlike getWidth and getHeight, which return 0 without a holder, the source sizes require
        // one to be set.
        return mTextureHolder.getSourceWidth();
    }

    @Override
    public int getSourceHeight() {
        return mTextureHolder.getSourceHeight();
    }

    @Override
    public int getWidth() {
        return mTextureHolder == null ? 0 : mTextureHolder.getWidth();
    }

    @Override
    public int getHeight() {
        return mTextureHolder == null ? 0 : mTextureHolder.getHeight();
    }

}
