package com.teltario.microfilm.gpuimage;

/**
 * Grayscale, then inverted Sobel edges: dark lines on white, like a pencil sketch.
 */
public class GPUImageSketchFilter extends GPUImageFilterGroup {
    public GPUImageSketchFilter() {
        super();
        addFilter(new GPUImageGrayscaleFilter());
        addFilter(new GPUImage3x3TextureSamplingFilter(
                jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter.SKETCH_FRAGMENT_SHADER));
    }
}
