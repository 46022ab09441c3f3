/*
 * A two-input filter running the library's hard-light blend fragment shader on both textures.
 */
package com.teltario.microfilm.gpuimage;

public class GPUImageHardLightBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageHardLightBlendFilter() {
        super(jp.co.cyberagent.android.gpuimage.GPUImageHardLightBlendFilter.HARD_LIGHT_BLEND_FRAGMENT_SHADER);
    }
}
