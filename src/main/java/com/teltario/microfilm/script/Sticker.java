/*
 * Plain holder for a sticker's id, show time and per-segment animation keyframe arrays. clone
 * copies the scalar fields but shares every array with the original, so changing an array element
 * through either object affects both.
 */
package com.teltario.microfilm.script;

public class Sticker{
	public long mStickerID;
	public boolean mIsUserDefine;
	public int mTimeShow;
	public int[] mDuration;
	public int mSleep;
	public boolean mIsSpecial;

	// Animation parameter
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

	public float[][] mStartRAXIS;
	public float[][] mEndRAXIS;

	public Sticker() {
		mStickerID = -1;
		mIsUserDefine = false;
		mSleep = 0;
		mIsSpecial = true;

		// Animation parameter
		mStartRAXIS = null;
		mEndRAXIS = null;
	}

	/**
	 * mSleep is not copied, so the copy keeps the constructor's 0.
	 */
	@Override
	public Sticker clone() {
		Sticker tempSticker = new Sticker();

		tempSticker.mStickerID = mStickerID;
		tempSticker.mIsUserDefine = mIsUserDefine;
		tempSticker.mTimeShow = mTimeShow;
		// Array fields from here on are assigned by reference, not duplicated.
		tempSticker.mDuration = mDuration;
		tempSticker.mIsSpecial = mIsSpecial;

		tempSticker.mStartPosX = mStartPosX;
		tempSticker.mEndPosX = mEndPosX;

		tempSticker.mStartPosY = mStartPosY;
		tempSticker.mEndPosY = mEndPosY;

		tempSticker.mStartAngle = mStartAngle;
		tempSticker.mEndAngle = mEndAngle;

		tempSticker.mStartScale = mStartScale;
		tempSticker.mEndScale = mEndScale;

		tempSticker.mStartAlpha = mStartAlpha;
		tempSticker.mEndAlpha = mEndAlpha;

		tempSticker.mSType = mSType;
		tempSticker.mRType = mRType;

		tempSticker.mUtil = mUtil;

		tempSticker.mStartRAXIS = mStartRAXIS;
		tempSticker.mEndRAXIS = mEndRAXIS;

		return tempSticker;

	}

}
