// Round photo over its own background: the background pass (mTheme 5) draws the photo dimmed
// and softened, the ring pass (mIsBG 1) a white disc, the last pass the photo in the circle.
precision mediump float;
uniform sampler2D Texture;
uniform float mAlpha;
uniform float mIsBG;
uniform float mTheme;
varying vec2 vTextureCoord;

void main() {
    if (mIsBG > 0.5) {
        gl_FragColor = vec4(1.0, 1.0, 1.0, mAlpha);
        return;
    }
    vec4 color = texture2D(Texture, vTextureCoord);
    if (mTheme > 4.5 && mTheme < 5.5) {
        vec2 d = vec2(0.006, 0.006);
        vec4 soft = color * 0.2
                + texture2D(Texture, vTextureCoord + vec2(d.x, 0.0)) * 0.2
                + texture2D(Texture, vTextureCoord - vec2(d.x, 0.0)) * 0.2
                + texture2D(Texture, vTextureCoord + vec2(0.0, d.y)) * 0.2
                + texture2D(Texture, vTextureCoord - vec2(0.0, d.y)) * 0.2;
        float grey = dot(soft.rgb, vec3(0.299, 0.587, 0.114));
        color = vec4(mix(soft.rgb, vec3(grey), 0.4) * 0.6, soft.a);
    }
    gl_FragColor = vec4(color.rgb, color.a * mAlpha);
}
