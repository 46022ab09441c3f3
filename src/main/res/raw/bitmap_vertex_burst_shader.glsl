// Burst: every cell of the mesh carries its index in z. While mDoBurst is on, each cell lies off
// its place along one of ten offsets, the farther the less mProgress has run: the photo comes
// together as it goes from 0 to 1, and flies apart when run backwards.
uniform mat4 uMVPMatrix;
uniform mat4 uMVMMatrix;
uniform float mDoBurst;
uniform float mProgress;
uniform float mIntensity;
uniform vec2 mMeshSize;
uniform vec2 mOffsetMap[10];
attribute vec4 aPosition;
attribute vec4 aTextureCoord;
varying vec2 vTextureCoord;
varying vec4 vPosition;

void main() {
    vec4 position = vec4(aPosition.xy, 0.0, 1.0);
    if (mDoBurst > 0.5) {
        float cell = aPosition.z;
        int slot = int(mod(cell, 10.0));
        // Cells farther from the centre row travel a little more.
        float row = floor(cell / max(mMeshSize.x, 1.0));
        float spread = 1.0 + abs(row - (mMeshSize.y - 1.0) * 0.5) / max(mMeshSize.y, 1.0);
        position.xy += mOffsetMap[slot] * (1.0 - mProgress) * mIntensity * spread;
    }
    vTextureCoord = aTextureCoord.xy;
    vPosition = uMVMMatrix * position;
    gl_Position = uMVPMatrix * position;
}
