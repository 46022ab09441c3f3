/*
 * Two-input pass defined entirely by a raw-resource fragment shader, with no extra uniforms.
 */
package com.teltario.microfilm.engine.filter;

import com.teltario.microfilm.R;
import com.teltario.microfilm.gpuimage.GPUImageTwoInputFilter;

public class LayerMaskFilter extends GPUImageTwoInputFilter {
    public LayerMaskFilter() {
        super(getShaderRaw(R.raw.layer_mask_fragment_shader));
    }
}
