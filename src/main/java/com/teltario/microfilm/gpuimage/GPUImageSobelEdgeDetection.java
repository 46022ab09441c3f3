package com.teltario.microfilm.gpuimage;

/**
 * Grayscale, then the Sobel operator: edges come out light on black.
 */
public class GPUImageSobelEdgeDetection extends GPUImageFilterGroup {
    public GPUImageSobelEdgeDetection() {
        super();
        addFilter(new GPUImageGrayscaleFilter());
        addFilter(new GPUImage3x3TextureSamplingFilter(
                jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection.SOBEL_EDGE_DETECTION));
    }
}
