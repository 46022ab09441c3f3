// Bubbles: during the transition in (mIsTransIn 1) the photo shows only inside six bubbles that
// grow to mRedius; out (-1) it shows only outside them. Positions are from the photo's centre,
// in photo heights, the width being mImageRatio heights.
precision mediump float;
uniform sampler2D Texture;
uniform sampler2D TextureBlend;
uniform float mAlpha;
uniform vec2 resolution;
uniform float mTheme;
uniform float mRedius;
uniform float mIsTransIn;
uniform float mImageRatio;
uniform vec2 mBubblePosition[6];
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
    float alpha = mAlpha;
    if (mIsTransIn > 0.5 || mIsTransIn < -0.5) {
        vec2 ratio = vec2(mImageRatio, 1.0);
        vec2 pos = (vTextureCoord - 0.5) * ratio;
        float inside = 0.0;
        for (int i = 0; i < 6; i++) {
            // Each bubble is a little smaller than the one before it.
            float radius = mRedius * (1.0 - float(i) * 0.08);
            inside = max(inside, 1.0 - smoothstep(radius * 0.95, radius, distance(pos, mBubblePosition[i] * ratio)));
        }
        alpha *= mIsTransIn > 0.5 ? inside : 1.0 - inside;
    }
    gl_FragColor = vec4(color.rgb, color.a * alpha);
}
