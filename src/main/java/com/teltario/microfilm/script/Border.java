/*
 * Plain data record for a border item, holding per-step arrays of durations, scales and alphas. A
 * new instance has ID -1, is not user-defined and has zero sleep.
 */
package com.teltario.microfilm.script;

public class Border
{
	public long mBorderID;
	public boolean mIsUserDefine;
	public int mTimeShow;
	public int mDuration[];
	public float mStartScale[];
	public float mEndScale[];
	public float mStartAlpha[];
	public float mEndAlpha[];
	public int mSleep;

	public Border()
	{
		mBorderID = -1;
		mIsUserDefine = false;
		mSleep = 0;
	}

	/**
	 * The copy shares the same array objects as this border, so changing an element through either
	 * one affects both.
	 */
	public Border clone()
	{
		Border mBorder = new Border();
		mBorder.mBorderID = mBorderID;
		mBorder.mIsUserDefine = mIsUserDefine;
		mBorder.mTimeShow = mTimeShow;
		mBorder.mDuration = mDuration;
		mBorder.mStartAlpha = mStartAlpha;
		mBorder.mEndAlpha = mEndAlpha;
		mBorder.mStartScale = mStartScale;
		mBorder.mEndScale = mEndScale;
		mBorder.mSleep = mSleep;
		return mBorder;
	}
}
