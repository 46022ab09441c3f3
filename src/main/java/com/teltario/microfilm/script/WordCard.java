/*
 * A text card built on Literal that adds background color settings and a belt with alpha, height
 * and color. clone rebuilds the string list but shares the background and belt color arrays with
 * the source, so changing an element of either array in the copy also changes the original.
 */
package com.teltario.microfilm.script;

import android.app.Activity;

public class WordCard extends Literal{	
	// Background color
	public boolean mBGColorSet;
	/**
	 * {-1, -1, -1} is the default while mBGColorSet is false.
	 */
	public int[] mBGColor;
	
	// AsusBelt
	public int mBeltAlpha; 
	public float mBeltHeight;
	public int[] mBeltColor;

	public WordCard(Activity act) {
		super(act);
		mBGColorSet = false;
		mBGColor = new int[]{-1, -1, -1};
		
		mBeltAlpha = 255;
		mBeltHeight = 2.0f;
		mBeltColor = new int[]{255, 255, 255};
		
	}

	/**
	 * The copy gets its own string list holding the same String elements, while the color arrays
	 * are shared by reference.
	 */
	@Override
	public WordCard clone() {
		WordCard tempCard = new WordCard(mActivity);
		
		for(int i=0; i<mString.size(); i++)
			tempCard.mString.add(mString.get(i));

		tempCard.mCanEdit 		= mCanEdit;
		tempCard.mFontSize 		= mFontSize;
		tempCard.mTypeface 		= mTypeface;
		tempCard.mAlign 		= mAlign;
		tempCard.mScaleX 		= mScaleX;
		tempCard.mStringColorA 	= mStringColorA;
		tempCard.mStringColorB 	= mStringColorB;
		tempCard.mRotate 		= mRotate;
		tempCard.mBGColorSet = mBGColorSet;
		tempCard.mBGColor = mBGColor;

		tempCard.mIsDateString 		= mIsDateString;
		tempCard.mDateStringType 	= mDateStringType;
		
		tempCard.mBeltHeight = mBeltHeight;
		tempCard.mBeltColor = mBeltColor;
		tempCard.mBeltAlpha = mBeltAlpha;
		return tempCard;
	}
}
