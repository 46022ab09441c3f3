/*
 * A two-input filter running the library's colour-burn blend fragment shader on both textures.
 */
package com.teltario.microfilm.gpuimage;

public class GPUImageColorBurnBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageColorBurnBlendFilter() {
        super(jp.co.cyberagent.android.gpuimage.GPUImageColorBurnBlendFilter.COLOR_BURN_BLEND_FRAGMENT_SHADER);
    }
}
