/*
 * Renders one element's texture as a single quad with a GLES 2.0 program whose fragment stage
 * receives a radius, a direction flag, an aspect ratio and six fixed bubble centres. The
 * constructor compiles and links the program, caches its locations and interleaves the centres
 * once; drawRender then runs per frame with a current GL context. During a transition the radius
 * is eased from the transition progress and the direction is chosen by effect ID. Outside one,
 * radius, ratio and direction are all sent as 0. Blend texture and screen size come from the
 * shared ProcessGL, and vertices and texture coordinates come from ElementInfo.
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
import com.teltario.microfilm.util.Easing;
import com.teltario.microfilm.util.LoadTexture;
import com.teltario.microfilm.util.LoaderCache;

public class CircleBubbleShader extends Shader {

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

    private int mRediusHandle;
    private int mIsTransInHandle;
    private int mImageRatioHandle;
    private int mBubblePositionHandle;

    /**
     * Six vec2 bubble centres in 12 floats, filled by initial and sent unchanged every frame.
     */
    private float[] mBubblePosition = new float [6*2];
    /**
     * Scratch output for the projection-view-model product, reused every frame.
     */
    private float[] mMVPMatrix = new float[16];

    private ProcessGL mProcessGL;

    public CircleBubbleShader(PreviewContext activity, ProcessGL processGL) {
        super(activity);
        mProcessGL = processGL;
        CreateProgram();
        initial();
    }

    /**
     * Returns without drawing when no TransControl is active at the elapsed time.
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

        // Binds the blend texture only when blend mode is on and cache entry 5 is loaded;
        // otherwise mTheme is 0.
        if(mProcessGL.UseBlendMode(true) && LoaderCache.get(5) != null){
            GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
            GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
            GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
        } else {
            GLES20.glUniform1f(mThemeHandle, 0.0f);
        }

        if(trans.getIsTransition()) {
            // 446 sets mIsTransIn to 1 and 447 sets it to -1; for any other ID the uniform keeps
            // the value the program last received.
            if( effectID == 446 )
                GLES20.glUniform1f(mIsTransInHandle, 1.0f);
            else if( effectID == 447 )
                GLES20.glUniform1f(mIsTransInHandle, -1.0f);

            // A 200 by 100 element gives 2, which also sets the top of the radius range below.
            float imageRatio = ei.width / ei.height;
            float progress = trans.getProgressByElapse(time-trans.getPrevTime());
            // The radius comes from Easing with the transition's easing type over a range from 0
            // to 1.0*imageRatio, so wider images reach a larger radius; results below 0 are raised
            // to 0.
            float redius = Easing.Easing(trans.getUtil(), progress, 0.0f, 1.0f*imageRatio, 1.0f);
            if(redius < 0.0f) redius = 0.0f;

            GLES20.glUniform1f(mRediusHandle, redius);
            GLES20.glUniform2fv(mBubblePositionHandle, 6, mBubblePosition, 0);
            GLES20.glUniform1f(mImageRatioHandle, imageRatio);
        } else {
            GLES20.glUniform1f(mRediusHandle, 0.0f);
            GLES20.glUniform2fv(mBubblePositionHandle, 6, mBubblePosition, 0);
            GLES20.glUniform1f(mImageRatioHandle, 0.0f);
            GLES20.glUniform1f(mIsTransInHandle, 0.0f);
        }

        // Only view * model is computed here; the projection is applied further down, after the
        // attributes are set.
        Matrix.multiplyMM(mMVPMatrix, 0, viewmatrix, 0, modelmatrix, 0);
        GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT,false, 0,
                ei.mSTextureCoords);
        GLES20.glEnableVertexAttribArray(mTextureHandle);

        // Rewound so GL reads the quad's positions from the first float.
        ei.mSVertices.position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,false, 0, ei.mSVertices);
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        GLES20.glUniform1f(mAlphaHandle, trans.getAlpha(time-trans.getPrevTime()));
        GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth, mProcessGL.ScreenHeight);

        // Completes MVP = projection * view * model; the clone keeps input and output arrays apart
        // for Matrix.multiplyMM.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionmatrix, 0, mMVPMatrix.clone(), 0);
        GLES20.glUniformMatrix4fv(mMVMMatrixHandle, 1, false, modelmatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        // Colour blends by source alpha while destination alpha adds up; blending is disabled
        // again right after the draw.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE, GLES20.GL_ONE);

        // Four vertices drawn as a triangle strip form the element's quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisable(GLES20.GL_BLEND);

        checkGlError("CircleBubbleShader");
    }

    /**
     * If linking fails, only an error is logged and every location field stays 0.
     */
    private void CreateProgram() {
        int vertexShaderHandle = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
        int fragmentShaderHandle = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());

        checkGlError("CircleBubbleShader");

        mProgram = GLUtil.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle);

        if (mProgram == 0) {
            Log.e("CircleBubbleShader", "mProgram is 0");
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

            mRediusHandle = GLES20.glGetUniformLocation(mProgram, "mRedius");
            mIsTransInHandle = GLES20.glGetUniformLocation(mProgram, "mIsTransIn");
            mImageRatioHandle = GLES20.glGetUniformLocation(mProgram, "mImageRatio");
            mBubblePositionHandle = GLES20.glGetUniformLocation(mProgram, "mBubblePosition");

            checkGlError("DefaultCreateProgram");
        }
    }

	private String VertexShader(){
		return getShaderRaw(R.raw.bitmap_vertex_shader);
	}

	private String FragmentShader(){
		return getShaderRaw(R.raw.bitmap_fragment_circle_bubble_shader);
	}

    // Interleave the fixed bubble centres as x/y pairs
    private void initial(){
        float mBubblePosiX[] = {0.3f,-0.3f, 0.0f,-0.3f,  0.0f, 0.2f};
        float mBubblePosiY[] = {0.3f,-0.3f, 0.4f, 0.1f,  0.0f,-0.2f};
        int index = 0;
        // Produces x0,y0,x1,y1,… so the array starts 0.3, 0.3, -0.3, -0.3, 0.0, 0.4. Both source
        // arrays must hold six entries to fill the 12 slots exactly.
        for(int i=0;i<mBubblePosiX.length;i++) {
            mBubblePosition[index++] = mBubblePosiX[i];
            mBubblePosition[index++] = mBubblePosiY[i];
        }
    }
}
