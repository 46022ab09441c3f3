/*
 * Composites a list of child drawables into an offscreen render buffer, then draws that buffer's
 * texture through the group's own filter as one drawable. Each drawGL first runs queued pre-draw
 * tasks, then clears the buffer to black with mBgOpacity as alpha and draws each visible child
 * flipped. Before a child with a blend filter draws, the composite so far under that child's quad
 * is copied into a second buffer and handed to the child as its background texture. Size changes,
 * visibility and matrix updates, and GL init and release are passed on to every child, with the
 * list locked by synchronizing on it. Buffer teardown on resize and child destruction on removal
 * are queued through preOnDraw, so they run at the start of the next drawGL.
 */
package com.teltario.microfilm.engine.drawable;

import android.graphics.Matrix;
import android.opengl.GLES20;

import com.teltario.microfilm.engine.BufferUtils;
import com.teltario.microfilm.engine.RenderBuffer;
import com.teltario.microfilm.engine.filter.ClipMaskFilter;
import com.teltario.microfilm.engine.filter.LayerMaskFilter;
import com.teltario.microfilm.gpuimage.GPUImageFilter;

import java.util.ArrayList;
import java.util.List;

public class GlDrawableGroup extends GlDrawable {
    /**
     * These static scratch arrays are shared by every instance and overwritten by each
     * drawBgBuffer call.
     */
    private static final Matrix GRAPHICS_MATRIX = new Matrix();
    /**
     * Corners of the clip-space quad as homogeneous vectors, ordered top-left, top-right,
     * bottom-right, bottom-left; RECT_VERTEX holds the same corners as 2D points.
     */
    private static final float[][] RECT_VECTOR = {
            {-1F, 1F, 0F, 1F},
            {1F, 1F, 0F, 1F},
            {1F, -1F, 0F, 1F},
            {-1F, -1F, 0F, 1F},
    };
    private static final float[] DEFORM_VERTEX = new float[8];
    private static final float[] RECT_VERTEX = {-1F, 1F, 1F, 1F, 1F, -1F, -1F, -1F};
    private static final float[] TEMP_VECTOR = new float[4];
    private static final float[] TEMP_MATRIX_VALUES = new float[9];

    /**
     * mRenderBuffer holds the children's composite, while mBgRenderBuffer holds the background
     * snapshot and is created lazily in drawBgBuffer.
     */
    private transient RenderBuffer mRenderBuffer = new RenderBuffer();
    private transient RenderBuffer mBgRenderBuffer = new RenderBuffer();
    /**
     * This is the alpha used when clearing the composite; the default 0 leaves a transparent group
     * background.
     */
    private transient float mBgOpacity;
    private final List<GlDrawable> mGlDrawableList = new ArrayList<GlDrawable>();
    private boolean mIsRedundant;
    private transient float[] mBgMatrix = new float[16]; //for optimizing

    public GlDrawableGroup() {
        this(null);
    }
    public GlDrawableGroup(GPUImageFilter filter) {
        super(filter);
    }

    void setBgOpacity(float opacity) {
        mBgOpacity = opacity;
    }

    /**
     * The child gets the group's current screen size before it joins the list, and index must be
     * within 0..size or ArrayList throws.
     */
    public void add(int index, GlDrawable glDrawable) {
        synchronized (mGlDrawableList) {
            glDrawable.onSizeChanged(getScreenWidth(), getScreenHeight());

            mGlDrawableList.add(index, glDrawable);
        }
    }

    public void add(GlDrawable glDrawable) {
        add(mGlDrawableList.size(), glDrawable);
    }

    /**
     * The child leaves the list at once, but its destroyGL is deferred until runPreOnDraw at the
     * start of the next drawGL.
     */
    public void remove(final GlDrawable glDrawable) {
        synchronized (mGlDrawableList) {
            mGlDrawableList.remove(glDrawable);
        }
        preOnDraw(new Runnable() {
            @Override
            public void run() {
                glDrawable.destroyGL();
            }
        });
    }

    /**
     * This returns the live list, so callers iterating it should synchronize on it as this class
     * does.
     */
    public List<GlDrawable> getDrawableList() {
        return mGlDrawableList;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        synchronized (mGlDrawableList) {
            for (GlDrawable glDrawable : mGlDrawableList) {
                glDrawable.onSizeChanged(width, height);
            }
        }
        // The buffers are sized from the screen size, so they are destroyed here and
        // initializeBuffer recreates them at the new size.
        preOnDraw(new Runnable() {
            @Override
            public void run() {
                destroyBuffer(mRenderBuffer);
                destroyBuffer(mBgRenderBuffer);
            }
        });
    }

    @Override
    public boolean drawGL(final boolean flip) {
        runPreOnDraw();

        final boolean updated;
        if (checkVisible()) {
            initGL();

            mRenderBuffer.bind();
            GLES20.glClearColor(0, 0, 0, mBgOpacity);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            synchronized (mGlDrawableList) {
                for (GlDrawable glDrawable : mGlDrawableList) {
                    if (glDrawable.checkVisible()) {
                        // drawBgBuffer snapshots the composite so far, warped so the child's quad
                        // fills the background texture.
                        if (glDrawable.isBlendFilter()) { //may require background, make background buffer
                            drawBgBuffer(glDrawable.getMatrix());
                            glDrawable.setBgTexture(mBgRenderBuffer.getTexture());
                            // After the snapshot, mask filters get a transparent clear of the
                            // currently bound target, so the earlier composite reaches them
                            // through the background texture.
                            if (glDrawable.getFilter() instanceof LayerMaskFilter ||
                                    glDrawable.getFilter() instanceof ClipMaskFilter) {
                                GLES20.glClearColor(0, 0, 0, 0);
                                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                            }
                        }
                        // Children always draw flipped into the buffer, while the caller's flip
                        // applies only to the group's final draw.
                        glDrawable.drawGL(true);
                        // Resetting to -1 keeps a stale background from reaching this child's
                        // later non-blend draws.
                        glDrawable.setBgTexture(-1);
                    }
                }
            }
            mRenderBuffer.unbind();
            // The finished composite texture is drawn through the group's filter, and its result
            // becomes the return value.
            updated = super.onDraw(mRenderBuffer.getTexture(), flip);
        } else {
            // An invisible group frees its own, its children's and both buffers' GL resources
            // instead of keeping them.
            releaseGL();
            updated = false;
        }
        return updated;
    }

    @Override
    public void releaseGL() {
        super.releaseGL();
        synchronized (mGlDrawableList) {
            for (GlDrawable glDrawable : mGlDrawableList) {
                glDrawable.releaseGL();
            }
        }
        destroyBuffer(mRenderBuffer);
        destroyBuffer(mBgRenderBuffer);
    }

    @Override
    public void initGL() {
        super.initGL();
        synchronized (mGlDrawableList) {
            for (GlDrawable glDrawable : mGlDrawableList) {
                glDrawable.initGL();
            }
        }
        // Only the composite buffer is created here, because the background buffer waits for the
        // first blend child.
        initializeBuffer(mRenderBuffer);
    }

    /**
     * The four quad corners are projected through the child's 4x4 matrix with a divide by w, and
     * setPolyToPoly maps those corners back onto the full quad. For example, a matrix scaling by
     * 0.5 gives corners at ±0.5, so the mapping scales by 2 and the background holds exactly the
     * region under the child, stretched to full size.
     */
    private void drawBgBuffer(float[] matrix) {
        android.opengl.Matrix.multiplyMV(TEMP_VECTOR, 0, matrix, 0, RECT_VECTOR[0], 0);
        DEFORM_VERTEX[0] = TEMP_VECTOR[0] / TEMP_VECTOR[3];
        DEFORM_VERTEX[1] = TEMP_VECTOR[1] / TEMP_VECTOR[3];
        android.opengl.Matrix.multiplyMV(TEMP_VECTOR, 0, matrix, 0, RECT_VECTOR[1], 0);
        DEFORM_VERTEX[2] = TEMP_VECTOR[0] / TEMP_VECTOR[3];
        DEFORM_VERTEX[3] = TEMP_VECTOR[1] / TEMP_VECTOR[3];
        android.opengl.Matrix.multiplyMV(TEMP_VECTOR, 0, matrix, 0, RECT_VECTOR[2], 0);
        DEFORM_VERTEX[4] = TEMP_VECTOR[0] / TEMP_VECTOR[3];
        DEFORM_VERTEX[5] = TEMP_VECTOR[1] / TEMP_VECTOR[3];
        android.opengl.Matrix.multiplyMV(TEMP_VECTOR, 0, matrix, 0, RECT_VECTOR[3], 0);
        DEFORM_VERTEX[6] = TEMP_VECTOR[0] / TEMP_VECTOR[3];
        DEFORM_VERTEX[7] = TEMP_VECTOR[1] / TEMP_VECTOR[3];

        // transpose 3x3 matrix to draw
        GRAPHICS_MATRIX.setPolyToPoly(DEFORM_VERTEX, 0, RECT_VERTEX, 0, 4);
        GRAPHICS_MATRIX.getValues(TEMP_MATRIX_VALUES);

        // The row-major 3x3 values go into rows 0, 1 and 3 of the column-major GL matrix, leaving
        // the z row and column as identity.
        android.opengl.Matrix.setIdentityM(mBgMatrix, 0);
        mBgMatrix[0] = TEMP_MATRIX_VALUES[0];
        mBgMatrix[4] = TEMP_MATRIX_VALUES[1];
        mBgMatrix[12] = TEMP_MATRIX_VALUES[2];
        mBgMatrix[1] = TEMP_MATRIX_VALUES[3];
        mBgMatrix[5] = TEMP_MATRIX_VALUES[4];
        mBgMatrix[13] = TEMP_MATRIX_VALUES[5];
        mBgMatrix[3] = TEMP_MATRIX_VALUES[6];
        mBgMatrix[7] = TEMP_MATRIX_VALUES[7];
        mBgMatrix[15] = TEMP_MATRIX_VALUES[8];

        initializeBuffer(mBgRenderBuffer);
        mBgRenderBuffer.bind();
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The shared plain filter at full alpha redraws the composite texture through mBgMatrix
        // into the background buffer.
        GPUImageFilter filter = getPlainFilter();
        filter.setAlpha(1F);
        filter.setMatrixPreDraw(mBgMatrix);
        filter.onDraw(mRenderBuffer.getTexture(), BufferUtils.SQUARE_V_BUFFER_FLIP, BufferUtils.SQUARE_T_BUFFER_FLIP);

        mBgRenderBuffer.unbind();
    }

    private void destroyBuffer(RenderBuffer renderBuffer) {
        if (renderBuffer.isInitialized()) {
            renderBuffer.destroy();
        }
    }

    private void initializeBuffer(RenderBuffer renderBuffer) {
        if (!renderBuffer.isInitialized()) {
            renderBuffer.init(getWidth(), getHeight());
        }
    }

    /**
     * A group has no intrinsic size, so its source and display sizes are the screen size.
     */
    @Override
    public int getSourceWidth() {
        return getScreenWidth();
    }

    @Override
    public int getSourceHeight() {
        return getScreenHeight();
    }

    @Override
    public int getWidth() {
        return getScreenWidth();
    }

    @Override
    public int getHeight() {
        return getScreenHeight();
    }

    @Override
    public void updateVisibility(long time) {
        super.updateVisibility(time);
        if (checkVisible()) {
            synchronized (mGlDrawableList) {
                for (GlDrawable glDrawable : mGlDrawableList) {
                    glDrawable.updateVisibility(time);
                }
            }
        }
    }

    @Override
    public void updateMatrix(long time, float parentSizeRatio) {
        super.updateMatrix(time, parentSizeRatio);
        if (checkVisible()) {
            synchronized (mGlDrawableList) {
                for (GlDrawable glDrawable : mGlDrawableList) {
                    glDrawable.updateMatrix(time, getSizeRatio());
                }
            }
        }
    }

    public void setRedundant() {
        mIsRedundant = true;
    }
}
