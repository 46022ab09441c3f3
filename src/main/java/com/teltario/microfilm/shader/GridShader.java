/*
 * Draws one media element as a textured grid of 26 by 26 vertices (25 by 25 cells), using a GL ES
 * 2.0 program built from two raw shader resources in the constructor. Each drawRender call reads
 * the element's current TransControl and loads the element's vertex, texture-coordinate and index
 * buffers into this object's fields. The bound type then picks clipping or a zoomed texture
 * window, and the draw type reshapes the grid. The soft-page methods bend vertex columns around
 * curlCirclePosition, which drawRender sets first, while calculateGridIndexCoords hides cells
 * along a diagonal by zeroing their indices. The final matrix is projection × view × model (or
 * view × effect matrix), and the grid is drawn as indexed triangles with blending on.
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
import java.nio.ShortBuffer;

/**
 * Holds the linked program and its attribute and uniform locations, which stay 0 if linking fails.
 * It also holds working buffers and a curl position that persist between draws on the same
 * instance.
 */
public class GridShader extends Shader {
	private int mAlphaHandle;
	private int mPositionHandle;
	private int mTextureHandle;
	private int mResolutionHandle;
	private int mMVMMatrixHandle;
	private int mMVPMatrixHandle;
	private int mSetBoundHandle;
	private int mBoundHandle;
	private int mProgram;
	private int mSamplerHandle;
	private int mSamplerBlendHandle;
	private int mThemeHandle;
	/**
	 * Scratch matrix reused by every draw: first view × model (or view × effect), then multiplied
	 * by the projection.
	 */
	private float mMVPMatrix[] = new float[16];
	
	/**
	 * Working buffers for the current draw. drawRender reloads them from the element each time,
	 * and the calculate methods point these fields at freshly allocated buffers instead of writing
	 * into the element's fields.
	 */
	FloatBuffer mPVertices = null;
	FloatBuffer mPTextureCoords = null;
	ShortBuffer mPIndexCoords = null;
	/**
	 * Column, in grid units where 25 is the right edge, at which the soft-page bend starts;
	 * drawRender sets it before each soft-page vertex calculation.
	 */
	private float curlCirclePosition = 25;
	private ProcessGL mProcessGL;

	public GridShader(PreviewContext activity, ProcessGL ProGl) {
		super(activity);

		mProcessGL = ProGl;
		// Compiles and links at once, so a GL context must be current on this thread.
		CreateProgram();
	}

	public void drawRender(float[] mModelMatrix, float[] mViewMatrix,
			float[] mProjectionMatrix, LoadTexture.TextureData mTextureData,
			ElementInfo mElementInfo, int mType) {
		// Elapsed time of the element's timer; the effect values below are sampled at timer -
		// getPrevTime(), the time since the TransControl's previous time.
		long timer = mElementInfo.timer.getElapse();
		TransControl mTrans = mElementInfo.effect.getTrans(timer);

		// With no TransControl for this time, nothing is drawn and no GL state is touched.
		if (mTrans != null) {
			if (mType == 2070 && !mTrans.getIsTransition()) {
				mType = 0;
			}
			
			boolean mIsScissor = false;
			float XStartPos = -1, XEndPos = -1, YStartPos = -1, YEndPos = -1;
			// The program must be current before any glUniform call below, because uniforms are
			// set on the current program.
			GLES20.glUseProgram(mProgram);
			GLES20.glActiveTexture(mTextureData.mTextureUnit);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureData.mTextureName);
			GLES20.glUniform1i(mSamplerHandle, mTextureData.mTextureID);

			// The blend texture is bound and the theme uniform gets the blend draw type only when
			// blend mode is on and cache slot 5 is loaded; otherwise the theme is 0.
			if (mProcessGL.UseBlendMode(true)) {
				if (LoaderCache.get(5) != null) {
					GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
							mProcessGL.mBlendingTextureID.mTextureName);
					GLES20.glUniform1i(mSamplerBlendHandle,
							mProcessGL.mBlendingTextureID.mTextureID);
					GLES20.glUniform1f(mThemeHandle,
							mProcessGL.getBlendDrawType());
				} else {
					GLES20.glUniform1f(mThemeHandle, 0.0f);
				}
			} else {
				GLES20.glUniform1f(mThemeHandle, 0.0f);
			}

			// Start from the element's own buffers; later steps may replace these fields for this
			// draw only.
			mPVertices = mElementInfo.mPVertices;
			mPTextureCoords = mElementInfo.mPTextureCoords;
			mPIndexCoords = mElementInfo.mPIndexCoords;

			int mBound = mTrans.getBoundType();
			float[] mPos = mTrans.getRunPos();
			// The half-width and half-height of the texture window shrink as the scale grows, e.g.
			// textW 1.0 at scale 2 gives TWidth 0.25.
			float scale = mTrans.getScaleSize(timer - mTrans.getPrevTime());
			float CenterX = mElementInfo.mCenterX;
			float CenterY = mElementInfo.mCenterY;
			float TWidth = (float) mElementInfo.textW / scale / 2;
			float THeight = (float) mElementInfo.textH / scale / 2;

			switch (mBound) {
			case 601: // no bound
				GLES20.glUniform1f(mSetBoundHandle, 0);
				// When zoomed, the texture coordinates become a four-corner window centred on the
				// element's centre, e.g. centre 0.5 with TWidth 0.25 samples 0.25 to 0.75. The
				// view is then combined with the effect matrix instead of the model matrix.
				if (scale > 1.0f) {
					float[] mScaleTextCoordsData = { CenterX - TWidth,
							CenterY - THeight, CenterX + TWidth,
							CenterY - THeight, CenterX - TWidth,
							CenterY + THeight, CenterX + TWidth,
							CenterY + THeight };

					// The window is a new direct, native-order buffer of 8 floats, one pair per
					// corner.
					mPTextureCoords = ByteBuffer
							.allocateDirect(mScaleTextCoordsData.length * 4)
							.order(ByteOrder.nativeOrder()).asFloatBuffer();
					mPTextureCoords.put(mScaleTextCoordsData).position(0);
					Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0,
							getEffectMatrix(mTrans, timer - mTrans.getPrevTime()), 0);
				} else {
					Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
				}
				break;
			case 602: // horizontal scissor bound
				GLES20.glUniform1f(mSetBoundHandle, 0);
				mIsScissor = true;
				YStartPos = 0;
				YEndPos = 1;

				// Maps the bound position from [-1, 1] to a screen fraction in [0, 1], e.g. -0.5
				// gives 0.25. Values above 1 clamp to 1, and values below -1 leave -1, which for
				// the start position later skips the scissor.
				if (mPos[0] >= -1 && mPos[0] <= 1) {
					XStartPos = (mPos[0] + 1) / 2;
				} else if (mPos[0] > 1) {
					XStartPos = 1;
				}
				if (mPos[1] >= -1 && mPos[1] <= 1) {
					XEndPos = (mPos[1] + 1) / 2;
				} else if (mPos[1] > 1) {
					XEndPos = 1;
				}

				Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
				break;
			case 603: // vertical scissor bound
				GLES20.glUniform1f(mSetBoundHandle, 0);
				mIsScissor = true;
				XStartPos = 0;
				XEndPos = 1;

				if (mPos[0] >= -1 && mPos[0] <= 1) {
					// Same mapping on the vertical axis; for in-range input, (p + 1) / 2 already
					// lies in [0, 1].
					YStartPos = Math.abs((mPos[0] - -1) / 2);
				} else if (mPos[0] > 1) {
					YStartPos = 1;
				}
				if (mPos[1] >= -1 && mPos[1] <= 1) {
					YEndPos = Math.abs((mPos[1] - -1) / 2);
				} else if (mPos[1] > 1) {
					YEndPos = 1;
				}

				Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
				break;
			// Shader-side bounds: the bound mode uniform is set to 4 and all mPos values are
			// uploaded as a float array of mPos.length elements.
			case 604:
				GLES20.glUniform1f(mSetBoundHandle, 0x04);
				GLES20.glUniform1fv(mBoundHandle, mPos.length, mPos, 0);
				Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
				break;
			case 605:
				GLES20.glUniform1f(mSetBoundHandle, 0x05);
				GLES20.glUniform1fv(mBoundHandle, mPos.length, mPos, 0);
				Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
				break;
			// Any other bound type draws unclipped with the model matrix.
			default:
				GLES20.glUniform1f(mSetBoundHandle, 0);
				Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
				break;

			}
			
			// The draw type reshapes the grid. Every branch then points the texture and position
			// attributes at the current buffers, rewinding each to position 0 first, because
			// glVertexAttribPointer reads from the buffer's current position.
			switch(mType) {
			case 2111:
				// With progress p = elapsed / duration, the curl runs as 25·p·ratio − 25·(ratio −
				// 1); e.g. ratio 1.5 gives −12.5 at p = 0, 6.25 at p = 0.5 and 25 at p = 1.
				// Outside a transition, 25 keeps every column flat for type 1.
				if (mTrans.getIsTransition()) {
					curlCirclePosition = ((25 * (((float) timer - mTrans.getPrevTime()) / mTrans.getDuration())) * mProcessGL.ScreenRatio) - (25 * (mProcessGL.ScreenRatio - 1));
				} else {
					curlCirclePosition = 25;
				}
				calculateSoftPageVerticesCoordsTB(mProcessGL, mElementInfo, 1);
				mPTextureCoords.position(0);
	            GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mPTextureCoords);
	            GLES20.glEnableVertexAttribArray(mTextureHandle);
	            mPVertices.position(0);
	            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPVertices);
	            GLES20.glEnableVertexAttribArray(mPositionHandle);
				break;
			case 2112:
				if (mTrans.getIsTransition()) {
					// (25 − 25·p)·ratio falls from 25·ratio to 0; outside a transition, 0 keeps
					// every column flat for type 2, which bends only columns left of the curl.
					curlCirclePosition = (25 - (25 * (((float) timer - mTrans.getPrevTime()) / mTrans.getDuration()))) * mProcessGL.ScreenRatio;
				} else {
					curlCirclePosition = 0;
				}
				calculateSoftPageVerticesCoordsTB(mProcessGL, mElementInfo, 2);
				mPTextureCoords.position(0);
	            GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mPTextureCoords);
	            GLES20.glEnableVertexAttribArray(mTextureHandle);
	            mPVertices.position(0);
	            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPVertices);
	            GLES20.glEnableVertexAttribArray(mPositionHandle);
				break;
			case 2113:
				if (mTrans.getIsTransition()) {
					// The 2111 formula with p replaced by 1 − p, so the curl moves from 25 back to
					// −25·(ratio − 1).
					curlCirclePosition = ((25 * ((mTrans.getDuration() - ((float) timer - mTrans.getPrevTime())) / mTrans.getDuration())) * mProcessGL.ScreenRatio) - (25 * (mProcessGL.ScreenRatio - 1));
				} else {
					curlCirclePosition = 25;
				}
				calculateSoftPageVerticesCoords(mProcessGL, mElementInfo, 1);
				mPTextureCoords.position(0);
	            GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mPTextureCoords);
	            GLES20.glEnableVertexAttribArray(mTextureHandle);
	            mPVertices.position(0);
	            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPVertices);
	            GLES20.glEnableVertexAttribArray(mPositionHandle);
				break;
			case 2114:
				if (mTrans.getIsTransition()) {
					// Equals 25·p·ratio, growing from 0 to 25·ratio.
					curlCirclePosition = (25 - (25 * ((mTrans.getDuration() - ((float) timer - mTrans.getPrevTime())) / mTrans.getDuration()))) * mProcessGL.ScreenRatio;
				} else {
					curlCirclePosition = 0;
				}
				calculateSoftPageVerticesCoords(mProcessGL, mElementInfo, 2);
				mPTextureCoords.position(0);
	            GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mPTextureCoords);
	            GLES20.glEnableVertexAttribArray(mTextureHandle);
	            mPVertices.position(0);
	            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPVertices);
	            GLES20.glEnableVertexAttribArray(mPositionHandle);
				break;
			case 2115:
				if (mTrans.getIsTransition()) {
					// The diagonal threshold is 50·p·ratio − 25·(ratio − 1), truncated to int.
					// With ratio 1 and p = 0.5 it is 25, so cells whose row + column ≤ 25 are
					// drawn; row + column is at most 48, so 48 and above shows the whole grid.
					calculateGridIndexCoords(mElementInfo, 2115, (int) ((50 * (((float) timer - mTrans.getPrevTime()) / mTrans.getDuration()) * mProcessGL.ScreenRatio) - (25 * (mProcessGL.ScreenRatio - 1))));
				} else {
					// Outside a transition, type 2 takes the default branch and indexes every
					// cell.
					calculateGridIndexCoords(mElementInfo, 2, 50);
				}
				mPTextureCoords.position(0);
	            GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mPTextureCoords);
	            GLES20.glEnableVertexAttribArray(mTextureHandle);
	            mPVertices.position(0);
	            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPVertices);
	            GLES20.glEnableVertexAttribArray(mPositionHandle);
				break;
			case 2116:
				if (mTrans.getIsTransition()) {
					// 50 minus the same threshold, so the drawn region shrinks back toward the
					// top-left cell as p grows.
					calculateGridIndexCoords(mElementInfo, 2116, 50 - (int) ((50 * (((float) timer - mTrans.getPrevTime()) / mTrans.getDuration()) * mProcessGL.ScreenRatio) - (25 * (mProcessGL.ScreenRatio - 1))));
				} else {
					calculateGridIndexCoords(mElementInfo, 2, 50);
				}
				mPTextureCoords.position(0);
	            GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mPTextureCoords);
	            GLES20.glEnableVertexAttribArray(mTextureHandle);
	            mPVertices.position(0);
	            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPVertices);
	            GLES20.glEnableVertexAttribArray(mPositionHandle);
				break;
			case 2117:
				if (mTrans.getIsTransition()) {
					// Type 2117 hides cells with row + column ≤ current, so as 50 minus the
					// threshold falls, the visible area grows from the bottom-right corner.
					calculateGridIndexCoords(mElementInfo, 2117, 50 - (int) ((50 * (((float) timer - mTrans.getPrevTime()) / mTrans.getDuration()) * mProcessGL.ScreenRatio) - (25 * (mProcessGL.ScreenRatio - 1))));
				} else {
					calculateGridIndexCoords(mElementInfo, 2, 50);
				}
				mPTextureCoords.position(0);
	            GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mPTextureCoords);
	            GLES20.glEnableVertexAttribArray(mTextureHandle);
	            mPVertices.position(0);
	            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPVertices);
	            GLES20.glEnableVertexAttribArray(mPositionHandle);
				break;
			case 2118:
				if (mTrans.getIsTransition()) {
					// 2118 hides cells up to the rising threshold, so the hidden region grows from
					// the top-left corner as p rises.
					calculateGridIndexCoords(mElementInfo, 2118, (int) ((50 * (((float) timer - mTrans.getPrevTime()) / mTrans.getDuration()) * mProcessGL.ScreenRatio) - (25 * (mProcessGL.ScreenRatio - 1))));
				} else {
					calculateGridIndexCoords(mElementInfo, 2, 50);
				}
				mPTextureCoords.position(0);
	            GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mPTextureCoords);
	            GLES20.glEnableVertexAttribArray(mTextureHandle);
	            mPVertices.position(0);
	            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPVertices);
	            GLES20.glEnableVertexAttribArray(mPositionHandle);
				break;
				
			// Other types, 0 included, draw the element's buffers unchanged.
			default:
				mPTextureCoords.position(0);
	            GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mPTextureCoords);
	            GLES20.glEnableVertexAttribArray(mTextureHandle);
	            mPVertices.position(0);
	            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPVertices);
	            GLES20.glEnableVertexAttribArray(mPositionHandle);
				break;
			}
			GLES20.glUniform1f(mAlphaHandle, mTrans.getAlpha(timer - mTrans.getPrevTime()));
			GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth,
					mProcessGL.ScreenHeight);

			// Prepends the projection. The input is cloned because Matrix.multiplyMM gives
			// undefined results when the result array overlaps an input.
			Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix.clone(), 0);
			// The model matrix is sent on its own even when the effect matrix replaced it in the
			// MVP.
			GLES20.glUniformMatrix4fv(mMVMMatrixHandle, 1, false, mModelMatrix, 0);
			GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

			GLES20.glEnable(GLES20.GL_BLEND);

			// The scissor is enabled only when the bound axis's start position was resolved to a
			// fraction. Otherwise the full grid is drawn unclipped.
			if (mIsScissor && (mBound == 602 ? XStartPos >= 0 : YStartPos >= 0)) {
				GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
				// Fractions become pixel rectangles rounded to the nearest pixel, e.g. width 1080
				// with X from 0.25 to 0.75 gives x 270 and width 540.
				GLES20.glScissor((int) (mProcessGL.ScreenWidth * XStartPos + 0.5f),
								(int) (mProcessGL.ScreenHeight * YStartPos + 0.5f),
								(int) (mProcessGL.ScreenWidth * (XEndPos - XStartPos) + 0.5f),
								(int) (mProcessGL.ScreenHeight * (YEndPos - YStartPos) + 0.5f));
			}

			/* draw image */
			GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA,
					GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
			// The blend above mixes colour by source alpha but adds source and destination alpha.
			// The draw reads 3750 shorts, so when no grid-index type rebuilt the indices, the
			// element's index buffer must hold at least that many.
			mPIndexCoords.position(0);
			// 25 x 25 grid cells, two triangles each
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, 25 * 25 * 6,
					GLES20.GL_UNSIGNED_SHORT, mPIndexCoords);

			// Disabling depends only on the scissor bound types, even when the -1 start skipped
			// enabling above.
			if (mIsScissor) {
				GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
			}

			GLES20.glDisable(GLES20.GL_BLEND);

			checkGlError("GridShader");
		}
	}

	/**
	 * Builds positions spanning x in [−ratio, ratio] and y from 1 at row 0 to −1 at row 25, then
	 * bends columns relative to c = curlCirclePosition: type 1 bends those right of c, any other
	 * type those left of it. A bent vertex gets x = (c/25 + 0.4·sin((j − c)·0.1))·2·ratio − ratio
	 * and is raised by 0.4·(1 − cos((j − c)·0.1)); e.g. c = 12.5 and j = 25 give x ≈ 0.76·ratio
	 * and a lift near 0.27.
	 */
	public void calculateSoftPageVerticesCoords(ProcessGL mProcessGL, ElementInfo mElementInfo, int type) {
		// 26 x 26 vertices for a 25 x 25 cell grid
		float mVerticesData[] = new float[26 * 26 * 3];
		int pos;
		float temp;
		float curlFactor;
		curlFactor = 0.4f;
		// Works out to 1 / (25 · 0.4) = 0.1 radians per column.
		temp = (float) 1 / (25 * curlFactor);
		for (int i = 0; i <= 25; ++i) {
			for (int j = 0; j <= 25; ++j) {
				pos = (i * 26 + j) * 3;
				if (type == 1) {
					if (j > curlCirclePosition) {
						mVerticesData[pos] = (float) ((curlCirclePosition / 25) + (curlFactor * Math
								.sin((j - curlCirclePosition) * temp))) * mProcessGL.ScreenRatio * 2
								- mProcessGL.ScreenRatio;
						mVerticesData[pos + 1] = 1
								- ((float) i / 25 * 2)
								+ (float) (curlFactor * (1 - Math.cos((j - curlCirclePosition) * temp)));
						mVerticesData[pos + 2] = 0.0f;
					} else {
						mVerticesData[pos] = (float) j / 25 * 2 * mProcessGL.ScreenRatio
								- mProcessGL.ScreenRatio;
						mVerticesData[pos + 1] = 1 - ((float) i / 25 * 2);
						mVerticesData[pos + 2] = 0.0f;
					}
				} else {
					if (j < curlCirclePosition) {
						mVerticesData[pos] = (float) ((curlCirclePosition / 25) + (curlFactor * Math
								.sin((j - curlCirclePosition) * temp))) * mProcessGL.ScreenRatio * 2
								- mProcessGL.ScreenRatio;
						mVerticesData[pos + 1] = 1
								- ((float) i / 25 * 2)
								+ (float) (curlFactor * (1 - Math.cos((j - curlCirclePosition) * temp)));
						mVerticesData[pos + 2] = 0.0f;
					} else {
						mVerticesData[pos] = (float) j / 25 * 2 * mProcessGL.ScreenRatio
								- mProcessGL.ScreenRatio;
						mVerticesData[pos + 1] = 1 - ((float) i / 25 * 2);
						mVerticesData[pos + 2] = 0.0f;
					}
				}
			}
		}
		// clear() only resets the old buffer's position and limit, and that buffer may be the
		// element's; its data stays, and the field then points at a new direct buffer.
		if (mPVertices != null)
			mPVertices.clear();
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(mVerticesData.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		mPVertices = byteBuffer.asFloatBuffer();
		mPVertices.put(mVerticesData);
		mPVertices.position(0);
	}

	/**
	 * Gives the same grid and bend as calculateSoftPageVerticesCoords for the same type and curl
	 * position; drawRender uses it for types 2111 and 2112.
	 */
	public void calculateSoftPageVerticesCoordsTB(ProcessGL mProcessGL, ElementInfo mElementInfo, int type) {
		// 26 x 26 vertices for a 25 x 25 cell grid
		float mVerticesData[] = new float[26 * 26 * 3];
		int pos;
		float temp;
		float curlFactor;
		curlFactor = 0.4f;
		temp = (float) 1 / (25 * curlFactor);
		for (int i = 0; i <= 25; ++i) {
			for (int j = 0; j <= 25; ++j) {
				pos = (i * 26 + j) * 3;
				if (type == 1) {
					if (j > curlCirclePosition) {
						mVerticesData[pos] = (float) ((curlCirclePosition / 25) + (curlFactor * Math
								.sin((j - curlCirclePosition) * temp))) * mProcessGL.ScreenRatio * 2
								- mProcessGL.ScreenRatio;
						mVerticesData[pos + 1] = 1
								- ((float) i / 25 * 2) + (float) (curlFactor * (1 - Math
								.cos((j - curlCirclePosition) * temp)));
						mVerticesData[pos + 2] = 0.0f;
					} else {
						mVerticesData[pos] = (float) j / 25 * 2 * mProcessGL.ScreenRatio
								- mProcessGL.ScreenRatio;
						mVerticesData[pos + 1] = 1 - ((float) i / 25 * 2);
						mVerticesData[pos + 2] = 0.0f;
					}
				} else {
					// In the mirrored case, columns left of the curl get negative angles: with c =
					// 12.5, j = 0 lands at x ≈ −0.76·ratio, lifted by the same ≈0.27 because
					// cosine is even.
					if (j < curlCirclePosition) {
						mVerticesData[pos] = (float) ((curlCirclePosition / 25) + (curlFactor * Math
								.sin((j - curlCirclePosition) * temp))) * mProcessGL.ScreenRatio * 2
								- mProcessGL.ScreenRatio;
						mVerticesData[pos + 1] = 1
								- ((float) i / 25 * 2) + (float) (curlFactor * (1 - Math
								.cos((j - curlCirclePosition) * temp)));
						mVerticesData[pos + 2] = 0.0f;
					} else {
						mVerticesData[pos] = (float) j / 25 * 2 * mProcessGL.ScreenRatio
								- mProcessGL.ScreenRatio;
						mVerticesData[pos + 1] = 1 - ((float) i / 25 * 2);
						mVerticesData[pos + 2] = 0.0f;
					}
				}
			}
		}

		if (mPVertices != null)
			mPVertices.clear();
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(mVerticesData.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		mPVertices = byteBuffer.asFloatBuffer();
		mPVertices.put(mVerticesData);
		mPVertices.position(0);
	}

	/**
	 * Fills 3750 indices, six per cell in row-major order, as two triangles over vertices i·26 +
	 * j, i·26 + j + 1, (i + 1)·26 + j and (i + 1)·26 + j + 1. A hidden cell gets six zeros, a
	 * degenerate pair at vertex 0 that rasterizes nothing, so the draw count stays fixed.
	 */
	public void calculateGridIndexCoords(ElementInfo mElementInfo, int type, int current) {
		// 25 x 25 grid cells, two triangles each
		short mIndexData[] = new short[25 * 25 * 6];
		switch (type) {
		case 2115:
			for (int i = 0; i < 25; ++i) {
				for (int j = 0; j < 25; ++j) {
					int pos = (i * 25 + j) * 6;
					// 2115 and 2116 draw the cells on or above the diagonal row + column =
					// current; e.g. current 0 draws only the top-left cell, and a negative value
					// draws none.
					if (i + j <= current) {
						mIndexData[pos] = (short) ((i * 26) + j);
						mIndexData[pos + 1] = (short) ((i * 26) + j + 1);
						mIndexData[pos + 2] = (short) (((i + 1) * 26) + j);
						mIndexData[pos + 3] = (short) ((i * 26) + j + 1);
						mIndexData[pos + 4] = (short) (((i + 1) * 26) + j + 1);
						mIndexData[pos + 5] = (short) (((i + 1) * 26) + j);
					} else {
						mIndexData[pos] = 0;
						mIndexData[pos + 1] = 0;
						mIndexData[pos + 2] = 0;
						mIndexData[pos + 3] = 0;
						mIndexData[pos + 4] = 0;
						mIndexData[pos + 5] = 0;
					}
				}
			}
			break;
		case 2116:
			for (int i = 0; i < 25; ++i) {
				for (int j = 0; j < 25; ++j) {
					int pos = (i * 25 + j) * 6;
					if (i + j <= current) {
						mIndexData[pos] = (short) ((i * 26) + j);
						mIndexData[pos + 1] = (short) ((i * 26) + j + 1);
						mIndexData[pos + 2] = (short) (((i + 1) * 26) + j);
						mIndexData[pos + 3] = (short) ((i * 26) + j + 1);
						mIndexData[pos + 4] = (short) (((i + 1) * 26) + j + 1);
						mIndexData[pos + 5] = (short) (((i + 1) * 26) + j);
					} else {
						mIndexData[pos] = 0;
						mIndexData[pos + 1] = 0;
						mIndexData[pos + 2] = 0;
						mIndexData[pos + 3] = 0;
						mIndexData[pos + 4] = 0;
						mIndexData[pos + 5] = 0;
					}
				}
			}
			break;
		case 2117:
			for (int i = 0; i < 25; ++i) {
				for (int j = 0; j < 25; ++j) {
					int pos = (i * 25 + j) * 6;
					// 2117 and 2118 invert this, drawing only cells past the diagonal; a current
					// of 48 or more hides every cell.
					if (i + j <= current) {
						mIndexData[pos] = 0;
						mIndexData[pos + 1] = 0;
						mIndexData[pos + 2] = 0;
						mIndexData[pos + 3] = 0;
						mIndexData[pos + 4] = 0;
						mIndexData[pos + 5] = 0;
					} else {
						mIndexData[pos] = (short) ((i * 26) + j);
						mIndexData[pos + 1] = (short) ((i * 26) + j + 1);
						mIndexData[pos + 2] = (short) (((i + 1) * 26) + j);
						mIndexData[pos + 3] = (short) ((i * 26) + j + 1);
						mIndexData[pos + 4] = (short) (((i + 1) * 26) + j + 1);
						mIndexData[pos + 5] = (short) (((i + 1) * 26) + j);
					}
				}
			}
			break;
		case 2118:
			for (int i = 0; i < 25; ++i) {
				for (int j = 0; j < 25; ++j) {
					int pos = (i * 25 + j) * 6;
					if (i + j <= current) {
						mIndexData[pos] = 0;
						mIndexData[pos + 1] = 0;
						mIndexData[pos + 2] = 0;
						mIndexData[pos + 3] = 0;
						mIndexData[pos + 4] = 0;
						mIndexData[pos + 5] = 0;
					} else {
						mIndexData[pos] = (short) ((i * 26) + j);
						mIndexData[pos + 1] = (short) ((i * 26) + j + 1);
						mIndexData[pos + 2] = (short) (((i + 1) * 26) + j);
						mIndexData[pos + 3] = (short) ((i * 26) + j + 1);
						mIndexData[pos + 4] = (short) (((i + 1) * 26) + j + 1);
						mIndexData[pos + 5] = (short) (((i + 1) * 26) + j);
					}
				}
			}
			break;
		// Any other type, such as the 2 used outside transitions, draws every cell and ignores
		// current.
		default:
			for (int i = 0; i < 25; ++i) {
				for (int j = 0; j < 25; ++j) {
					int pos = (i * 25 + j) * 6;
					mIndexData[pos] = (short) ((i * 26) + j);
					mIndexData[pos + 1] = (short) ((i * 26) + j + 1);
					mIndexData[pos + 2] = (short) (((i + 1) * 26) + j);
					mIndexData[pos + 3] = (short) ((i * 26) + j + 1);
					mIndexData[pos + 4] = (short) (((i + 1) * 26) + j + 1);
					mIndexData[pos + 5] = (short) (((i + 1) * 26) + j);
				}
			}
			break;
		}

		if (mPIndexCoords != null)
			mPIndexCoords.clear();
		// The buffer is native-order direct memory, and the field now points at it rather than at
		// the element's index buffer.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(mIndexData.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		mPIndexCoords = byteBuffer.asShortBuffer();
		mPIndexCoords.put(mIndexData);
		mPIndexCoords.position(0);
	}

	/**
	 * Returns a new matrix that translates by the transition offset at elapse, then rotates by
	 * getRotateValues degrees about X, Y or Z for rotate types 1, 2 or 3; any other type keeps the
	 * translation only. The local array shadows the field of the same name, which stays untouched.
	 */
	public float[] getEffectMatrix(TransControl mTrans, long elapse) {
		final float[] mMVPMatrix = new float[16];

		Matrix.setIdentityM(mMVPMatrix, 0);
		Matrix.translateM(mMVPMatrix, 0, mTrans.getTransitionX(elapse), mTrans.getTransitionY(elapse), 0);

		switch (mTrans.getRotateType()) {
		case 1: // rotate around X
			Matrix.rotateM(mMVPMatrix, 0, mTrans.getRotateValues(elapse), 1, 0, 0);
			break;
		case 2: // rotate around Y
			Matrix.rotateM(mMVPMatrix, 0, mTrans.getRotateValues(elapse), 0, 1, 0);
			break;
		case 3: // rotate around Z
			Matrix.rotateM(mMVPMatrix, 0, mTrans.getRotateValues(elapse), 0, 0, 1);
			break;
		default:
			break;
		}
		return mMVPMatrix;
	}

	/**
	 * Compiles both shaders, links them and caches the locations. If linking fails, it logs and
	 * returns with every handle still 0. A uniform name the program lacks yields −1, and GL
	 * ignores glUniform calls at that location.
	 */
	private void CreateProgram() {
		final int vertexShaderHandle = GLUtil.compileShader(
				GLES20.GL_VERTEX_SHADER, VertexShader());
		final int fragmentShaderHandle = GLUtil.compileShader(
				GLES20.GL_FRAGMENT_SHADER, FragmentShader());

		checkGlError("GridShader");

		mProgram = GLUtil.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle);

		if (mProgram == 0) {
			Log.e("GridShader", "mProgram is 0");
			return;
		}

		// Set program handles for texture drawing.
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

		checkGlError("GridCreateProgram");
	}

	/**
	 * Both shader sources are read from raw resources through getShaderRaw.
	 */
	private String VertexShader() {
		return getShaderRaw(R.raw.bitmap_vertex_shader);
	}

	private String FragmentShader() {
		return getShaderRaw(R.raw.bitmap_fragment_grid_shader);
	}
}
