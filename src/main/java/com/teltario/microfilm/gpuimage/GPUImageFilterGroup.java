package com.teltario.microfilm.gpuimage;

import android.opengl.GLES20;

import com.teltario.microfilm.engine.BufferUtils;
import com.teltario.microfilm.engine.RenderBuffer;
import com.teltario.microfilm.engine.Utils;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs its filters one after another. Every filter but the last draws the whole texture, unmoved
 * and opaque, into an offscreen buffer of the output size; the last draws that result where the
 * group is asked to, with the group's matrix and alpha.
 */
public class GPUImageFilterGroup extends GPUImageFilter {
    protected final List<GPUImageFilter> mFilters = new ArrayList<GPUImageFilter>();
    private final List<RenderBuffer> mRenderBuffers = new ArrayList<RenderBuffer>();

    public void addFilter(GPUImageFilter filter) {
        mFilters.add(filter);
    }

    /**
     * The group has no program of its own.
     */
    @Override
    public void onInit() {
        for (GPUImageFilter filter : mFilters) {
            filter.init();
        }
    }

    @Override
    public void onDestroy() {
        destroyRenderBuffers();
        for (GPUImageFilter filter : mFilters) {
            filter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        for (GPUImageFilter filter : mFilters) {
            filter.onOutputSizeChanged(getScreenWidth(), getScreenHeight(), width, height);
        }
        // The buffers are GL objects: they are freed on the drawing thread, at the next draw.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                destroyRenderBuffers();
            }
        });
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
        if (!isInitialized() || mFilters.isEmpty()) {
            return;
        }
        int width = getOutputWidth() > 0 ? getOutputWidth() : getScreenWidth();
        int height = getOutputHeight() > 0 ? getOutputHeight() : getScreenHeight();
        int texture = textureId;
        int last = mFilters.size() - 1;
        for (int i = 0; i < last; i++) {
            if (mRenderBuffers.size() <= i) {
                mRenderBuffers.add(new RenderBuffer());
            }
            RenderBuffer buffer = mRenderBuffers.get(i);
            if (!buffer.isInitialized()) {
                buffer.init(width, height);
            }
            buffer.bind();
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GPUImageFilter filter = mFilters.get(i);
            filter.setAlpha(1f);
            filter.setMatrixPreDraw(Utils.IDENTITY_MATRIX);
            // The flipped square with the flipped coordinates, as GlDrawableGroup draws a buffer:
            // a pass keeps the orientation.
            filter.onDraw(texture, BufferUtils.SQUARE_V_BUFFER_FLIP, BufferUtils.SQUARE_T_BUFFER_FLIP);
            buffer.unbind();
            texture = buffer.getTexture();
        }
        GPUImageFilter filter = mFilters.get(last);
        filter.setAlpha(getAlpha());
        filter.setMatrixPreDraw(getMatrix());
        filter.onDraw(texture, cubeBuffer, textureBuffer);
    }

    private void destroyRenderBuffers() {
        for (RenderBuffer buffer : mRenderBuffers) {
            buffer.destroy();
        }
        mRenderBuffers.clear();
    }
}
