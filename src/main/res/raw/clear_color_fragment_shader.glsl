// Keys out uCleanColor: pixels whose colour lies within uDifference of it become transparent,
// with a soft edge over the last fifth of that distance.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec3 uCleanColor;
uniform float uDifference;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float d = distance(color.rgb, uCleanColor);
    float keep = smoothstep(uDifference * 0.8, uDifference, d);
    gl_FragColor = color * keep;
}
