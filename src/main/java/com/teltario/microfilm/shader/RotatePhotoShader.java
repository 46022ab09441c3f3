/*
 * Renders a photo element as a textured disc in two passes with OpenGL ES 2.0, driven by the
 * element's current transition. drawRender asks the element's effect for the TransControl active
 * at the elapsed time. Each frame it rebuilds a fan of circle vertices; for bound types 601 and
 * 607 it also rebuilds circle texture coordinates around a clamped centre, so the sampled region
 * zooms. A first pass draws the element's stored circle geometry with mIsBG set to 1, and a second
 * draws the generated disc with mIsBG 0, optionally sampling a blending texture. The constructor
 * links the program and caches its locations, so it must run where a GL context is current.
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

public class RotatePhotoShader extends Shader {

	private int mProgram;
	private int mPositionHandle;
	private int mTextureHandle;
	private int mSamplerHandle;
	private int mMVPMatrixHandle;
	private int mAlphaHandle;
	private int mResolutionHandle;
	private int mIsBGHandle;
	private int mSamplerBlendHandle;
	private int mThemeHandle;

	/**
	 * Overwritten on every drawRender call with projection × view × model.
	 */
	private float mMVPMatrix[] = new float[16];
	private ProcessGL mProcessGL;

	public RotatePhotoShader(PreviewContext activity, ProcessGL processGL) {
		super(activity);
		mProcessGL = processGL;
		CreateProgram();
	}

	public void drawRender(float[] mModelMatrix, float[] mViewMatrix, float[] mProjMatrix,
			LoadTexture.TextureData mTextureData, final ElementInfo mElementInfo, int mType) {

		long timer = mElementInfo.timer.getElapse();

		TransControl mTrans = mElementInfo.effect.getTrans(timer);
		// With no active transition at this time, nothing is drawn and no GL state is changed.
		if (mTrans == null)
			return;

		float mAlpha = mTrans.getAlpha(timer - mTrans.getPrevTime());

		GLES20.glUseProgram(mProgram);

		GLES20.glActiveTexture(mTextureData.mTextureUnit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureData.mTextureName);

		int mBound = mTrans.getBoundType();

		FloatBuffer mTextureBuffer = mElementInfo.mCTextureCoords;
		FloatBuffer mVertexBuffer = mElementInfo.mCVertices;

		float scale = mTrans.getScaleSize(timer - mTrans.getPrevTime());

		float CenterX = mElementInfo.mCenterX;
		float CenterY = mElementInfo.mCenterY;
		// Half the text width, divided by ScreenRatio so the horizontal clamp below works in the
		// same units as mCenterX; the vertical checks use textH / 2 directly.
		float CtextW = (mElementInfo.textW / 2.0f) / mProcessGL.ScreenRatio;

		// Shifts the centre inward so the sampled circle stays inside 0..1: with mCenterX 0.1 and
		// CtextW 0.2 the left edge is -0.1, so CenterX becomes 0.2. The right and top checks below
		// read the unshifted mCenterX and mCenterY, so if both sides overflow the later assignment
		// wins.
		if ((mElementInfo.mCenterX - CtextW) < 0) {
			CenterX = mElementInfo.mCenterX + Math.abs(mElementInfo.mCenterX - CtextW);
		}

		if ((mElementInfo.mCenterX + CtextW) > 1) {
			CenterX = mElementInfo.mCenterX - Math.abs((mElementInfo.mCenterX + CtextW) - 1.0f);
		}

		if ((mElementInfo.mCenterY - mElementInfo.textH / 2.0f) < 0) {
			CenterY = mElementInfo.mCenterY + Math.abs(mElementInfo.mCenterY - mElementInfo.textH / 2.0f);
		}

		if ((mElementInfo.mCenterY + mElementInfo.textH / 2.0f) > 1) {
			CenterY = mElementInfo.mCenterY - Math.abs((mElementInfo.mCenterY + mElementInfo.textH / 2.0f) - 1.0f);
		}

		// The half extents of the sampled region shrink as scale grows, which zooms the texture:
		// with textW 1, ScreenRatio 1 and scale 2, TWidth is 0.25.
		float TWidth = mElementInfo.textW / scale / mProcessGL.ScreenRatio / 2.0f;
		float THeight = mElementInfo.textH / scale / 2.0f;
		float scaleW = mElementInfo.scaleH * 0.96f;
		float scaleH = mElementInfo.scaleH * 0.96f;

		// Each loop below takes 72 steps of 5 degrees with three vertices per step, 216 vertices,
		// so C_VERTEX_COUNT must be at least 216 or the array writes overrun.
		int vertexCount = ElementInfo.C_VERTEX_COUNT;
		float angdegSpan = 5;
		float[] mCVertices = new float[(vertexCount) * 3];
		int t = 0;

		// Starts at the top of the circle, (0, scaleH), and moves counter-clockwise because x is
		// negated; each step writes the centre and the two rim points bounding a 5-degree slice.
		for (float angdeg = 0; Math.ceil(angdeg) < 360; angdeg += angdegSpan) {
			double angrad = Math.toRadians(angdeg);
			double angradNext = Math.toRadians(angdeg + angdegSpan);
			mCVertices[t++] = 0;
			mCVertices[t++] = 0;
			mCVertices[t++] = 0;
			mCVertices[t++] = (float) (-scaleW * Math.sin(angrad));
			mCVertices[t++] = (float) (scaleH * Math.cos(angrad));
			mCVertices[t++] = (float) (0);
			mCVertices[t++] = (float) (-scaleW * Math.sin(angradNext));
			mCVertices[t++] = (float) (scaleW * Math.cos(angradNext));
			mCVertices[t++] = (float) (0);
		}

		FloatBuffer mCVertexCoords = ByteBuffer.allocateDirect(mCVertices.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		mCVertexCoords.put(mCVertices).position(0);

		// Bound type 601 with a zoom above 1 replaces the texture coordinates with the shrinking
		// circle and swaps in a translate-and-rotate matrix from getEffectMatrix. At scale 1 or
		// below, the element's own texture coordinates and the caller's model matrix are used.
		if (mBound == 601 && scale > 1) {
			float[] mCTextureCoords = new float[(vertexCount) * 2];
			t = 0;

			for (float angdeg = 0; Math.ceil(angdeg) < 360; angdeg += angdegSpan) {
				double angrad = Math.toRadians(angdeg);
				double angradNext = Math.toRadians(angdeg + angdegSpan);
				mCTextureCoords[t++] = CenterX;
				mCTextureCoords[t++] = CenterY;
				mCTextureCoords[t++] = (float) (CenterX - TWidth * Math.sin(angrad));
				mCTextureCoords[t++] = (float) (CenterY + THeight * Math.cos(angrad));
				mCTextureCoords[t++] = (float) (CenterX - TWidth * Math.sin(angradNext));
				mCTextureCoords[t++] = (float) (CenterY + THeight * Math.cos(angradNext));
			}

			mTextureBuffer = ByteBuffer.allocateDirect(mCTextureCoords.length * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			mTextureBuffer.put(mCTextureCoords).position(0);

			// Reassigns the local reference only; the caller's array is left untouched.
			mModelMatrix = getEffectMatrix(mTrans, timer - mTrans.getPrevTime());

		} else if (mBound == 607) {
			// Type 607 uses the scale at time 0, so its texture extent stays fixed for the whole
			// transition instead of animating.
			float mTextureScale = mTrans.getScaleValues(0L);
			TWidth = mElementInfo.textW / mTextureScale / mProcessGL.ScreenRatio / 2.0f;
			THeight = mElementInfo.textH / mTextureScale / 2.0f;

			float[] mCTextureCoords = new float[(vertexCount) * 2];
			t = 0;

			for (float angdeg = 0; Math.ceil(angdeg) < 360; angdeg += angdegSpan) {
				double angrad = Math.toRadians(angdeg);
				double angradNext = Math.toRadians(angdeg + angdegSpan);
				mCTextureCoords[t++] = CenterX;
				mCTextureCoords[t++] = CenterY;
				mCTextureCoords[t++] = (float) (CenterX - TWidth * Math.sin(angrad));
				mCTextureCoords[t++] = (float) (CenterY + THeight * Math.cos(angrad));
				mCTextureCoords[t++] = (float) (CenterX - TWidth * Math.sin(angradNext));
				mCTextureCoords[t++] = (float) (CenterY + THeight * Math.cos(angradNext));
			}

			mTextureBuffer = ByteBuffer.allocateDirect(mCTextureCoords.length * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			mTextureBuffer.put(mCTextureCoords).position(0);

			// Scales the caller's matrix in place by the inverse of that start scale and flattens
			// z to 0.
			Matrix.scaleM(mModelMatrix, 0, 1.0f / mTrans.getScaleValues(0L),
					1.0f / mTrans.getScaleValues(0L), 0.0f);
		}

		Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
		// The clone keeps the product's input from overlapping its output, which Matrix.multiplyMM
		// does not allow.
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix.clone(), 0);

		mElementInfo.mSVertices.position(0);
		// First pass: draws the element's stored circle vertices with mIsBG 1, before this frame's
		// sampler, blend texture and texture-coordinate attribute are set.
		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0,
				mElementInfo.mCVertices);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glUniform1f(mAlphaHandle, mAlpha);
		GLES20.glUniform1f(mIsBGHandle, 1.0f);
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

		GLES20.glEnable(GLES20.GL_BLEND);
		// Colour blends source-over by source alpha, while destination alpha accumulates with ONE,
		// ONE.
		GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA,
				GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexCount);

		GLES20.glDisable(GLES20.GL_BLEND);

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

		mTextureBuffer.position(0);
		// Second pass: pairs either the element's stored texture coordinates or the ones rebuilt
		// above with the disc generated this frame.
		GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer);
		GLES20.glEnableVertexAttribArray(mTextureHandle);

		mCVertexCoords.position(0);
		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mCVertexCoords);
		GLES20.glEnableVertexAttribArray(mPositionHandle);

		GLES20.glUniform1f(mAlphaHandle, mAlpha);
		GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth,
				mProcessGL.ScreenHeight);
		GLES20.glUniform1f(mIsBGHandle, 0.0f);
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA,
				GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexCount);

		GLES20.glDisable(GLES20.GL_BLEND);

		checkGlError("RotatePhotoShader");
	}

	/**
	 * Builds a fresh matrix that translates by the transition's X and Y at the given local time,
	 * then rotates by getRotateValues about the chosen axis; any other rotate type leaves
	 * translation only.
	 */
	public float[] getEffectMatrix(TransControl mTrans, long time) {
		float[] mMVPMatrix = new float[16];
		Matrix.setIdentityM(mMVPMatrix, 0);
		Matrix.translateM(mMVPMatrix, 0, mTrans.getTransitionX(time),
				mTrans.getTransitionY(time), 0.0f);

		// rotate type: 1 = X axis, 2 = Y axis, 3 = Z axis
		switch (mTrans.getRotateType()) {
		case 1:
			Matrix.rotateM(mMVPMatrix, 0, mTrans.getRotateValues(time), 1.0f, 0.0f, 0.0f);
			break;
		case 2:
			Matrix.rotateM(mMVPMatrix, 0, mTrans.getRotateValues(time), 0.0f, 1.0f, 0.0f);
			break;
		case 3:
			Matrix.rotateM(mMVPMatrix, 0, mTrans.getRotateValues(time), 0.0f, 0.0f, 1.0f);
			break;
		}
		return mMVPMatrix;
	}

	/**
	 * Compiles both stages and links them; if linking returns 0 it logs and returns, leaving every
	 * location field at 0.
	 */
	private void CreateProgram() {
		int vertexShader = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
		int fragmentShader = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());

		checkGlError("RotatePhotoShader");

		mProgram = GLUtil.createAndLinkProgram(vertexShader, fragmentShader);
		if (mProgram == 0) {
			Log.e("RotatePhotoShader", "mProgram is 0");
			return;
		}
		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
		mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
		mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
		mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram, "TextureBlend");
		mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "mAlpha");
		mResolutionHandle = GLES20.glGetUniformLocation(mProgram, "resolution");
		mIsBGHandle = GLES20.glGetUniformLocation(mProgram, "mIsBG");
		mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");
		checkGlError("PhotoCreateProgram");
	}

	/**
	 * Shader sources come from raw resources through getShaderRaw in Shader.
	 */
	private String VertexShader() {
		return getShaderRaw(R.raw.bitmap_vertex_photo_shader);
	}

	private String FragmentShader() {
		return getShaderRaw(R.raw.bitmap_fragment_photo_shader);
	}
}
