// A glow of uGlowColor around the opaque parts of the image: it takes the strongest alpha of a
// ring of samples around each pixel and lies behind the image.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec3 uGlowColor;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float glow = 0.0;
    for (int i = 0; i < 12; i++) {
        float angle = float(i) * 0.5236;
        for (int r = 1; r <= 3; r++) {
            vec2 offset = vec2(cos(angle), sin(angle)) * 0.004 * float(r);
            glow = max(glow, texture2D(inputImageTexture, textureCoordinate + offset).a * (1.0 - float(r - 1) * 0.3));
        }
    }
    vec4 halo = vec4(uGlowColor * glow, glow);
    gl_FragColor = color + halo * (1.0 - color.a);
}
