// Changes the saturation by uRange: 0 keeps the image, -1 makes it grey, 1 doubles the colour.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float uRange;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float grey = dot(color.rgb, vec3(0.2125, 0.7154, 0.0721));
    gl_FragColor = vec4(clamp(mix(vec3(grey), color.rgb, 1.0 + uRange), 0.0, color.a), color.a);
}
