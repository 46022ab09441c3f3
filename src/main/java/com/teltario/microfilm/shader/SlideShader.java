/*
 * Renders an element as a grid of textured quads drawn with indexed triangles, animating the grid
 * during a transition. drawRender fetches the element's active TransControl and binds the photo
 * texture and, when enabled, the blending texture. During a transition it rebuilds every cell's
 * four corners each frame from scale, slide and rotation values; otherwise it reuses the element's
 * prebuilt mCMVertices. Both paths share the element's mCMTextureCoords and mCMdrawList, so the
 * generated corners must follow the layout that index list expects. The constructor calls
 * CreateProgram, so construction needs a current GL context.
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

public class SlideShader extends Shader {
	private int mProgram;

	private int mPositionHandle;
	private int mTextureHandle;
	private int mSamplerHandle;
	private int mAlphaHandle;
	private int mMVMMatrixHandle;
	private int mMVPMatrixHandle;
	private int mResolutionHandle;
	private int mSamplerBlendHandle;
	private int mThemeHandle;
	private int mSetBoundHandle;

	/**
	 * Overwritten on every drawRender call with projection × view × model.
	 */
	private float mMVPMatrix[] = new float[16];

	private ProcessGL mProcessGL;

	public SlideShader(PreviewContext activity, ProcessGL processGL) {
		super(activity);
		mProcessGL = processGL;
		CreateProgram();
	}

	public void drawRender(float[] mMVMMatrix, float[] mViewMatrix, float[] mProjectionMatrix,
			LoadTexture.TextureData mTextureData, ElementInfo mElementInfo, int mType) {

		long timer = mElementInfo.timer.getElapse();

		TransControl mTrans = mElementInfo.effect.getTrans(timer);
		// With no active transition, nothing is drawn.
		if (mTrans == null)
			return;

		GLES20.glUseProgram(mProgram);

		GLES20.glActiveTexture(mTextureData.mTextureUnit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureData.mTextureName);

		GLES20.glUniform1i(mSamplerHandle, mTextureData.mTextureID);

		// The blending texture and theme value are used only when blend mode is on and LoaderCache
		// holds entry 5; otherwise mTheme is 0.
		if (mProcessGL.UseBlendMode(true) && LoaderCache.get(5) != null) {

			GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
			GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);

			GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
		} else {
			GLES20.glUniform1f(mThemeHandle, 0.0f);
		}

		if (mTrans.getIsTransition()) {
			float duration = mTrans.getDuration();
			float progress = mTrans.getProgressByElapse(timer - mTrans.getPrevTime());
			float mScale = mTrans.getScaleValues(timer - mTrans.getPrevTime());

			// Overwrites the caller's mMVMMatrix with a pure scale, discarding whatever it held; z
			// is scaled to 0.
			Matrix.setIdentityM(mMVMMatrix, 0);
			Matrix.scaleM(mMVMMatrix, 0, mScale, mScale, 0.0f);

			// Each cell gets four corners of three floats; the index list turns each cell into two
			// triangles, hence six indices per cell in glDrawElements.
			float[] mVertices = new float[(mElementInfo.mCMWidthCount)
					* (mElementInfo.mCMHeightCount) * 4 * 3];

			// Sets the cell size so the grid spans -x..x and -y..y: with x 1 and mCMWidthCount 4,
			// each column is 0.5 wide and corners fall at -1, -0.5, 0, 0.5 and 1.
			float mOffsetX = 2.0f * mElementInfo.x / (mElementInfo.mCMWidthCount);
			float mOffsetY = 2.0f * mElementInfo.y / (mElementInfo.mCMHeightCount);

			int t = 0;

			// Rows with i >= mHalf lie in the upper half, since row y grows with i.
			int mHalf = mElementInfo.mCMHeightCount / 2;
			for (int i = 0; i < mElementInfo.mCMHeightCount; i++) {
				for (int j = 0; j < mElementInfo.mCMWidthCount; j++) {
					float mTranslateY = mTrans.getTransitionY(timer - mTrans.getPrevTime());

					float[] mRotateMatrix = new float[16];
					Matrix.setIdentityM(mRotateMatrix, 0);

					float mTranslateX;
					// For type 701 the upper rows hold their start position until progress 0.4,
					// then slide on a stretched clock: the argument is 0 when elapsed is 0.4 ×
					// duration and reaches duration when elapsed equals duration.
					if (mType == 701 && i >= mHalf) {

						if (progress >= 0.4) {
							mTranslateX = mTrans
									.getTransitionX((long) (((timer - mTrans.getPrevTime()) / 0.6) - (2.0 / 3.0)
											* duration));
						} else {
							mTranslateX = mTrans.getTransitionX(0L);
						}

						mTrans.getRotate(mRotateMatrix, (timer - mTrans.getPrevTime()));
					} else {

						// All other rows slide at 1/0.6 speed, so the argument reaches duration
						// when elapsed is 0.6 × duration, and after progress 0.6 they stay at the
						// end position.
						if (progress <= 0.6) {
							mTranslateX = mTrans.getTransitionX((long) ((timer - mTrans
									.getPrevTime()) / 0.6));
						} else {
							mTranslateX = mTrans.getTransitionX((long) duration);
						}

						mTrans.getRotate(mRotateMatrix, (timer - mTrans.getPrevTime()));
					}

					// Corners are written in the order (j,i), (j+1,i), (j,i+1), (j+1,i+1), and
					// each is passed through this frame's rotate matrix; mCMdrawList indexes
					// vertices in this order.
					float[] corner1 = new float[] { -mElementInfo.x + (j) * mOffsetX + mTranslateX,
							-mElementInfo.y + (i) * mOffsetY + mTranslateY, 0.0f, 1.0f };
					Matrix.multiplyMV(corner1, 0, mRotateMatrix, 0, corner1, 0);
					mVertices[t++] = corner1[0];
					mVertices[t++] = corner1[1];
					mVertices[t++] = corner1[2];

					float[] corner2 = new float[] { -mElementInfo.x + (j + 1) * mOffsetX + mTranslateX,
							-mElementInfo.y + (i) * mOffsetY + mTranslateY, 0.0f, 1.0f };
					Matrix.multiplyMV(corner2, 0, mRotateMatrix, 0, corner2, 0);
					mVertices[t++] = corner2[0];
					mVertices[t++] = corner2[1];
					mVertices[t++] = corner2[2];

					float[] corner3 = new float[] { -mElementInfo.x + (j) * mOffsetX + mTranslateX,
							-mElementInfo.y + (i + 1) * mOffsetY + mTranslateY, 0.0f, 1.0f };
					Matrix.multiplyMV(corner3, 0, mRotateMatrix, 0, corner3, 0);
					mVertices[t++] = corner3[0];
					mVertices[t++] = corner3[1];
					mVertices[t++] = corner3[2];

					float[] corner4 = new float[] { -mElementInfo.x + (j + 1) * mOffsetX + mTranslateX,
							-mElementInfo.y + (i + 1) * mOffsetY + mTranslateY, 0.0f, 1.0f };
					Matrix.multiplyMV(corner4, 0, mRotateMatrix, 0, corner4, 0);
					mVertices[t++] = corner4[0];
					mVertices[t++] = corner4[1];
					mVertices[t++] = corner4[2];
				}
			}

			FloatBuffer mVertexBuffer = ByteBuffer.allocateDirect(mVertices.length * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			mVertexBuffer.put(mVertices).position(0);

			mVertexBuffer.position(0);
			GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0,
					mVertexBuffer);
			GLES20.glEnableVertexAttribArray(mPositionHandle);

		} else {
			// Without a transition, the prebuilt mesh is drawn with the caller's matrix unchanged.
			mElementInfo.mCMVertices.position(0);
			GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0,
					mElementInfo.mCMVertices);
			GLES20.glEnableVertexAttribArray(mPositionHandle);
		}

		Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mMVMMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix.clone(), 0);

		mElementInfo.mCMTextureCoords.position(0);
		GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0,
				mElementInfo.mCMTextureCoords);
		GLES20.glEnableVertexAttribArray(mTextureHandle);

		GLES20.glUniform1f(mSetBoundHandle, 0.0f);
		GLES20.glUniform1f(mAlphaHandle, mTrans.getAlpha(timer - mTrans.getPrevTime()));
		GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth,
				mProcessGL.ScreenHeight);
		// The model matrix alone and the full product are both uploaded, since the program reads
		// them as separate uniforms.
		GLES20.glUniformMatrix4fv(mMVMMatrixHandle, 1, false, mMVMMatrix, 0);
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA,
				GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
		// Indices are unsigned shorts, so the grid may hold at most 65536 vertices, that is 16384
		// cells.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, mElementInfo.mCMWidthCount
				* mElementInfo.mCMHeightCount * 6, GLES20.GL_UNSIGNED_SHORT,
				mElementInfo.mCMdrawList);
		GLES20.glDisable(GLES20.GL_BLEND);

		checkGlError("SlideShader");
	}

	/**
	 * Compiles both stages and links them; if linking returns 0 it logs and returns, leaving every
	 * location field at 0.
	 */
	private void CreateProgram() {
		int vertexShader = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
		int fragmentShader = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());

		checkGlError("SlideShader");
		mProgram = GLUtil.createAndLinkProgram(vertexShader, fragmentShader);
		if (mProgram == 0) {
			Log.e("SlideShader", "mProgram is 0");
			return;
		}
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
		checkGlError("SlideShaderCreateProgram");
	}

	/**
	 * Shader sources come from raw resources through getShaderRaw in Shader.
	 */
	private String VertexShader() {
		return getShaderRaw(R.raw.bitmap_vertex_shader);
	}

	private String FragmentShader() {
		return getShaderRaw(R.raw.bitmap_fragment_shader);
	}
}
