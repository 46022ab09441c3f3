/*
 * Pairs the shared matrix-transforming vertex shader with a fragment shader loaded from a raw
 * resource, adding no uniforms or parameters of its own.
 */
package com.teltario.microfilm.engine.filter;

import com.teltario.microfilm.R;
import com.teltario.microfilm.gpuimage.GPUImageFilter;

public class CustomFilter extends GPUImageFilter {
    public CustomFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nuniform mat4 uMatrix; \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = uMatrix * position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                getShaderRaw(R.raw.custom_fragment_shader));
    }
}
