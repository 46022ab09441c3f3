/*
 * Draws a photo element with a drop shadow using one GL program in two passes per frame. The first
 * pass draws a pre-rendered nine-patch shadow across the element's full quad. The second pass
 * draws the photo over a slightly inset quad. The constructor compiles the program and rasterizes
 * the shadow once into a landscape bitmap and a portrait bitmap. drawRender picks one of them by
 * the photo's aspect and uploads it each frame. The constructor and drawRender both make GLES20
 * calls, so they need a current GL context.
 */
package com.teltario.microfilm.shader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.opengl.GLES20;
import android.opengl.GLUtils;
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
import com.teltario.microfilm.util.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The uniform and attribute handles set by CreateProgram, and the reused mMVPMatrix, are shared by
 * both draw passes.
 */
public class PhotoShadowShader extends Shader{
	
	/**
	 * If linking fails, every handle below keeps its default of 0.
	 */
	private int mProgram;
	private int mPositionHandle;
	private int mTextureHandle;
	private int mSamplerHandle;
	private int mSamplerBlendHandle;
	private int mThemeHandle;
	private int mMVPMatrixHandle;
	private int mAlphaHandle;
	private int mResolutionHandle;
	private int mIsBGHandle;
	private int mBlendModeHandle;
	private int mBlendColorHandle;

	private ProcessGL mProcessGL;

	/**
	 * This array is overwritten on every drawRender call and reused by both passes.
	 */
	private float[] mMVPMatrix = new float[16];

	/**
	 * These are the long and short sides, in pixels, of the shadow bitmaps: 640x360 for landscape
	 * and 360x640 for portrait.
	 */
	private int mLW = 640;
	private int mSW = 360;

	private Bitmap mShadowBitmapLand;
	private Bitmap mShadowBitmapPort;

	private Canvas mCanvasLand;
	private Canvas mCanvasPort;

	public PhotoShadowShader(PreviewContext activity, ProcessGL processGL)
	{
		super(activity);

		mProcessGL = processGL;

		CreateProgram();

		// Pre-render the nine-patch shadow into a landscape and a portrait bitmap
		NinePatchDrawable npd = (NinePatchDrawable) mActivity.getResources()
				.getDrawable(R.drawable.shadow_113511);

		// The landscape bitmap gets one extra column when mLW is odd. The nine-patch bounds stay
		// at mLW, so that column stays transparent. With 640 the width stays 640.
		final Rect npdBounds = new Rect(0, 0, mLW, mSW);
		npd.setBounds(npdBounds);
		if(Util.isOdd(mLW)) {
			mShadowBitmapLand = Bitmap.createBitmap(mLW+1, mSW, Bitmap.Config.ARGB_8888);
		}
		else {
			mShadowBitmapLand = Bitmap.createBitmap(mLW, mSW, Bitmap.Config.ARGB_8888);
		}
		mCanvasLand = new Canvas(mShadowBitmapLand);
		npd.draw(mCanvasLand);

		final Rect npdBounds1 = new Rect(0, 0, mSW, mLW);
		npd.setBounds(npdBounds1);
		if(Util.isOdd(mSW)) {
			mShadowBitmapPort = Bitmap.createBitmap(mSW+1, mLW, Bitmap.Config.ARGB_8888);
		}
		else {
			mShadowBitmapPort = Bitmap.createBitmap(mSW, mLW, Bitmap.Config.ARGB_8888);
		}
		mCanvasPort = new Canvas(mShadowBitmapPort);
		npd.draw(mCanvasPort);
	}

	@Override
	public void drawRender(float[] mModelMatrix, float[] mViewMatrix, float[] mProjectionMatrix, LoadTexture.TextureData mTextureID, ElementInfo mElementInfo, int mType) {
		// Everything below is timed against this element's timer, and transition values use the
		// offset since the transition's previous time.
		long elapseTime = mElementInfo.timer.getElapse();

		TransControl mTrans = mElementInfo.effect.getTrans(elapseTime);
		// With no active transition, neither the shadow nor the photo is drawn.
		if(mTrans == null) return;
		float mAlpha = mTrans.getAlpha( elapseTime - mTrans.getPrevTime());

		GLES20.glUseProgram(mProgram);
		GLES20.glActiveTexture(mTextureID.mTextureUnit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID.mTextureName);

		int mBound = mTrans.getBoundType();
		FloatBuffer mTextureCoords = mElementInfo.mSTextureCoords;
		FloatBuffer mSVertices = mElementInfo.mSVertices;

		//------ set scaled texcoords(start)-----//
		float scale = mTrans.getScaleSize(elapseTime - mTrans.getPrevTime());
		float CenterX = mElementInfo.mCenterX;
		float CenterY = mElementInfo.mCenterY;

		// These checks shift the centre so a window of width textW stays inside 0..1. For example,
		// mCenterX 0.2 with textW 0.6 gives -0.1, so CenterX becomes 0.3 and the window is 0..0.6.
		// Each check reads the original centre, so a later check can overwrite an earlier one.
		if(mElementInfo.mCenterX - mElementInfo.textW/2.0f < 0.0f) {
			CenterX = mElementInfo.mCenterX + Math.abs(mElementInfo.mCenterX - mElementInfo.textW/2.0f);
		}
		if(mElementInfo.mCenterX + mElementInfo.textW/2.0f > 1.0f) {
			CenterX = mElementInfo.mCenterX - Math.abs(mElementInfo.mCenterX +mElementInfo.textW/2.0f-1.0f);
		}
		if(mElementInfo.mCenterY - mElementInfo.textH/2.0f < 0.0f) {
			CenterY = mElementInfo.mCenterY + Math.abs(mElementInfo.mCenterY-mElementInfo.textH/2.0f);
		}
		if(mElementInfo.mCenterY + mElementInfo.textH/2.0f > 1.0f) {
			CenterY = mElementInfo.mCenterY - Math.abs( mElementInfo.mCenterY + mElementInfo.textH/2.0f - 1.0f);
		}

		// This is the half-size of the sampled window, shrunk by the zoom. For example, textW 0.6
		// with scale 2 gives 0.15, so only 0.3 of the texture is stretched over the quad.
		float TWidth = mElementInfo.textW / scale / 2.0f;
		float THeight = mElementInfo.textH / scale / 2.0f;
		//------ set scaled texcoords(end)-----//

		//set vertice scale
		float x = (1.0f) * mElementInfo.scaleW * mProcessGL.ScreenRatio - (0.06f) * mElementInfo.scaleH;
		// These are the half-extents of the photo quad. For scaleW 1, ScreenRatio 1.5 and scaleH
		// 1, x = 1.5 - 0.06 = 1.44 and y = 0.94.
		float y = (0.94f) * mElementInfo.scaleH;

		// Pick the pre-rendered shadow matching the photo orientation
		final Bitmap b;
		int tempH;

		// A photo at least as wide as it is tall uses the landscape shadow. tempH takes the chosen
		// bitmap's pixel height.
		if(mElementInfo.scaleW*mProcessGL.ScreenRatio >= mElementInfo.scaleH) {
			b = mShadowBitmapLand;
			tempH = mSW;
		}
		else {
			b = mShadowBitmapPort;
			tempH = mLW;
		}

		float helfH = tempH * 0.5f;

		// These convert pixel distances in the shadow bitmap into quad units by scaling with
		// scaleH per half-height. With landscape (helfH 180) and scaleH 1, offset1 is about 0.028
		// and offset2 about 0.089. The left and bottom edges move in less than the right and top
		// edges.
		float offset1 = 5.0f * mElementInfo.scaleH / helfH; //shadow size
		float offset2 = 16.0f * mElementInfo.scaleH/ helfH; //shadow blur size

		float[] mVerticesData =
				{

						// X, Y, Z ,
						-x+offset1, -y+offset1, 0.0f,
						x-offset2, -y+offset1, 0.0f,
						-x+offset1, y-offset2, 0.0f,
						x-offset2, y-offset2, 0.0f,

				};

		// glVertexAttribPointer needs a direct, native-order buffer, so one is allocated per
		// frame.
		FloatBuffer mVertexCoords = ByteBuffer.allocateDirect(mVerticesData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mVertexCoords.put(mVerticesData).position(0);

		// Only bound type 601 with a zoom above 1 replaces the element's texcoords with the zoomed
		// window. Only that case replaces the model matrix with the transition's translation and
		// rotation.
		if(mBound == 601) {
			if(scale > 1) {
				//set scaled texture vertice
				float[] mScaleTextCoordsData =
						{
								CenterX - TWidth,CenterY - THeight,//left top
								CenterX + TWidth,CenterY - THeight,
								CenterX - TWidth,CenterY + THeight,//right bottom
								CenterX + TWidth,CenterY + THeight,
						};
				mTextureCoords = ByteBuffer.allocateDirect(mScaleTextCoordsData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
				mTextureCoords.put(mScaleTextCoordsData).position(0);
				Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, getEffectMatrix(mTrans, elapseTime-mTrans.getPrevTime()), 0);
			} else {
				Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
			}
		} else {
			Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
		}
		// The projection is applied last. The clone keeps the input separate from the output,
		// because android.opengl.Matrix.multiplyMM leaves results undefined when they overlap.
		Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix.clone(), 0);

		//---------draw BG(start)-------------//


		LoadTexture.TextureData mSpecialTextureID = mProcessGL.mSpecialTextureID;
		// The chosen shadow bitmap is uploaded into the special texture on every frame.
		GLES20.glActiveTexture(mSpecialTextureID.mTextureUnit);
		mProcessGL.mLoadTexture.BindTexture(GLES20.GL_TEXTURE_2D, mSpecialTextureID.mTextureName);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);

		// The sampler is set to the special texture's ID field for the shadow pass. It is switched
		// back to the photo's after this pass.
		GLES20.glUniform1i(mSamplerHandle, mSpecialTextureID.mTextureID);

		// The whole shadow bitmap is sampled, independent of any zoom.
		final float[] cropTextureData = new float[]
		{
				0f, 0f,
				1f, 0f,
				0f, 1f,
				1f, 1f,
		};

		FloatBuffer textureCoords = ByteBuffer.allocateDirect(cropTextureData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		textureCoords.put(cropTextureData).position(0);

		GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, textureCoords);
		GLES20.glEnableVertexAttribArray(mTextureHandle);

		// The shadow uses the element's full vertices rather than the inset quad, so it shows
		// around the photo's edges.
		mElementInfo.mSVertices.position(0);
		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,	0, mElementInfo.mSVertices);
		GLES20.glEnableVertexAttribArray(mPositionHandle);

		GLES20.glUniform1f(mAlphaHandle, mAlpha);
		final float isShadow = 1.0f;
		// A value of 1 marks this draw as the shadow pass for the shader.
		GLES20.glUniform1f(mIsBGHandle, isShadow);

		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
		GLES20.glEnable(GLES20.GL_BLEND);
		// Colour uses source-over blending, while destination alpha is added to instead of
		// replaced.
		GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisable(GLES20.GL_BLEND);

		//---------draw BG(end)-------------//
		GLES20.glUniform1i(mSamplerHandle, mTextureID.mTextureID);

		//=======Theme setup (start) =====//
		if(mProcessGL.UseBlendMode(true) && LoaderCache.get(5) != null) {
			// This runs only when blend mode is on and cache entry 5 exists. Otherwise the theme
			// uniform is 0.
			GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
			GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
			GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
		}
		else {
			GLES20.glUniform1f(mThemeHandle, 0.0f);
		}
		//=======Theme setup  (End)=====//

		//=======FilterColor setup (start) =====//
		final int blendColorMode = mTrans.getMaskType();
		// The filter colour is applied only when the background is hidden and the mask type is
		// positive. Otherwise the blend mode uniform is 0.
		boolean setBG = mTrans.IsShowBackGround();

		if (setBG == false && blendColorMode > 0) {
			// The array must hold at least three components.
			float[] blendColor  = mTrans.getBackGroundColor();
			GLES20.glUniform1f(mBlendModeHandle, blendColorMode);
			GLES20.glUniform3f(mBlendColorHandle, blendColor[0], blendColor[1], blendColor[2]);
		}
		else
			GLES20.glUniform1f(mBlendModeHandle, 0.0f);
		//=======FilterColor setup (End) =====//

		mTextureCoords.position(0);

		// The photo pass uses the possibly zoomed texcoords on the inset quad built above.
		GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 	0, mTextureCoords);
		GLES20.glEnableVertexAttribArray(mTextureHandle);

		mVertexCoords.position(0);

		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,	0, mVertexCoords);
		GLES20.glEnableVertexAttribArray(mPositionHandle);

		GLES20.glUniform1f(mAlphaHandle, mAlpha);
		// Screen resolution is supplied only for the photo pass.
		GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth, mProcessGL.ScreenHeight);
		final float isBG = 0.0f;
		// A value of 0 marks this draw as the photo pass.
		GLES20.glUniform1f(mIsBGHandle, isBG);

		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisable(GLES20.GL_BLEND);

		checkGlError("PhotoShadowShader");
	}

	/**
	 * This builds a fresh matrix by starting from identity, translating by the transition's offset
	 * at elapse, and then letting TransControl apply its rotation. The result replaces the model
	 * matrix in the zoomed case.
	 */
	public float[] getEffectMatrix(TransControl mTrans, long elapse) {
		float[] mMVPMatrix = new float[16];
		Matrix.setIdentityM(mMVPMatrix, 0);
		Matrix.translateM(mMVPMatrix, 0, mTrans.getTransitionX(elapse), mTrans.getTransitionY(elapse), 0.0f);
		mMVPMatrix = mTrans.getRotate(mMVPMatrix, elapse);
		return mMVPMatrix;
	}

	/**
	 * This compiles both shaders, links them, and looks up every handle. If the link returns 0, it
	 * logs an error and the handles remain 0.
	 */
	private void CreateProgram() {
		int vertexShaderHandle = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
		int fragmentShaderHandle = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());

		checkGlError("PhotoShadowShader");
		mProgram = GLUtil.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle);

		if(mProgram == 0)
		{
			Log.e("PhotoShadowShader", "mProgram is 0");
			return;
		}
		else
		{
			mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
			mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");

			mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
			mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram, "TextureBlend"); 	//Handle for Blend image handle
			mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
			mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "mAlpha");
			mResolutionHandle = GLES20.glGetUniformLocation(mProgram, "resolution");
			mIsBGHandle = GLES20.glGetUniformLocation(mProgram, "mIsBG");
			mThemeHandle =  GLES20.glGetUniformLocation(mProgram, "mTheme");
			mBlendModeHandle = GLES20.glGetUniformLocation(mProgram, "mBlendMode");
			mBlendColorHandle = GLES20.glGetUniformLocation(mProgram, "mFilterColor");

			checkGlError("PhotoCreateProgram");
		}
	}

	/**
	 * Shader sources are read from raw resources by getShaderRaw.
	 */
	private String VertexShader() {
		return getShaderRaw(R.raw.bitmap_vertex_photo_shader);
	}

	private String FragmentShader() {
		return getShaderRaw(R.raw.bitmap_fragment_photo_shadow_shader);
	}

}
