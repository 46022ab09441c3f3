/*
 * Pairs the engine's matrix vertex shader with the library's grayscale fragment shader.
 */
package com.teltario.microfilm.gpuimage;

public class GPUImageGrayscaleFilter extends GPUImageFilter {
    public GPUImageGrayscaleFilter() {
        super(NO_FILTER_VERTEX_SHADER, jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter.GRAYSCALE_FRAGMENT_SHADER);
    }
}
