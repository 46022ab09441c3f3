/*
 * Draws one element as three blended passes under a single program: a textured quad placed by the
 * background effect matrix, a fan over the element's own vertices under the model matrix, and a
 * 72-slice circle whose geometry and, for some bound types, texture coordinates are rebuilt every
 * frame. The constructor builds the program and caches its attribute and uniform locations, so it
 * must run with a current GL context. drawRender then sets the uniforms before each draw call.
 * Nothing is drawn when the element's effect has no transition at the current time.
 */
package com.teltario.microfilm.shader;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.draw.GLUtil;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.script.effects.TransControl;
import com.teltario.microfilm.util.LoadTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Attribute and uniform locations below stay 0 when linking fails, since CreateProgram only
 * assigns them on success.
 */
public class CircleTopOnDefaultShader extends Shader {
	private int mProgram;
	private int mPositionHandle;
	private int mSamplerHandle;
	private int mSamplerBlendHandle;
	private int mMVPMatrixHandle;
	private int mAlphaHandle;
	private int mResolutionHandle;
	private int mIsBGHandle;
	private int mTextureHandle;
	private int mThemeHandle;
	/**
	 * Reused output for every MVP product in drawRender, so each call overwrites it.
	 */
	private float[] mMVPMatrix = new float[16];
	private ProcessGL mProcessGL;

	public CircleTopOnDefaultShader(PreviewContext activity, ProcessGL opengl) {
		super(activity);
		mProcessGL = opengl;
		CreateProgram();
	}

	@Override
	public void drawRender(float[] mModelMatrix, float[] mViewMatrix,
			float[] mProjectionMatrix, LoadTexture.TextureData textureid,
			ElementInfo elementinfo, int mType) {

		// All timing in this method is relative to the current transition's start, found as timer
		// minus getPrevTime().
		long timer = elementinfo.timer.getElapse();
		TransControl mTrans = elementinfo.effect.getTrans(timer);

		// No active transition means nothing is drawn and no GL state is changed.
		if (mTrans == null)
			return;
		float mAlpha = mTrans.getAlpha(timer - mTrans.getPrevTime());

		GLES20.glUseProgram(mProgram);

		GLES20.glActiveTexture(textureid.mTextureUnit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureid.mTextureName);
		GLES20.glUniform1i(mSamplerHandle, textureid.mTextureID);

		int mBound = mTrans.getBoundType();
		FloatBuffer mTextureCoords = elementinfo.mCTextureCoords;
		FloatBuffer mFloatBuffer = elementinfo.mCVertices;

		float scale = mTrans.getScaleSize(timer - mTrans.getPrevTime());
		float[] textureData;

		float TextureCenterX = elementinfo.mCenterX;
		float TextureCenterY = elementinfo.mCenterY;

		//Scale pos
		float CtextW = elementinfo.textW / 2 / mProcessGL.ScreenRatio;
		// Shifts the texture centre inward so the text box stays inside 0..1; e.g. mCenterX 0.1,
		// textW 0.4, ScreenRatio 1 gives CtextW 0.2 and a left edge at -0.1, so the centre moves
		// to 0.2.
		if (elementinfo.mCenterX - CtextW < 0) {
			TextureCenterX = elementinfo.mCenterX
					+ Math.abs(elementinfo.mCenterX - CtextW);
		}
		if (elementinfo.mCenterX + CtextW > 1) {
			TextureCenterX = elementinfo.mCenterX
					- Math.abs(elementinfo.mCenterX + CtextW - 1);
		}
		// Same clamping for the vertical axis, using half of textH directly with no ratio
		// correction.
		if (elementinfo.mCenterY - elementinfo.textH / 2 < 0) {
			TextureCenterY = elementinfo.mCenterY
					+ Math.abs(elementinfo.mCenterY - elementinfo.textH / 2);
		}
		if (elementinfo.mCenterY + elementinfo.textH / 2 > 1) {
			TextureCenterY = elementinfo.mCenterY
					- Math.abs(elementinfo.mCenterY + elementinfo.textH / 2
							- 1);
		}

		// Radii of the sampled ellipse shrink as scale grows, zooming into the texture; e.g. textW
		// 0.4, scale 2, ScreenRatio 1 gives 0.1.
		float CWeightRadias = elementinfo.textW / scale / mProcessGL.ScreenRatio / 2;
		float CHeightRadias = elementinfo.textH / scale / 2;

		//Border scale pos
		float tempW = elementinfo.scaleH * MicroMovieActivity.mVisioWidth
				/ 1280 * 0.96f;
		float tempH = elementinfo.scaleH * MicroMovieActivity.mVisioWidth
				/ 1280 * 0.96f;

		float angdegSpan = 5;// 每份的角度
		// 360 / 5 = 72 slices of three vertices each, so vCount is 216 and the data array holds
		// 648 floats.
		int vCount = 360 / (int) angdegSpan * 3;// 圆形顶点总数

		float[] data = new float[3 * vCount];
		int offset = 0;
		// 生成圆形顶点数据的循环
		for (float angdeg = 0; Math.ceil(angdeg) < 360; angdeg += angdegSpan) {
			double angrad = Math.toRadians(angdeg);// 当前弧度
			double angradNext = Math.toRadians(angdeg + angdegSpan);// 下一个弧度
			data[offset++] = 0;
			data[offset++] = 0;
			data[offset++] = 0;
			data[offset++] = (float) (-tempW * Math.sin(angrad));
			data[offset++] = (float) (tempH * Math.cos(angrad));
			data[offset++] = 0;
			data[offset++] = (float) (-tempW * Math.sin(angradNext));
			data[offset++] = (float) (tempW * Math.cos(angradNext));
			data[offset++] = 0;
		}

		// GL reads client-side arrays directly, so the buffer must be direct and in native byte
		// order.
		FloatBuffer mFloatBuffer2 = ByteBuffer.allocateDirect(data.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		mFloatBuffer2.put(data).position(0);
		// Only bound type 601 with a scale above 1, or type 607, replaces the element's texture
		// coordinates with a circular set; otherwise mCTextureCoords is used unchanged.
		if (mBound == 601
				&& scale > 1) {
			textureData = new float[vCount * 2];
			int textureOffset = 0;
			for (float angdeg = 0; Math.ceil(angdeg) < 360; angdeg += angdegSpan) {
				double angrad = Math.toRadians(angdeg);// 当前弧度
				double angradNext = Math.toRadians(angdeg + angdegSpan);// 下一个弧度
				// Texture coordinates follow the same slice layout as the vertices, so each circle
				// vertex samples the matching point on the ellipse around the clamped centre.
				textureData[textureOffset++] = TextureCenterX;
				textureData[textureOffset++] = TextureCenterY;

				textureData[textureOffset++] = (float) (TextureCenterX - CWeightRadias
						* Math.sin(angrad));
				textureData[textureOffset++] = (float) (TextureCenterY + CHeightRadias
						* Math.cos(angrad));

				textureData[textureOffset++] = (float) (TextureCenterX - CWeightRadias
						* Math.sin(angradNext));
				textureData[textureOffset++] = (float) (TextureCenterY + CHeightRadias
						* Math.cos(angradNext));
			}

			mTextureCoords = ByteBuffer.allocateDirect(textureData.length * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			mTextureCoords.put(textureData).position(0);

			// For this branch the model matrix is replaced by the effect's translation and
			// rotation, discarding the caller's matrix.
			mModelMatrix = getEffectMatrix(mTrans, timer - mTrans.getPrevTime(),
					mType, false);
		} else if (mBound == 607) {
			// Bound 607 uses the first scale value instead of the time-based scale, so the zoom is
			// fixed for the whole transition.
			scale = mTrans.getScaleValues(0);

			CWeightRadias = elementinfo.textW / scale
					/ mProcessGL.ScreenRatio / 2;
			CHeightRadias = elementinfo.textH / scale / 2;

			textureData = new float[vCount * 2];
			int textureOffset = 0;
			for (float angdeg = 0; Math.ceil(angdeg) < 360; angdeg += angdegSpan) {
				double angrad = Math.toRadians(angdeg);// 当前弧度
				double angradNext = Math.toRadians(angdeg + angdegSpan);// 下一个弧度
				textureData[textureOffset++] = TextureCenterX;
				textureData[textureOffset++] = TextureCenterY;

				textureData[textureOffset++] = (float) (TextureCenterX - CWeightRadias
						* Math.sin(angrad));
				textureData[textureOffset++] = (float) (TextureCenterY + CHeightRadias
						* Math.cos(angrad));

				textureData[textureOffset++] = (float) (TextureCenterX - CWeightRadias
						* Math.sin(angradNext));
				textureData[textureOffset++] = (float) (TextureCenterY + CHeightRadias
						* Math.cos(angradNext));
			}

			mTextureCoords = ByteBuffer.allocateDirect(textureData.length * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			mTextureCoords.put(textureData).position(0);

			// Counter-scales the model matrix by the same fixed value.
			Matrix.scaleM(mModelMatrix, 0, 1 / mTrans.getScaleValues(0),
					1 / mTrans.getScaleValues(0), 0);
		}

		// Theme 5 applies only to the background quad; it is reset to 0 before the circle pass.
		GLES20.glUniform1f(mThemeHandle, 5f);

		elementinfo.mSTextureCoords.position(0);
		GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false,
				0, elementinfo.mSTextureCoords);
		GLES20.glEnableVertexAttribArray(mTextureHandle);

		elementinfo.mSVertices.position(0);
		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,
				false, 0, elementinfo.mSVertices);
		GLES20.glEnableVertexAttribArray(mPositionHandle);

		GLES20.glUniform1f(mAlphaHandle, mAlpha);
		GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth,
				mProcessGL.ScreenHeight);
		GLES20.glUniform1f(mIsBGHandle, 0);

		float[] mMatrix = new float[16];
		Matrix.setIdentityM(mMatrix, 0);
		// The background quad is moved by the effect offset relative to the transition's start or
		// end position, then undone by the effect's texture scale ratios.
		mMatrix = getEffectMatrix(mTrans, timer - mTrans.getPrevTime(), mType,
				true);

		Matrix.scaleM(mMatrix, 0, 1 / elementinfo.effect
				.getTextureWidthScaleRatio(), 1 / elementinfo.effect
				.getTextureHightScaleRatio(), 0);

		Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mMatrix, 0);
		// multiplyMM gives undefined results when the output overlaps an input, so the
		// intermediate product is cloned first.
		Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix.clone(), 0);

		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

		GLES20.glEnable(GLES20.GL_BLEND);
		// Colour blends by source alpha while alpha adds up, so the destination's alpha only grows
		// with each pass.
		GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA,
				GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
		// Four vertices form the full-element quad as a triangle strip.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisable(GLES20.GL_BLEND);

		// The two following passes share the model-based MVP built here.
		Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix.clone(), 0);

		elementinfo.mSVertices.position(0);
		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,
				false, 0, elementinfo.mCVertices);
		GLES20.glEnableVertexAttribArray(mPositionHandle);

		GLES20.glUniform1f(mAlphaHandle, mAlpha);
		// mIsBG 1 marks the second pass for the shader, which draws over the element's own
		// vertices.
		GLES20.glUniform1f(mIsBGHandle, 1);

		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA,
				GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vCount);
		GLES20.glDisable(GLES20.GL_BLEND);

		GLES20.glUniform1i(mSamplerHandle, textureid.mTextureID);
		GLES20.glUniform1f(mThemeHandle, 0f);

		// Final pass: the circle geometry with either the element's or the rebuilt circular
		// texture coordinates.
		mTextureCoords.position(0);
		GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false,
				0, mTextureCoords);
		GLES20.glEnableVertexAttribArray(mTextureHandle);

		mFloatBuffer2.position(0);
		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,
				false, 0, mFloatBuffer2);
		GLES20.glEnableVertexAttribArray(mPositionHandle);

		GLES20.glUniform1f(mAlphaHandle, mAlpha);
		GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth,
				mProcessGL.ScreenHeight);
		GLES20.glUniform1f(mIsBGHandle, 0);

		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA,
				GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vCount);
		GLES20.glDisable(GLES20.GL_BLEND);
		checkGlError("CircleTopOnDefaultShader");
	}

	/**
	 * Builds a fresh matrix starting from identity. With mIsBackground, type 465 translates by the
	 * offset from the position at the end of the duration, reaching zero at the end, and type 466
	 * by the offset from the start position, zero at the start; any other type returns identity.
	 * Otherwise it translates by the absolute transition offset and rotates about x, y or z for
	 * rotate types 1, 2 or 3, and leaves rotation out for any other type.
	 */
	public float[] getEffectMatrix(TransControl mTrans, long elapse, int mType,
			boolean mIsBackground) {
		float[] mMVPMatrix = new float[16];
		Matrix.setIdentityM(mMVPMatrix, 0);
		if (mIsBackground) {
			if (mType == 465) {
				Matrix
						.translateM(mMVPMatrix, 0, mTrans
								.getTransitionX(elapse)
								- mTrans.getTransitionX(
										mTrans.getDuration()), mTrans
								.getTransitionY(elapse)
								- mTrans.getTransitionY(mTrans.getDuration()),
								0);
			} else if (mType == 466) {
				Matrix.translateM(mMVPMatrix, 0, mTrans.getTransitionX(elapse)
						- mTrans.getTransitionX(0), mTrans
						.getTransitionY(elapse)
						- mTrans.getTransitionY(0), 0);
			}
		} else {
			Matrix.translateM(mMVPMatrix, 0, mTrans.getTransitionX(elapse),
					mTrans.getTransitionY(elapse), 0);
			switch (mTrans.getRotateType()) {
			case 1:
				Matrix.rotateM(mMVPMatrix, 0, mTrans.getRotateValues(elapse), 1f,
						0f, 0f);
				break;
			case 2:
				Matrix.rotateM(mMVPMatrix, 0, mTrans.getRotateValues(elapse), 0f,
						1f, 0f);
				break;
			case 3:
				Matrix.rotateM(mMVPMatrix, 0, mTrans.getRotateValues(elapse), 0f,
						0f, 1f);
				break;
			default:
				break;
			}
		}

		return mMVPMatrix;
	}

	/**
	 * Compiles both shader sources from raw resources and links them. On failure it only logs,
	 * leaving every handle at 0.
	 */
	private void CreateProgram() {
		int vertexShaderHandle = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER,
				VertexShader());
		int fragmentShaderHandle = GLUtil.compileShader(
				GLES20.GL_FRAGMENT_SHADER, FragmentShader());
		checkGlError("CircleTopOnDefaultShader");
		mProgram = GLUtil
				.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle);
		if (mProgram == 0) {
			Log.e("CircleTopOnDefaultShader", "mProgram is 0");
		} else {
			// Get the uniform locations
			mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
			mTextureHandle = GLES20
					.glGetAttribLocation(mProgram, "aTextureCoord");
			mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
			mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram,
					"TextureBlend");
			mMVPMatrixHandle = GLES20
					.glGetUniformLocation(mProgram, "uMVPMatrix");
			mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "mAlpha");
			mResolutionHandle = GLES20.glGetUniformLocation(mProgram,
					"resolution");
			mIsBGHandle = GLES20.glGetUniformLocation(mProgram, "mIsBG");
			mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");
			checkGlError("CircleTopOnDefaultShader");
		}
	}

	private String VertexShader() {
		String mCode = getShaderRaw(R.raw.bitmap_vertex_photo_shader);

		return mCode;
	}

	private String FragmentShader() {
		String mCode = getShaderRaw(R.raw.bitmap_fragment_two_level_shader);
		return mCode;
	}

}
