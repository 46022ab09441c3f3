/*
 * A two-input filter running the library's add-blend fragment shader on both textures.
 */
package com.teltario.microfilm.gpuimage;

public class GPUImageAddBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageAddBlendFilter() {
        super(jp.co.cyberagent.android.gpuimage.GPUImageAddBlendFilter.ADD_BLEND_FRAGMENT_SHADER);
    }
}
