package com.teltario.microfilm.gpuimage;

/**
 * Grayscale, then the Sobel operator: edges come out light on black.
 */
public class GPUImageSobelEdgeDetection extends GPUImageFilterGroup {
    private final GPUImage3x3TextureSamplingFilter mEdgeFilter;

    public GPUImageSobelEdgeDetection() {
        super();
        addFilter(new GPUImageGrayscaleFilter());
        mEdgeFilter = new GPUImage3x3TextureSamplingFilter(
                jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection.SOBEL_EDGE_DETECTION);
        addFilter(mEdgeFilter);
    }

    public void setLineSize(float size) {
        mEdgeFilter.setLineSize(size);
    }
}
