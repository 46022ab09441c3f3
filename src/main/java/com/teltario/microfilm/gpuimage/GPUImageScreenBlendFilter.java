/*
 * A two-input filter running the library's screen-blend fragment shader on both textures.
 */
package com.teltario.microfilm.gpuimage;

public class GPUImageScreenBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageScreenBlendFilter() {
        super(jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter.SCREEN_BLEND_FRAGMENT_SHADER);
    }
}
