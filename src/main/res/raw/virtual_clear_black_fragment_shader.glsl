// Makes black transparent: a pixel's alpha is its brightest channel over uDifference, so with 1
// black vanishes and white stays opaque, and the colours keep their look over any background.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float uDifference;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float alpha = clamp(max(color.r, max(color.g, color.b)) / max(uDifference, 0.001), 0.0, 1.0);
    gl_FragColor = vec4(color.rgb, alpha * color.a);
}
