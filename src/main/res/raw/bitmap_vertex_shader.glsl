// Textured element of the theme engine. vPosition is the vertex in model space (uMVMMatrix),
// which the quad-bar program compares with the region it fades.
uniform mat4 uMVPMatrix;
uniform mat4 uMVMMatrix;
attribute vec4 aPosition;
attribute vec4 aTextureCoord;
varying vec2 vTextureCoord;
varying vec4 vPosition;

void main() {
    vTextureCoord = aTextureCoord.xy;
    vPosition = uMVMMatrix * aPosition;
    gl_Position = uMVPMatrix * aPosition;
}
