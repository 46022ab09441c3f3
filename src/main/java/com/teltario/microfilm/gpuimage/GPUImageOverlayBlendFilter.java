/*
 * A two-input filter running the library's overlay-blend fragment shader on both textures.
 */
package com.teltario.microfilm.gpuimage;

public class GPUImageOverlayBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageOverlayBlendFilter() {
        super(jp.co.cyberagent.android.gpuimage.GPUImageOverlayBlendFilter.OVERLAY_BLEND_FRAGMENT_SHADER);
    }
}
