/*
 * Wraps a replaceable Texture behind a stable handle. Size and id queries return 0 or -1 while the
 * holder is empty. When the holder contains a video texture, it registers itself as that texture's
 * frame listener and passes each frame, together with itself, on to its own listener.
 */
package com.teltario.microfilm.engine.texture;

public class TextureHolder implements VideoTexture.FrameReadyListener {
    /**
     * Index assigned by TextureManager when the holder is added.
     */
    private int mLink;
    private transient VideoReadyListener mListener;
    private Texture mTexture;

    interface VideoReadyListener {
        void onVideoReady(TextureHolder textureHolder, long timeMsec);
    }

    public TextureHolder(Texture texture) {
        setTexture(texture);
    }

    public void setLink(int link) {
        this.mLink = link;
    }

    public int getLink() {
        return this.mLink;
    }

    public int getTextureId() {
        return this.mTexture != null ? this.mTexture.getTexture() : -1;
    }

    protected void setTexture(Texture texture) {
        // The old video texture is detached before the swap, so it stops reporting frames to this
        // holder.
        if (isVideo()) {
            getVideoTexture().setFrameReadyListener(null);
        }
        this.mTexture = texture;
        if (texture != null && isVideo()) {
            getVideoTexture().setFrameReadyListener(this);
        }
    }

    public boolean isTextureValid() {
        return this.mTexture != null && this.mTexture.isTextureValid();
    }

    public int getSourceWidth() {
        return this.mTexture != null ? this.mTexture.getSourceWidth() : 0;
    }

    public int getSourceHeight() {
        return this.mTexture != null ? this.mTexture.getSourceHeight() : 0;
    }

    public int getWidth() {
        return this.mTexture != null ? this.mTexture.getWidth() : 0;
    }

    public int getHeight() {
        return this.mTexture != null ? this.mTexture.getHeight() : 0;
    }

    public boolean isVideo() {
        return this.mTexture instanceof VideoTexture;
    }

    public Texture getTexture() {
        return this.mTexture;
    }

    /**
     * The cast is unchecked: a non-video texture throws ClassCastException, so call this only
     * after isVideo returns true.
     */
    public VideoTexture getVideoTexture() {
        return (VideoTexture) this.mTexture;
    }

    void setFrameReadyListener(VideoReadyListener listener) {
        this.mListener = listener;
    }

    /**
     * Frames are dropped while no listener is set.
     */
    public void onFrameReady(long timeMsec, VideoTexture texture) {
        if (this.mListener != null) {
            this.mListener.onVideoReady(this, timeMsec);
        }
    }
}
