/*
 * Pairs the engine's matrix vertex shader with the library's colour-invert fragment shader.
 */
package com.teltario.microfilm.gpuimage;

public class GPUImageColorInvertFilter extends GPUImageFilter {
    public GPUImageColorInvertFilter() {
        super(NO_FILTER_VERTEX_SHADER, jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter.COLOR_INVERT_FRAGMENT_SHADER);
    }
}
