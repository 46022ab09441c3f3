package com.teltario.microfilm.gpuimage;

/**
 * Averages five samples along x, then along y, one texel apart.
 */
public class GPUImageBoxBlurFilter extends GPUImageTwoPassTextureSamplingFilter {

    public GPUImageBoxBlurFilter() {
        super(jp.co.cyberagent.android.gpuimage.GPUImageBoxBlurFilter.VERTEX_SHADER,
                jp.co.cyberagent.android.gpuimage.GPUImageBoxBlurFilter.FRAGMENT_SHADER,
                jp.co.cyberagent.android.gpuimage.GPUImageBoxBlurFilter.VERTEX_SHADER,
                jp.co.cyberagent.android.gpuimage.GPUImageBoxBlurFilter.FRAGMENT_SHADER);
    }
}
