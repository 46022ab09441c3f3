// Round photo: the first pass (mIsBG 1) draws the white disc behind it, the second the photo.
precision mediump float;
uniform sampler2D Texture;
uniform sampler2D TextureBlend;
uniform float mAlpha;
uniform vec2 resolution;
uniform float mIsBG;
uniform float mTheme;
varying vec2 vTextureCoord;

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
    if (mIsBG > 0.5) {
        gl_FragColor = vec4(1.0, 1.0, 1.0, mAlpha);
        return;
    }
    vec4 color = texture2D(Texture, vTextureCoord);
    if (mTheme > 0.5) {
        color.rgb = applyTheme(color.rgb, TextureBlend, resolution, mTheme);
    }
    gl_FragColor = vec4(color.rgb, color.a * mAlpha);
}
