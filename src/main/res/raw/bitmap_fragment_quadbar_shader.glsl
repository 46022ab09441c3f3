// Quad bars: the bar moving in, between mShowAlphaStartPos and mShowAlphaEndPos in model space,
// fades with mAlpha; the bars around it are drawn whole.
precision mediump float;
uniform sampler2D Texture;
uniform sampler2D TextureBlend;
uniform float mAlpha;
uniform vec2 mShowAlphaStartPos;
uniform vec2 mShowAlphaEndPos;
uniform vec2 resolution;
uniform float mTheme;
uniform float mSetBound;
uniform float mBound[2];
varying vec2 vTextureCoord;
varying vec4 vPosition;

// The theme's blend texture covers the screen. mTheme names how it mixes with the colour:
// 1 multiply, 2 screen, 3 overlay, 4 soft light, any other value half and half. The
// texture's alpha says how much of the mix is used.
vec3 blendTheme(vec3 base, vec3 blend, float mode) {
    if (mode < 1.5) {
        return base * blend;
    } else if (mode < 2.5) {
        return 1.0 - (1.0 - base) * (1.0 - blend);
    } else if (mode < 3.5) {
        return mix(2.0 * base * blend, 1.0 - 2.0 * (1.0 - base) * (1.0 - blend), step(0.5, base));
    } else if (mode < 4.5) {
        return (1.0 - 2.0 * blend) * base * base + 2.0 * blend * base;
    }
    return mix(base, blend, 0.5);
}

vec3 applyTheme(vec3 base, sampler2D blendTexture, vec2 screen, float mode) {
    vec4 blend = texture2D(blendTexture, vec2(gl_FragCoord.x / screen.x, 1.0 - gl_FragCoord.y / screen.y));
    return mix(base, blendTheme(base, blend.rgb, mode), blend.a);
}

void main() {
    if (mSetBound > 3.5) {
        vec2 screen = gl_FragCoord.xy / resolution;
        float pos = mSetBound < 4.5 ? screen.x * 2.0 - 1.0 : 1.0 - screen.y * 2.0;
        if (pos < mBound[0] || pos > mBound[1]) {
            discard;
        }
    }
    vec4 color = texture2D(Texture, vTextureCoord);
    if (mTheme > 0.5) {
        color.rgb = applyTheme(color.rgb, TextureBlend, resolution, mTheme);
    }
    float alpha = 1.0;
    if (vPosition.x >= mShowAlphaStartPos.x && vPosition.x <= mShowAlphaEndPos.x
            && vPosition.y >= mShowAlphaStartPos.y && vPosition.y <= mShowAlphaEndPos.y) {
        alpha = mAlpha;
    }
    gl_FragColor = vec4(color.rgb, color.a * alpha);
}
