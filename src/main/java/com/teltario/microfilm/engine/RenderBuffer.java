/*
 * Wraps an offscreen framebuffer whose color attachment is an RGBA texture of the given size, so
 * drawing done between bind and unbind ends up in the texture that getTexture returns. init must
 * run on a thread with a current GL context before bind is used. bind saves state through GLStack
 * and unbind restores it, so the two calls must be paired. destroy deletes both GL objects and can
 * be called more than once.
 */
package com.teltario.microfilm.engine;

import static android.opengl.GLES20.*;

public class RenderBuffer {
    private int mFramebuffer = -1;
    private int mTexture = -1;
    private int mWidth;
    private int mHeight;
    private boolean mIsInitialized;

    public void init(int w, int h) {
        mWidth = w;
        mHeight = h;

        GLStack.save();

        int[] framebuffers = new int[1];
        glGenFramebuffers(1, framebuffers, 0);
        mFramebuffer = framebuffers[0];

        // The framebuffer is bound before the texture is attached, because glFramebufferTexture2D
        // acts on the bound framebuffer.
        glBindFramebuffer(GL_FRAMEBUFFER, mFramebuffer);

        // Premultiplied-alpha blending: the source color is added and the destination is scaled by
        // one minus the source alpha.
        glEnable(GL_BLEND);
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);

        int[] textures = new int[1];
        glGenTextures(1, textures, 0);
        mTexture = textures[0];

        glBindTexture(GL_TEXTURE_2D, mTexture);
        // Passing null allocates w x h storage without uploading any pixels.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);

        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        // Only level 0 exists, so a minification filter that does not use mipmaps is needed for
        // the texture to be usable.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);

        glFramebufferTexture2D(GL_FRAMEBUFFER,
                GL_COLOR_ATTACHMENT0,
                GL_TEXTURE_2D,
                mTexture,
                0);

        glBindTexture(GL_TEXTURE_2D, 0);

        GLStack.restore();
        mIsInitialized = true;
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public void bind() {
        GLStack.save();

        glBindFramebuffer(GL_FRAMEBUFFER, mFramebuffer);
        // The viewport matches the buffer size so drawing covers the whole texture; unbind pops
        // the GLStack state saved just above.
        glViewport(0, 0, mWidth, mHeight);
    }

    public void unbind() {
        GLStack.restore();
    }

    public int getTexture() {
        return mTexture;
    }

    public void destroy() {
        // -1 marks a missing object, which lets destroy run again without deleting twice.
        if (mFramebuffer != -1) {
            glDeleteFramebuffers(1, new int[]{mFramebuffer}, 0);
            mFramebuffer = -1;
        }
        if (mTexture != -1) {
            glDeleteTextures(1, new int[]{mTexture}, 0);
            mTexture = -1;
        }
        mIsInitialized = false;
    }

}
