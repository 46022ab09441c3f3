/*
 * Describes one subtitle on top of the text settings it inherits from Literal: timing, animation
 * keyframe arrays, shadow options, an optional linked sticker and a user-defined part. Two bitmaps
 * are stored, but CalcTextureInfo sizes the quad from mBitmap_A alone and then sets the flag that
 * IsInitial reports. destroyBitmap recycles all three bitmaps and resets that flag and mAlpha, so
 * the quad must be recalculated before reuse. clone produces a new object that shares most array
 * fields with its source.
 */
package com.teltario.microfilm.script;

import android.app.Activity;
import android.graphics.Bitmap;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.engine.drawable.TextureGlDrawable;
import com.teltario.microfilm.engine.texture.TextureHolder;
import com.teltario.microfilm.preview.MicroMovieActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SubTitle extends Literal {
	public int mSleep;
	public boolean mIsSpecial;
	public float mXDiff;
	
	public TextureGlDrawable mTextDrawable;
	public TextureHolder mTextTextureHolder;
	
	public boolean mShowShadow;
	public float mShadowRadius;
	public float mShadowX;
	public float mShadowY;
	public int[] mShadowColor;
	
	// user defined subtitle
	public UserSubtitle mUserSubtitle;
	
	// Animation parameter
	public int mTimeShow;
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

	public boolean[] mTrans;

	public float[][] mStartRAXIS;
	public float[][] mEndRAXIS;
	
	/**
	 * Starts at 0 and is carried over by clone.
	 */
	public int mShowBitmap;
	public Bitmap mBitmap_A, mBitmap_B;
	public Bitmap mEmptyBitmap;

	public boolean mIncludeSticker;
	/**
	 * -1 here and in mStickerID is the constructor default when no sticker is included.
	 */
	public int mStickerPos;
	public long mStickerID;
	
    /**
     * Set only by CalcTextureInfo and cleared only by destroyBitmap.
     */
    private boolean mIsInitial;
    public float mAlpha;
    
    public FloatBuffer mVertices;
	public FloatBuffer mTextureCoords;
	
	public SubTitle(Activity activity) {
		super(activity);
		
		mIsSpecial = true;

		mShowBitmap = 0;
		mEmptyBitmap = null;

		mIncludeSticker = false;
		mStickerPos = -1;
		mStickerID = -1;
		mUserSubtitle = new UserSubtitle();
		
		mSleep = 0;
		mXDiff = 0;
		
		mShowShadow = false;
		mShadowRadius = 0.0f;
		mShadowX = 0.0f;
		mShadowY = 0.0f;
		mShadowColor = new int[] { 0, 0, 0 };
		
		mVertices 		= null;
		mTextureCoords 	= null;
		mIsInitial 		= false;
		mAlpha			= -1;
	}

	/**
	 * The string list is rebuilt entry by entry, so adding to or removing from the copy's list
	 * leaves the original unchanged. Keyframe, color and shadow arrays are shared by reference.
	 * mUserSubtitle, the bitmaps, the drawable, the texture holder and the GL buffers are not
	 * copied: the copy has a fresh UserSubtitle, null bitmaps and an initial flag of false.
	 */
	@Override
	public SubTitle clone() {
		SubTitle tempsubTitle = new SubTitle(mActivity);

		for (int i = 0; i < mString.size(); i++)
			tempsubTitle.mString.add(mString.get(i));

		tempsubTitle.mCanEdit = mCanEdit;
		tempsubTitle.mFontSize = mFontSize;
		tempsubTitle.mTypeface = mTypeface;
		tempsubTitle.mAlign = mAlign;
		tempsubTitle.mScaleX = mScaleX;
		tempsubTitle.mStringColorA = mStringColorA;
		tempsubTitle.mStringColorB = mStringColorB;

		tempsubTitle.mRotate = mRotate;
		tempsubTitle.mTimeShow = mTimeShow;
		tempsubTitle.mDuration = mDuration;
		tempsubTitle.mSleep = mSleep;
		tempsubTitle.mIsSpecial = mIsSpecial;
		tempsubTitle.mStartPosX = mStartPosX;
		tempsubTitle.mEndPosX = mEndPosX;

		tempsubTitle.mStartPosY = mStartPosY;
		tempsubTitle.mEndPosY = mEndPosY;

		tempsubTitle.mStartAngle = mStartAngle;
		tempsubTitle.mEndAngle = mEndAngle;

		tempsubTitle.mStartScale = mStartScale;
		tempsubTitle.mEndScale = mEndScale;

		tempsubTitle.mStartAlpha = mStartAlpha;
		tempsubTitle.mEndAlpha = mEndAlpha;

		tempsubTitle.mSType = mSType;
		tempsubTitle.mRType = mRType;

		tempsubTitle.mUtil = mUtil;

		tempsubTitle.mTrans = mTrans;

		tempsubTitle.mStartRAXIS = mStartRAXIS;
		tempsubTitle.mEndRAXIS = mEndRAXIS;
		tempsubTitle.mXDiff = mXDiff;

		tempsubTitle.mShowBitmap = mShowBitmap;

		tempsubTitle.mIncludeSticker = mIncludeSticker;
		tempsubTitle.mStickerPos = mStickerPos;
		tempsubTitle.mStickerID = mStickerID;

		tempsubTitle.mIsDateString = mIsDateString;
		tempsubTitle.mDateStringType = mDateStringType;
		
		tempsubTitle.mShowShadow = mShowShadow;
		tempsubTitle.mShadowRadius = mShadowRadius;
		tempsubTitle.mShadowX = mShadowX;
		tempsubTitle.mShadowY = mShadowY;
		tempsubTitle.mShadowColor = mShadowColor;
		
		return tempsubTitle;
	}
	
	/**
	 * Same fitting rules as the slogan quad, applied to mBitmap_A, which must be non-null.
	 * Example: a 300x600 bitmap with mVisioHeight 400 takes the tall branch, so vu = {0.5, 1}.
	 * mBitmap_B does not affect the size.
	 */
	public void CalcTextureInfo(ProcessGL pgl){
		float uv[];
		float vu[];

		// Fit the bitmap into the view, keeping its aspect ratio
		if (mBitmap_A.getWidth() > mBitmap_A.getHeight()) {
			if (mBitmap_A.getWidth() > MicroMovieActivity.mVisioWidth) {
				vu = new float[2];
				vu[0] = 1f * pgl.ScreenRatio;
				vu[1] = vu[0] / ((float) mBitmap_A.getWidth() / mBitmap_A.getHeight());
			} else {
				vu = new float[2];
				vu[0] = ((float) mBitmap_A.getWidth() / (float) MicroMovieActivity.mVisioWidth) * pgl.ScreenRatio;
				vu[1] = vu[0] / ((float) mBitmap_A.getWidth() / mBitmap_A.getHeight());
			}
		} else {
			if (mBitmap_A.getHeight() > MicroMovieActivity.mVisioHeight) {
				vu = new float[2];
				vu[1] = 1f;
				vu[0] = vu[1] * ((float) mBitmap_A.getWidth() / mBitmap_A.getHeight());
			} else {
				vu = new float[2];
				vu[1] = ((float) mBitmap_A.getHeight() / (float) MicroMovieActivity.mVisioHeight);
				vu[0] = vu[1] * ((float) mBitmap_A.getWidth() / mBitmap_A.getHeight());
			}
		}

		// Corners are bottom-left, bottom-right, top-left, top-right, at z = 0. The texture
		// coordinates below follow the same order.
		uv = new float[] { -vu[0], -vu[1], 0, vu[0], -vu[1], 0, -vu[0], vu[1], 0, vu[0], vu[1], 0 };

		float textureCoordinateData[] = { 0, 0, 1f, 0, 0, 1f, 1f, 1f };

		if (mVertices != null)
			mVertices.clear();
		if (mTextureCoords != null)
			mTextureCoords.clear();

		// New direct native-order buffers replace the old ones on every call. The position is
		// reset to 0 for reading.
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
	 * Each bitmap is recycled only when non-null and is then nulled, so a second call does nothing
	 * to the bitmaps.
	 */
	public void destroyBitmap(){
		mIsInitial = false;
		mAlpha = -1;
		
		if (mBitmap_A != null) {
			mBitmap_A.recycle();
			mBitmap_A = null;
		}

		if (mBitmap_B != null) {
			mBitmap_B.recycle();
			mBitmap_B = null;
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
