/*
 * Passes one fixed blurSize to both texel-offset ratios, which the two-pass parent reads on each
 * draw, so each pass steps blurSize over the output size.
 */
package com.teltario.microfilm.gpuimage;

/**
 * Nine weighted samples along x, then along y; blurSize scales the sample spacing.
 */
public class GPUImageGaussianBlurFilter extends GPUImageTwoPassTextureSamplingFilter {
    private final float mBlurSize;

    public GPUImageGaussianBlurFilter() {
        // A size of 1 keeps the parent's one-texel spacing; 2 doubles it, for example 2/480 for a
        // 480-wide output.
        this(1f);
    }

    public GPUImageGaussianBlurFilter(float blurSize) {
        super(jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter.VERTEX_SHADER,
                jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter.FRAGMENT_SHADER,
                jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter.VERTEX_SHADER,
                jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter.FRAGMENT_SHADER);
        mBlurSize = blurSize;
    }

    @Override
    public float getHorizontalTexelOffsetRatio() {
        return mBlurSize;
    }

    @Override
    public float getVerticalTexelOffsetRatio() {
        return mBlurSize;
    }
}
