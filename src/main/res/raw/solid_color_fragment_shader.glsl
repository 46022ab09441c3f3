// Fills the image's shape with solidColor: its colour everywhere the image is opaque.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec4 solidColor;

void main() {
    float alpha = texture2D(inputImageTexture, textureCoordinate).a * solidColor.a;
    gl_FragColor = vec4(solidColor.rgb * alpha, alpha);
}
