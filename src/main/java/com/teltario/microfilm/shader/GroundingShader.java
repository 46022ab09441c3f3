/*
 * Draws a solid-colored quad centered at the origin, sized from the element effect's scale ratios
 * and the screen aspect ratio. It uses an inline vertex shader that only transforms positions and
 * a fragment shader loaded from a raw resource. drawRender rebuilds the vertex buffer on every
 * call through CalcVertices, optionally binds ProcessGL's shared blend texture, and takes its
 * color from the transition's background color with the transition's alpha. It then composes
 * projection, view and model matrices and draws a four-vertex triangle strip with alpha blending.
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
import com.teltario.microfilm.util.LoaderCache;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GroundingShader extends Shader {
	private int mProgram;
	private ProcessGL mProcessGL;
	private int mPositionHandle;
	private int mSamplerBlendHandle;
	private int mMVPMatrixHandle;
	private float[] mMVPMatrix = new float[16];
	private int mColorHandle;
	private int mResolutionHandle;
	private int mThemeHandle;

	/**
	 * Null until CalcVertices first runs; drawRender always calls it before reading the buffer.
	 */
	private FloatBuffer mVertices = null;

	public GroundingShader(PreviewContext activity, ProcessGL processgl) {
		super(activity);

		mProcessGL = processgl;
		CreateProgram();
	}

	public void drawRender( ElementInfo elementinfo,float[] modelmatrix, float[] viewmatrix
	, float[] projmatrix) {

		long elapsetime = elementinfo.timer.getElapse();
		TransControl mTrans = elementinfo.effect.getTrans(elapsetime);
		// Nothing is drawn when no transition applies at this elapsed time.
		if(mTrans==null) return;

		float ScaleRatioW = elementinfo.effect.getTextureWidthScaleRatio();
		float ScaleRatioH = elementinfo.effect.getTextureHightScaleRatio();
		// A new direct vertex buffer is allocated on every draw.
		CalcVertices(ScaleRatioW, ScaleRatioH);

        GLES20.glUseProgram(mProgram);

		// Unlike DefaultShader, the test reads the element effect's own blend flag and also
		// requires a blend mode type other than 1.
		if( elementinfo.effect.getIsUseBlendMode() && 
			mProcessGL.getBlendModeType()!=1 && 
			LoaderCache.get( 5 )!= null) {
	    	GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
	    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
	  		GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
	    	GLES20.glUniform1f(mThemeHandle, (float)mProcessGL.getBlendDrawType());
	    }else{
	    	GLES20.glUniform1f(mThemeHandle, 0.0f);
	    }
        
    	mVertices.position(0);
    	GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mVertices);    	
    	GLES20.glEnableVertexAttribArray(mPositionHandle);
    	
    	float[] bkcolor = mTrans.getBackGroundColor();
    	// RGB comes from the background color and alpha from the transition at the relative time,
    	// so the color array must hold at least three entries.
    	GLES20.glUniform4f(mColorHandle, bkcolor[0], bkcolor[1], bkcolor[2], mTrans.getAlpha(elapsetime-mTrans.getPrevTime()));
		Matrix.multiplyMM(mMVPMatrix, 0, viewmatrix, 0, modelmatrix, 0);
		// The clone keeps multiplyMM from reading the array it is writing.
		Matrix.multiplyMM(mMVPMatrix, 0, projmatrix, 0, mMVPMatrix.clone(), 0);

    	GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glUniform2f(mResolutionHandle, (float)mProcessGL.ScreenWidth, (float)mProcessGL.ScreenHeight);	    
    	GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA
        		, GLES20.GL_ONE, GLES20.GL_ONE);
        
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);
		checkGlError("SquareColorShader");		
	}
	
	
	private void CreateProgram() {
		int vertexshader = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
		int fragshader = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());
	
		checkGlError("SquareColorShader");
	
		mProgram = GLUtil.createAndLinkProgram(vertexshader, fragshader);
		
		if (mProgram == 0) {
			Log.e("BackgroundShader", "mProgram is 0");
			return;
		}
		
		mPositionHandle			= GLES20.glGetAttribLocation( mProgram, "aPosition" );
		mSamplerBlendHandle		= GLES20.glGetUniformLocation( mProgram, "TextureBlend" );
		mMVPMatrixHandle		= GLES20.glGetUniformLocation( mProgram, "uMVPMatrix" );
		mColorHandle			= GLES20.glGetUniformLocation( mProgram, "srcColor" );
        mResolutionHandle 		= GLES20.glGetUniformLocation( mProgram, "resolution" );
		mThemeHandle			= GLES20.glGetUniformLocation(mProgram, "mTheme");
				
		checkGlError("SquareColorCreateProgram");
	}	
    /**
     * Only positions are transformed; no texture coordinates are passed, since the quad is filled
     * with one uniform color.
     */
    public static String VertexShader()
    {
        return        
              "uniform mat4 uMVPMatrix;       \n"
            + "attribute vec4 aPosition;      \n"
            + "void main() {                  \n"
            + "    gl_Position = uMVPMatrix   \n"
            + "                * aPosition;   \n"
            + "}                              \n";
    }
    private String FragmentShader() {
    	return getShaderRaw( R.raw.bitmap_fragment_squarecolor_shader );
    }
    /**
     * Half width is ScreenRatio times ScaleRatioW and half height is ScaleRatioH, e.g. ratio 1.5
     * with both scales 1 gives x in ±1.5 and y in ±1. The vertices run bottom-left, bottom-right,
     * top-left, top-right, which is the order a triangle strip needs.
     */
    public void CalcVertices( float ScaleRatioW, float ScaleRatioH) {

    	float rwidth = (float)mProcessGL.ScreenRatio*ScaleRatioW;
    	float[] mVerticesData = {
                -rwidth, -ScaleRatioH, 0.f,
                rwidth, -ScaleRatioH, 0.f,
                -rwidth, ScaleRatioH, 0.f,
                rwidth, ScaleRatioH, 0.0f, };
    	
        mVertices = ByteBuffer.allocateDirect(mVerticesData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    	mVertices.put(mVerticesData).position(0);
    }
}
