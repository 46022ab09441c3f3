/*
 * Draws one element as a single blended quad through a shader program driven by transition
 * uniforms. The constructor links the program and caches its locations. On each frame drawRender
 * binds the element texture and, when blending is on, a second texture with the blend draw type.
 * It then sets motion and progress from the transition state and draws with an MVP built from the
 * caller's matrices.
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

public class DiamondShader extends Shader {
	private int mProgram;
	private int mPositionHandle;
	private int mSamplerHandle;
	private int mSamplerBlendHandle;
	private int mMVPMatrixHandle;
	private int mAlphaHandle;
	private int mMotionHandle;
	private int mTextureHandle;
	private int mThemeHandle;
	private int mProgressHandle;
	private int mResolutionHandle;
	private float[] mMVPMatrix = new float[16];
	
    private ProcessGL mProcessGL;

	public DiamondShader(PreviewContext activity,ProcessGL opengl) {
		super(activity);
		mProcessGL = opengl;
		CreateProgram();
	}

	@Override
	public void drawRender(float[] mModelMatrix, float[] mViewMatrix,
			float[] mProjectionMatrix, LoadTexture.TextureData textureid,
			ElementInfo elementinfo, int mType) {

		long timer = elementinfo.timer.getElapse();
		TransControl mTrans = elementinfo.effect.getTrans(timer);

		if (mTrans == null)
			return;

		GLES20.glUseProgram(mProgram);

		GLES20.glActiveTexture(textureid.mTextureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureid.mTextureName);
		GLES20.glUniform1i(mSamplerHandle, textureid.mTextureID);

		// The blend texture is bound only if blending mode is enabled and cache entry 5 exists;
		// otherwise mTheme 0 tells the shader not to blend.
		if(mProcessGL.UseBlendMode(true) && LoaderCache.get(5) != null)
		{
			GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,mProcessGL.mBlendingTextureID.mTextureName);  
			GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
			GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
		}
        else
        	GLES20.glUniform1f(mThemeHandle, 0f);

		elementinfo.mSTextureCoords.position(0);
		GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false,
				0, elementinfo.mSTextureCoords);
		GLES20.glEnableVertexAttribArray(mTextureHandle);

		elementinfo.mSVertices.position(0);
		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,
				false, 0, elementinfo.mSVertices);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		// Uniform values persist in the program between frames, so progress is cleared each time
		// and stays 0 on frames with no transition.
		GLES20.glUniform1f(mProgressHandle, 0f);
		
		GLES20.glVertexAttrib2f(mResolutionHandle, mProcessGL.ScreenWidth,
				mProcessGL.ScreenHeight);

		// During a transition, type 801 selects motion 1 and 802 selects motion 2. Any other type
		// returns here, after the attributes and textures are set but before anything is drawn.
		if (mTrans.getIsTransition()) {
			float progress = mTrans.getProgressByElapse(timer
					- mTrans.getPrevTime());
			switch (mType) {
			case 801:
				GLES20.glUniform1f(mMotionHandle, 1f);
				break;
			case 802:
				GLES20.glUniform1f(mMotionHandle, 2f);
				break;
			default:
				return;
			}
			
			// Progress is passed scaled by ten; a transition halfway through gives 5.
			GLES20.glUniform1f(mProgressHandle, progress * 10f);
		}
		else
		{
			// Outside a transition motion 0 is sent, so the previous frame's motion does not carry
			// over.
			GLES20.glUniform1f(mMotionHandle, 0f);
		}
		

		Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
		// The product is cloned because multiplyMM is undefined when its output overlaps an input.
		Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix.clone(), 0);
		
		float alpha = mTrans.getAlpha(timer - mTrans.getPrevTime());
		GLES20.glUniform1f(mAlphaHandle, alpha);
		
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Colour blends by source alpha while alpha accumulates additively.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE,
                GLES20.GL_ONE);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);
		
		checkGlError("DiamondShader");
	}

	/**
	 * Compiles the diamond shaders from raw resources and links them. On failure it only logs,
	 * leaving all handles at 0.
	 */
	private void CreateProgram() {
		int vertexShaderHandle = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER,
				VertexShader());
		int fragmentShaderHandle = GLUtil.compileShader(
				GLES20.GL_FRAGMENT_SHADER, FragmentShader());
		checkGlError("DiamondShader");
		mProgram = GLUtil
				.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle);

		if (mProgram == 0) {
			Log.e("DiamondShader", "mProgram is 0");
		} else {
			// Get the uniform locations
			mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
			mTextureHandle = GLES20
					.glGetAttribLocation(mProgram, "aTextureCoord");
			mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
			mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram,
					"TextureBlend");
			mProgressHandle = GLES20.glGetUniformLocation(mProgram,
					"mProgress");
			mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "mAlpha");
			mMotionHandle = GLES20.glGetUniformLocation(mProgram, "mMotion");
			mMVPMatrixHandle = GLES20
					.glGetUniformLocation(mProgram, "uMVPMatrix");
			mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");
			mResolutionHandle = GLES20.glGetAttribLocation(mProgram,
					"resolution");
			checkGlError("DiamondCreateProgram");
		}
	}

	private String VertexShader() {
		String mCode = getShaderRaw(R.raw.bitmap_vertex_diamond_shader);

		return mCode;
	}

	private String FragmentShader() {
		String mCode = getShaderRaw(R.raw.bitmap_fragment_diamond_shader);
		return mCode;
	}

}
