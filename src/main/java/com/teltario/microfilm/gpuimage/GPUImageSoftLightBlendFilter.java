/*
 * A two-input filter running the library's soft-light blend fragment shader on both textures.
 */
package com.teltario.microfilm.gpuimage;

public class GPUImageSoftLightBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageSoftLightBlendFilter() {
        super(jp.co.cyberagent.android.gpuimage.GPUImageSoftLightBlendFilter.SOFT_LIGHT_BLEND_FRAGMENT_SHADER);
    }
}
