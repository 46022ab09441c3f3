/*
 * Draws one media element through a GL program built from the bitmap vertex and fragment shaders,
 * optionally mixing in a blend texture held by ProcessGL. The constructor compiles the program and
 * looks up its attribute and uniform handles once, and each drawRender call reuses them. When the
 * element's TransControl is in a transition, drawRender rebuilds the grid's vertices every frame
 * on the CPU, mirroring the translation and rotation of one half of the grid. Outside a transition
 * it draws the element's precomputed grid instead.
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

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class HalfMirrorShader extends Shader {

	private int mProgram;
	private int mResolutionHandle;
	private int mMVPMatrixHandle;
	private int mMVMMatrixHandle;
	private int mPositionHandle;
	private int mTextureHandle;
	private int mSamplerHandle;
	private int mSamplerBlendHandle;
	private int mAlphaHandle;
	private int mBoundHandle;
	private int mSetBoundHandle;
	private int mThemeHandle;
	private float[] mMVPMatrix = new float[16];
	private ProcessGL mProcessGL;
	/**
	 * CreateProgram issues GL calls here, so the object must be constructed while a GL context is
	 * current.
	 */
	public HalfMirrorShader(PreviewContext activity, ProcessGL processGL) {
		super(activity);
		mProcessGL = processGL;
		CreateProgram();
	}
	
	@Override
	public void drawRender(float[] mModelMatrix, float[] mViewMatrix, float[] mProjectionMatrix,
			LoadTexture.TextureData mTextureData, ElementInfo mElementInfo, int mType) {
		
		long timer = mElementInfo.timer.getElapse();
		
		TransControl mTrans = mElementInfo.effect.getTrans(timer);
		
		// With no TransControl for the current time, nothing is drawn and no GL state is changed.
		if(mTrans != null) {

			GLES20.glUseProgram(mProgram);
			GLES20.glActiveTexture(mTextureData.mTextureUnit);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureData.mTextureName);
			// A sampler uniform takes a texture unit index rather than GL_TEXTURE0 plus the index,
			// which is why mTextureID is passed here and not mTextureUnit.
			GLES20.glUniform1i(mSamplerHandle, mTextureData.mTextureID);
			// The blend texture is bound only when UseBlendMode(true) returns true and cache slot
			// 5 holds an entry; otherwise mTheme is set to 0.
			if(mProcessGL.UseBlendMode(true) && LoaderCache.get(5) != null) {
				GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
				GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
				GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
			} else {
				GLES20.glUniform1f(mThemeHandle, 0.0f);
			}


			if(mTrans.getIsTransition()) {
				float mScale = mTrans.getScaleValues(timer - mTrans.getPrevTime());
				
				// This overwrites the caller's model matrix. The zero z scale flattens depth, so
				// per-cell movement comes only from the vertices built below.
				Matrix.setIdentityM(mModelMatrix, 0);
				Matrix.scaleM(mModelMatrix, 0, mScale, mScale, 0);
	

				// Each cell stores four corners of three floats, which is 12 floats per cell.
				float[] mVertices = new float[mElementInfo.mCMWidthCount * mElementInfo.mCMHeightCount * 4 * 3];
				int count = 0;			
				// For example, with mCMWidthCount 4 and x 1, each cell is 0.5 wide and columns
				// start at -1, -0.5, 0 and 0.5, so the grid spans -x to +x. Here mHalf is 2, so
				// columns 2 and 3 are mirrored. With an odd count such as 5, mHalf is still 2, so
				// the middle column goes to the mirrored side.
				float mOffsetX = 2.0f * mElementInfo.x / mElementInfo.mCMWidthCount;
				float mOffsetY = 2.0f * mElementInfo.y / mElementInfo.mCMHeightCount;
				
				// This is half of the column count, which the type 401 column test compares
				// against.
				int mHalf = mElementInfo.mCMWidthCount/2;
				for (int i = 0; i < mElementInfo.mCMHeightCount; i++) {
					for (int j = 0; j < mElementInfo.mCMWidthCount; j++) {
						
						float mTranslateX = mTrans.getTransitionX(timer - mTrans.getPrevTime());
						float mTranslateY = mTrans.getTransitionY(timer - mTrans.getPrevTime());						
						
						float []mRotationMatrix = new float [16];
						Matrix.setIdentityM(mRotationMatrix, 0);
						
						// Type 401 mirrors the second half horizontally, type 402 vertically
						if( (mType == 401 && j>=mHalf)  || (mType == 402 && i>=mElementInfo.mCMHeightCount/2) ) {
							mTranslateX *= -1;
							mTranslateY *= -1;
							if(mType == 401) {
								// Scaling by -1, rotating, then scaling by -1 again reflects the
								// rotation across the axis, so the mirrored half turns the
								// opposite way.
								Matrix.scaleM(mRotationMatrix, 0, -1, 1, 1);
								mTrans.getRotate(mRotationMatrix, timer - mTrans.getPrevTime());
								Matrix.scaleM(mRotationMatrix, 0, -1, 1, 1);
							}
							else if(mType == 402) {	
								Matrix.scaleM(mRotationMatrix, 0, 1, -1, 1);
								mTrans.getRotate(mRotationMatrix, timer - mTrans.getPrevTime());
								Matrix.scaleM(mRotationMatrix, 0, 1, -1, 1);
							}
						} else {
							mTrans.getRotate(mRotationMatrix, timer - mTrans.getPrevTime());
						}
						// Corners are written in the order (j,i), (j+1,i), (j,i+1), (j+1,i+1). The
						// index list in mCMdrawList must assume this layout.
						float[] mPos = new float[] {(- mElementInfo.x + j * mOffsetX) + mTranslateX, (- mElementInfo.y + i * mOffsetY) + mTranslateY, 0.f, 1.0f };
						Matrix.multiplyMV(mPos, 0, mRotationMatrix, 0, mPos, 0);
						mVertices[count++] = mPos[0];
						mVertices[count++] = mPos[1];
						mVertices[count++] = mPos[2];
						
						float[] mPos1 = new float[] {(- mElementInfo.x + (j + 1) * mOffsetX) + mTranslateX, (- mElementInfo.y + i * mOffsetY) + mTranslateY, 0.f, 1.0f };
						Matrix.multiplyMV(mPos1, 0, mRotationMatrix, 0, mPos1, 0);
						mVertices[count++] = mPos1[0];
						mVertices[count++] = mPos1[1];
						mVertices[count++] = mPos1[2];	
						
						float[] mPos2 = new float[] {(- mElementInfo.x + j * mOffsetX) + mTranslateX, (- mElementInfo.y + (i + 1) * mOffsetY) + mTranslateY, 0.f, 1.0f };
						Matrix.multiplyMV(mPos2, 0, mRotationMatrix, 0, mPos2, 0);
						mVertices[count++] = mPos2[0];
						mVertices[count++] = mPos2[1];
						mVertices[count++] = mPos2[2];	
						
						float[] mPos3 = new float[] {(- mElementInfo.x + (j + 1) * mOffsetX) + mTranslateX, (- mElementInfo.y + (i + 1) * mOffsetY) + mTranslateY, 0.f, 1.0f };
						Matrix.multiplyMV(mPos3, 0, mRotationMatrix, 0, mPos3, 0);
						mVertices[count++] = mPos3[0];
						mVertices[count++] = mPos3[1];
						mVertices[count++] = mPos3[2];										
					}				
				}

				// A client-side attribute pointer needs a direct buffer in native byte order. Each
				// float takes 4 bytes.
				FloatBuffer vertexBuffer = ByteBuffer
						.allocateDirect(mVertices.length * 4)
						.order(ByteOrder.nativeOrder()).asFloatBuffer();
				((Buffer) vertexBuffer.put(mVertices)).position(0);
				
				((Buffer) vertexBuffer).position(0);
				GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
				GLES20.glEnableVertexAttribArray(mPositionHandle);
			} else {
				((Buffer) mElementInfo.mCMVertices).position(0);
				// The static grid leaves the caller's model matrix untouched. Its position is
				// reset because GL reads from the buffer's current position.
				GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mElementInfo.mCMVertices);
				GLES20.glEnableVertexAttribArray(mPositionHandle);
			}

			// The result is MVP = projection × view × model. The clone is needed because
			// Matrix.multiplyMM gives undefined results when the output overlaps an input.
			Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
			Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix.clone(), 0);
			
			((Buffer) mElementInfo.mCMTextureCoords).position(0);
			GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mElementInfo.mCMTextureCoords);
			GLES20.glEnableVertexAttribArray(mTextureHandle);

			GLES20.glUniform1f(mSetBoundHandle, 0.0f);
			// The alpha follows the transition time measured from getPrevTime, just like the
			// scale, offsets and rotation.
			GLES20.glUniform1f(mAlphaHandle, mTrans.getAlpha(timer - mTrans.getPrevTime()));
			
			GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth, mProcessGL.ScreenHeight);
			GLES20.glUniformMatrix4fv(mMVMMatrixHandle, 1, false, mModelMatrix, 0);
			GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

			GLES20.glEnable(GLES20.GL_BLEND); 
			// Color uses standard source-alpha blending, while destination alpha is accumulated
			// additively.
			GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA,
					GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);

			// Each cell is drawn as two triangles, using six unsigned short indices, so the grid's
			// vertex count (four per cell) must not exceed 65536.
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, mElementInfo.mCMWidthCount * mElementInfo.mCMHeightCount * 6,
					GLES20.GL_UNSIGNED_SHORT, mElementInfo.mCMdrawList);
			// Blending is switched off again so that later draws start without it.
			GLES20.glDisable(GLES20.GL_BLEND);
			
			checkGlError("HalfMirrorShader");
		}
		
	}

	private void CreateProgram() {
		int vertexShaderHandle = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
		int fragmentShaderHandle = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());
		checkGlError("HalfMirrorShader");

		mProgram = GLUtil.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle);

		// When linking fails, only an error is logged and no handles are looked up, so later draws
		// use the program value 0.
		if (mProgram == 0) {
			Log.e("HalfMirrorShader", "mProgram is 0");
		} else {
			mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
			mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
			mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
			mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram, "TextureBlend");
			mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
			mMVMMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVMMatrix");
			mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "mAlpha");
			mResolutionHandle = GLES20.glGetUniformLocation(mProgram, "resolution");
			mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");
			mSetBoundHandle = GLES20.glGetUniformLocation(mProgram, "mSetBound");
			mBoundHandle = GLES20.glGetUniformLocation(mProgram, "mBound");
			checkGlError("HalfMirrorShader");
		}
	}


	
	/**
	 * Both shader sources come from raw resources, and FragmentShader reads its source the same
	 * way.
	 */
	private String VertexShader() {
		return getShaderRaw(R.raw.bitmap_vertex_shader);
	}

	private String FragmentShader() {
		return getShaderRaw(R.raw.bitmap_fragment_shader);
	}
}
