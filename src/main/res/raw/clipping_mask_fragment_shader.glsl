// Clips the image by the second texture: the image shows where the mask's colour lies within
// uDifference of uShadowColor, as far as the mask is opaque there.
precision mediump float;
varying vec2 textureCoordinate;
varying vec2 textureCoordinate2;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform vec3 uShadowColor;
uniform float uDifference;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec4 mask = texture2D(inputImageTexture2, textureCoordinate2);
    float inside = 1.0 - smoothstep(uDifference * 0.8, uDifference, distance(mask.rgb, uShadowColor));
    gl_FragColor = color * (inside * mask.a);
}
