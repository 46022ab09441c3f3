/*
 * Holds one slogan overlay: font and color settings, per-segment animation keyframe arrays, the
 * slogan bitmap, and the GL quad buffers used to draw it. CalcTextureInfo must be called once
 * mBitmap is set; it sizes a centered quad to the bitmap and sets the flag that IsInitial reports.
 * destroyBitmap recycles both bitmaps, restores mAlpha to -1 and clears the flag, so
 * CalcTextureInfo has to run again before the next draw.
 */
package com.teltario.microfilm.script;

import android.graphics.Bitmap;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.preview.MicroMovieActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Slogan {
	public int mFontSize;
	public int mLogoSize;

	public float mScaleX;
	public long mTypeface;
	public int[] mStringColor;

	public int mSloganType;

	public Bitmap mBitmap;
	public float mAlpha;

	public FloatBuffer mVertices;
	public FloatBuffer mTextureCoords;

	public Bitmap mEmptyBitmap;

	// Animation parameter
	public int mStartAnimation;
	public int[] mDuration;
	public float[] mStartPosX;
	public float[] mEndPosX;
	public float[] mStartPosY;
	public float[] mEndPosY;

	public float[] mStartAngle;
	public float[] mEndAngle;

	public float[] mStartScale;
	public float[] mEndScale;

	public float[] mStartAlpha;
	public float[] mEndAlpha;

	public int[] mSType;
	public int[] mRType;

	public int[] mUtil;

	public int[] mTextAnimation;
	public int[] mDateAnimation;
	public int[] mLineAnimation;

	public float[][] mStartRAXIS;
	public float[][] mEndRAXIS;

	/**
	 * Set only by CalcTextureInfo and cleared only by destroyBitmap.
	 */
	private boolean mIsInitial;

	public Slogan() {
		mFontSize = 50;
		mLogoSize = 28;

		mScaleX = 1f;
		mTypeface = 5114090114754L;
		mStringColor = new int[] { 0, 0, 0 };

		mSloganType = 1;
		// -1 is also the value destroyBitmap restores.
		mAlpha = -1;

		// Animation parameter
		mStartAnimation = 1;

		mStartRAXIS = null;
		mEndRAXIS = null;

		mVertices = null;
		mTextureCoords = null;

		mIsInitial = false;
	}

	/**
	 * Needs a non-null mBitmap. Width and height are taken as half-extents of a quad centered on
	 * the origin. Example: a 400x200 bitmap, mVisioWidth 800, ScreenRatio 1.5 takes the second
	 * landscape branch, giving vu = {0.75, 0.375}.
	 */
	public void CalcTextureInfo(ProcessGL pgl) {
		float uv[];
		float vu[];

		// Fit the bitmap into the view, keeping its aspect ratio
		if (mBitmap.getWidth() > mBitmap.getHeight()) {
			if (mBitmap.getWidth() > MicroMovieActivity.mVisioWidth) {
				vu = new float[2];
				// A bitmap wider than the view fills the full width, scaled by the screen ratio.
				// The height then follows from the aspect ratio.
				vu[0] = 1f * pgl.ScreenRatio;
				vu[1] = vu[0] / ((float) mBitmap.getWidth() / mBitmap.getHeight());
			} else {
				vu = new float[2];
				vu[0] = ((float) mBitmap.getWidth() / (float) MicroMovieActivity.mVisioWidth) * pgl.ScreenRatio;
				vu[1] = vu[0] / ((float) mBitmap.getWidth() / mBitmap.getHeight());
			}
		} else {
			if (mBitmap.getHeight() > MicroMovieActivity.mVisioHeight) {
				vu = new float[2];
				// The portrait branches do not apply ScreenRatio.
				vu[1] = 1f;
				vu[0] = vu[1] * ((float) mBitmap.getWidth() / mBitmap.getHeight());
			} else {
				vu = new float[2];
				vu[1] = ((float) mBitmap.getHeight() / (float) MicroMovieActivity.mVisioHeight);
				vu[0] = vu[1] * ((float) mBitmap.getWidth() / mBitmap.getHeight());
			}
		}

		// Corners in the order bottom-left, bottom-right, top-left, top-right, all at z = 0.
		uv = new float[] { -vu[0], -vu[1], 0, vu[0], -vu[1], 0, -vu[0], vu[1], 0, vu[0], vu[1], 0 };

		// Maps the corners, in the same order, to texture points (0,0), (1,0), (0,1), (1,1).
		float textureCoordinateData[] = { 0, 0, 1f, 0, 0, 1f, 1f, 1f };

		if (mVertices != null)
			mVertices.clear();
		if (mTextureCoords != null)
			mTextureCoords.clear();

		// Direct buffer in native byte order, 4 bytes per float. The position is reset to 0 so a
		// reader starts at the first vertex.
		mVertices = ByteBuffer.allocateDirect(uv.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mVertices.put(uv).position(0);

		mTextureCoords = ByteBuffer.allocateDirect(textureCoordinateData.length * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		mTextureCoords.put(textureCoordinateData).position(0);

		mIsInitial = true;
	}
	
	public boolean IsInitial(){
		return mIsInitial;
	}
	
	/**
	 * Safe to call repeatedly, because each bitmap is recycled only if it is non-null and is then
	 * nulled.
	 */
	public void destroyBitmap(){
		mIsInitial = false;
		mAlpha = -1;
		
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}

		if (mEmptyBitmap != null) {
			mEmptyBitmap.recycle();
			mEmptyBitmap = null;
		}

		if (mVertices != null)
			mVertices.clear();
		if (mTextureCoords != null)
			mTextureCoords.clear();
		
	}
	
}
