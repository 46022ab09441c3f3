/*
 * Renders one element's texture as a grid mesh of mMPMWidthCount by mMPMHeightCount cells, using a
 * GLES 2.0 program built from raw resources. During a transition it also hands the vertex program
 * a cell index for each vertex, a progress value and a table of random offsets. The constructor
 * compiles and links the program, caches every attribute and uniform location, then fills ten
 * random x/y offsets once. drawRender runs per frame with a current GL context. It reads timing
 * from the element's effect, the optional blend texture and the screen size from the shared
 * ProcessGL, and the mesh buffers and index list from ElementInfo.
 */
package com.teltario.microfilm.shader;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.draw.GLUtil;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.script.effects.TransControl;
import com.teltario.microfilm.util.LoadTexture;
import com.teltario.microfilm.util.LoaderCache;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

public class BurstShader extends Shader {

    private int mProgram;

    private int mPositionHandle;
    private int mTextureHandle;
    private int mSamplerHandle;
    private int mSamplerBlendHandle;
    private int mMVPMatrixHandle;
    private int mMVMMatrixHandle;
    private int mAlphaHandle;
    private int mResolutionHandle;
    private int mThemeHandle;

    private int mBoundHandle;
    private int mSetBoundHandle;
    private int mDoBurstHandle;
    private int mProgressHandle;
    private int mIntensityHandle;
    private int mMeshSizeHandle;
    private int mOffsetMapHandle;

    /**
     * Scratch output for the combined projection-view-model matrix, reused every frame.
     */
    private float[] mMVPMatrix = new float[16];
    /**
     * Ten vec2 offsets for the mOffsetMap uniform; set once by initial and unchanged for the life
     * of this instance.
     */
    private float[] mOffsetMap = new float[20];

    private ProcessGL mProcessGL;

    /**
     * The program must exist before drawRender is called; initial only touches mOffsetMap, so its
     * place after CreateProgram is not required.
     */
    public BurstShader(PreviewContext activity, ProcessGL processGL) {
        super(activity);
        mProcessGL = processGL;
        CreateProgram();
        initial();
    }

    /**
     * Draws the element at the current elapsed time, or draws nothing if the effect has no
     * TransControl at that time; effectID 490 reverses the progress, and any other ID uses it as
     * is.
     */
    public void drawRender(float[] modelmatrix, float[] viewmatrix,
                           float[] projectionmatrix, LoadTexture.TextureData texture,
                           ElementInfo ei, int effectID) {

        long time = ei.timer.getElapse();
        TransControl trans = ei.effect.getTrans(time);
        if(trans == null) return;

        GLES20.glUseProgram(mProgram);

        GLES20.glActiveTexture(texture.mTextureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.mTextureName);
        GLES20.glUniform1i(mSamplerHandle, texture.mTextureID);

        // The blend texture is bound only when blend mode is on and cache entry 5 is loaded;
        // otherwise mTheme is 0 and TextureBlend is not set this frame.
        if(mProcessGL.UseBlendMode(true) && LoaderCache.get(5) != null){
            GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
            GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
            GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
        } else {
            GLES20.glUniform1f(mThemeHandle, 0.0f);
        }

        float DoBurst = 0.0f;
        // In a transition the positions are rebuilt every frame from ei.x and ei.y, and mDoBurst
        // is 1; otherwise the element's stored mMPMVertices are used and mDoBurst stays 0.
        if(trans.getIsTransition()) {
            DoBurst = 1.0f;
            // Four vertices of three floats per cell, so a 2 by 2 grid needs 2*2*4*3 = 48 floats.
            float vertexs[] = new float[ei.mMPMWidthCount * ei.mMPMHeightCount * 4 * 3];
            // The full width 2*ei.x is split into columns: with ei.x = 1 and 2 columns, offsetX =
            // 1, so column 0 spans -1..0 and column 1 spans 0..1.
            float offsetX = ei.x*2/ei.mMPMWidthCount;
            float offsetY = ei.y*2/ei.mMPMHeightCount;
            float point[] = new float[4];
            int index = 0;
            // Each cell gets four corners; z carries the cell index for the shader
            for(int h=0;h<ei.mMPMHeightCount;h++) {
                for(int w=0;w<ei.mMPMWidthCount;w++) {
                    point[0] = -ei.x + w*offsetX;
                    point[1] = -ei.y + h*offsetY;
                    // Row-major index: in a grid two cells wide, row 1 column 0 gets 2, and all
                    // four corners of that cell carry the same value.
                    point[2] = ei.mMPMWidthCount*h + w;
                    point[3] = 1.0f;

                    vertexs[index++] = point[0];
                    vertexs[index++] = point[1];
                    vertexs[index++] = point[2];

                    // Corners are written in the order (w,h), (w+1,h), (w,h+1), (w+1,h+1), so
                    // neighbouring cells never share a vertex.
                    point[0] = -ei.x + (w+1)*offsetX;
                    point[1] = -ei.y + h*offsetY;
                    point[2] = ei.mMPMWidthCount*h + w;
                    point[3] = 1.0f;
                    vertexs[index++] = point[0];
                    vertexs[index++] = point[1];
                    vertexs[index++] = point[2];

                    point[0] = -ei.x + w*offsetX;
                    point[1] = -ei.y + (h+1)*offsetY;
                    point[2] = ei.mMPMWidthCount*h + w;
                    point[3] = 1.0f;
                    vertexs[index++] = point[0];
                    vertexs[index++] = point[1];
                    vertexs[index++] = point[2];

                    point[0] = -ei.x + (w+1)*offsetX;
                    point[1] = -ei.y + (h+1)*offsetY;
                    point[2] = ei.mMPMWidthCount*h + w;
                    point[3] = 1.0f;
                    vertexs[index++] = point[0];
                    vertexs[index++] = point[1];
                    vertexs[index++] = point[2];
                }
            }

            // Direct, native-order buffer, because glVertexAttribPointer reads client memory; it
            // is allocated anew each frame and is only read at the draw call below.
            FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(vertexs.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertexBuffer.put(vertexs).position(0);
            vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(mPositionHandle);

            checkGlError("BurstShader");
        } else {
            ei.mMPMVertices.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,false, 0, ei.mMPMVertices);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
        }

        // MVP = projection * view * model; the clone on the next line keeps input and output
        // arrays apart, since Matrix.multiplyMM is undefined when they overlap.
        Matrix.multiplyMM(mMVPMatrix, 0, viewmatrix, 0, modelmatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, projectionmatrix, 0, mMVPMatrix.clone(), 0);

        ei.mMPMTextureCoords.position(0);
        GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT,false, 0,
                ei.mMPMTextureCoords);
        GLES20.glEnableVertexAttribArray(mTextureHandle);

        // mSetBound is always 0 from this shader.
        GLES20.glUniform1f(mSetBoundHandle, 0.0f);

        // Alpha and progress are both measured from the transition's previous time, not from the
        // element's start.
        GLES20.glUniform1f(mAlphaHandle, trans.getAlpha(time-trans.getPrevTime()));
        GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth, mProcessGL.ScreenHeight);
        GLES20.glUniformMatrix4fv(mMVMMatrixHandle, 1, false, modelmatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        float MeshSize[] = new float[2];
        MeshSize[0] = ei.mMPMWidthCount;
        MeshSize[1] = ei.mMPMHeightCount;

        // Linear fraction of the transition: 250 ms into a 1000 ms duration gives 0.25, or 0.75
        // for effect 490. It is not clamped, so it exceeds 1 past the duration.
        float Progress = (float)(time-trans.getPrevTime()) / trans.getDuration();

        // Outgoing burst runs the progress backwards
        if(effectID == 490)
            Progress = 1.0f - Progress;

        GLES20.glUniform1f(mDoBurstHandle, DoBurst);
        GLES20.glUniform1f(mProgressHandle, Progress);
        // Intensity is fixed at full strength.
        GLES20.glUniform1f(mIntensityHandle, 1.0f);
        GLES20.glUniform2fv(mMeshSizeHandle, 1, MeshSize, 0);
        // Sends all ten offset pairs, 20 floats, as a vec2 array.
        GLES20.glUniform2fv(mOffsetMapHandle, 10, mOffsetMap, 0);

        // Colour is blended by source alpha while destination alpha accumulates as src + dst;
        // blending is switched off after the draw so later passes are unaffected.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE, GLES20.GL_ONE);

        // Six indices per cell make two triangles, so a 2 by 2 grid draws 24 unsigned-short
        // indices from ei.mMPMdrawList.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, ei.mMPMWidthCount*ei.mMPMHeightCount*6, GLES20.GL_UNSIGNED_SHORT, ei.mMPMdrawList);

        GLES20.glDisable(GLES20.GL_BLEND);

        checkGlError("BurstShader");
    }

    /**
     * If linking fails, only an error is logged and every location field keeps its default of 0.
     */
    private void CreateProgram() {
        int vertexShaderHandle = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
        int fragmentShaderHandle = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());

        checkGlError("BurstShader");

        mProgram = GLUtil.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle);

        if (mProgram == 0) {
            Log.e("BurstShader", "mProgram is 0");
        } else {
            mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
            mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
            mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
            mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram, "TextureBlend");
            mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
            mMVMMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVMMatrix");
            mAlphaHandle= GLES20.glGetUniformLocation(mProgram, "mAlpha");
            mResolutionHandle= GLES20.glGetUniformLocation(mProgram, "resolution");
            mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");
            mSetBoundHandle = GLES20.glGetUniformLocation(mProgram, "mSetBound");
            mBoundHandle = GLES20.glGetUniformLocation(mProgram, "mBound");

            mDoBurstHandle = GLES20.glGetUniformLocation(mProgram, "mDoBurst");
            mProgressHandle = GLES20.glGetUniformLocation(mProgram, "mProgress");
            mIntensityHandle = GLES20.glGetUniformLocation(mProgram, "mIntensity");
            mMeshSizeHandle = GLES20.glGetUniformLocation(mProgram, "mMeshSize");
            mOffsetMapHandle = GLES20.glGetUniformLocation(mProgram, "mOffsetMap");
            checkGlError("BurstShader");
        }
    }

	private String VertexShader(){
		return getShaderRaw(R.raw.bitmap_vertex_burst_shader);
	}

	private String FragmentShader(){
		return getShaderRaw(R.raw.bitmap_fragment_shader);
	}

    // Random per-cell offsets in [-1, 1], one x/y pair for each of 10 entries
    private void initial(){
        for(int i=0;i<10;i++){
            Random r = new Random();
            // nextInt(21) yields 0..20, so after subtracting 10 and dividing by 10 each value is a
            // multiple of 0.1; for example 17 gives 0.7. A new Random is drawn for each pair.
            mOffsetMap[i*2+0] = (float)(r.nextInt(21)-10)/(float)10;
            mOffsetMap[i*2+1] = (float)(r.nextInt(21)-10)/(float)10;
        }
    }
}
