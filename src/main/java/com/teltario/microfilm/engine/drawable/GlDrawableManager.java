/*
 * Owns a root group with an opaque background and drives each frame: it updates visibility and
 * matrices for the time, clears the default target to opaque black, and draws the root unflipped.
 * On resize, glViewport is queued for the next draw and the size is passed down the tree, and
 * destroyGL also frees the shared plain filter.
 */
package com.teltario.microfilm.engine.drawable;

import android.opengl.GLES20;

import java.util.List;

public class GlDrawableManager {
    private transient GlDrawableGroup mRoot = new GlDrawableGroup();
    private List<GlDrawable> mGlDrawableList;

    public GlDrawableManager() {
        mRoot.setBgOpacity(1);
        mGlDrawableList = mRoot.getDrawableList();
    }

    public GlDrawableGroup getRoot() {
        return mRoot;
    }

    public void drawGL(long time) {
        mRoot.updateVisibility(time);
        mRoot.updateMatrix(time, mRoot.getSizeRatio());

        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mRoot.drawGL(false);
    }

    public void destroyGL() {
        mRoot.releaseGL();
        GlDrawable.destroyPlainFilter();
    }

    public void onSizeChanged(final int width, final int height) {
        mRoot.preOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glViewport(0, 0, width, height);
            }
        });

        mRoot.onSizeChanged(width, height);
    }
}
