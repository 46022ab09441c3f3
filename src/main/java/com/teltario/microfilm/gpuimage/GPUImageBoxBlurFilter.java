package com.teltario.microfilm.gpuimage;

/**
 * Averages five samples along x, then along y; blurSize scales the sample spacing.
 */
public class GPUImageBoxBlurFilter extends GPUImageTwoPassTextureSamplingFilter {
    private float mBlurSize;

    public GPUImageBoxBlurFilter() {
        this(1f);
    }

    public GPUImageBoxBlurFilter(float blurSize) {
        super(jp.co.cyberagent.android.gpuimage.GPUImageBoxBlurFilter.VERTEX_SHADER,
                jp.co.cyberagent.android.gpuimage.GPUImageBoxBlurFilter.FRAGMENT_SHADER,
                jp.co.cyberagent.android.gpuimage.GPUImageBoxBlurFilter.VERTEX_SHADER,
                jp.co.cyberagent.android.gpuimage.GPUImageBoxBlurFilter.FRAGMENT_SHADER);
        mBlurSize = blurSize;
    }

    public void setBlurSize(float blurSize) {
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
