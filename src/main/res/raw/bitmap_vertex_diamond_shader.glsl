// Diamond wipe: the screen size comes in as a constant attribute and goes on to the fragments.
uniform mat4 uMVPMatrix;
attribute vec4 aPosition;
attribute vec4 aTextureCoord;
attribute vec2 resolution;
varying vec2 vTextureCoord;
varying vec2 vResolution;

void main() {
    vTextureCoord = aTextureCoord.xy;
    vResolution = resolution;
    gl_Position = uMVPMatrix * aPosition;
}
