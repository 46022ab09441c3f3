/*
 * A two-input filter running the library's multiply-blend fragment shader on both textures.
 */
package com.teltario.microfilm.gpuimage;

public class GPUImageMultiplyBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageMultiplyBlendFilter() {
        super(jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter.MULTIPLY_BLEND_FRAGMENT_SHADER);
    }
}
