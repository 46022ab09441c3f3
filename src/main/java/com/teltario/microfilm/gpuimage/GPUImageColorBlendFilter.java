/*
 * A two-input filter running the library's colour-blend fragment shader on both textures.
 */
package com.teltario.microfilm.gpuimage;

public class GPUImageColorBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageColorBlendFilter() {
        super(jp.co.cyberagent.android.gpuimage.GPUImageColorBlendFilter.COLOR_BLEND_FRAGMENT_SHADER);
    }
}
