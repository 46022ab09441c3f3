// Straight wipe: the edge sweeps as mSize goes from -1 to 1 across the screen, left to right
// (mTransType 1), right to left (2), top to bottom (3), bottom to top (4) or along a diagonal
// (5 to 8, at 45 degrees on a screen mImageRatio wide). The photo shows behind the edge, or
// ahead of it with mReverse. Type 0 shows it whole.
precision mediump float;
uniform sampler2D Texture;
uniform sampler2D TextureBlend;
uniform float mAlpha;
uniform vec2 resolution;
uniform float mTheme;
uniform float mTransType;
uniform float mSize;
uniform float mReverse;
uniform float mImageRatio;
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
    vec4 color = texture2D(Texture, vTextureCoord);
    if (mTheme > 0.5) {
        color.rgb = applyTheme(color.rgb, TextureBlend, resolution, mTheme);
    }
    if (mTransType > 0.5) {
        vec2 pos = gl_FragCoord.xy / resolution * 2.0 - 1.0;
        float ratio = max(mImageRatio, 0.001);
        float edge;
        if (mTransType < 1.5) {
            edge = pos.x;
        } else if (mTransType < 2.5) {
            edge = -pos.x;
        } else if (mTransType < 3.5) {
            edge = -pos.y;
        } else if (mTransType < 4.5) {
            edge = pos.y;
        } else if (mTransType < 5.5) {
            edge = (pos.x * ratio - pos.y) / (ratio + 1.0);
        } else if (mTransType < 6.5) {
            edge = (-pos.x * ratio - pos.y) / (ratio + 1.0);
        } else if (mTransType < 7.5) {
            edge = (pos.x * ratio + pos.y) / (ratio + 1.0);
        } else {
            edge = (-pos.x * ratio + pos.y) / (ratio + 1.0);
        }
        bool covered = edge <= mSize;
        if (covered == (mReverse > 0.5)) {
            discard;
        }
    }
    gl_FragColor = vec4(color.rgb, color.a * mAlpha);
}
