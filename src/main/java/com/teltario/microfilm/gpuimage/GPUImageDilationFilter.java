package com.teltario.microfilm.gpuimage;

/**
 * Takes the brightest red channel of the neighbours one texel away, along x then along y.
 */
public class GPUImageDilationFilter extends GPUImageTwoPassTextureSamplingFilter {
    public GPUImageDilationFilter() {
        super(jp.co.cyberagent.android.gpuimage.GPUImageDilationFilter.VERTEX_SHADER_1,
                jp.co.cyberagent.android.gpuimage.GPUImageDilationFilter.FRAGMENT_SHADER_1,
                jp.co.cyberagent.android.gpuimage.GPUImageDilationFilter.VERTEX_SHADER_1,
                jp.co.cyberagent.android.gpuimage.GPUImageDilationFilter.FRAGMENT_SHADER_1);
    }
}
