/*
 * Holds the text and display settings of one title, with getString choosing between the default
 * lines and lines the user entered.
 */
package com.teltario.microfilm.util;

import android.view.Gravity;

import java.util.ArrayList;

public class TitleString {
	private boolean mIsNormal = true;

	// set string
	public ArrayList<String> mString = new ArrayList<String>();
	public ArrayList<String> mUserString = new ArrayList<String>();

	public ArrayList<Integer> mStringLength = new ArrayList<Integer>();

	// Can edit
	public boolean mCanEdit = false;
	public int mFontSize = 50;
	public int mFontType = -1;
	public int mAlign = Gravity.LEFT | Gravity.TOP;
	public float mScaleX = 1.0f;
	public int[] mStringColor = new int[] { 0, 0, 0 };
	public boolean mBGColorSet = false;
	public int[] mBGColor = new int[] { -1, -1, -1 };
	public float mPositionX = 0.5f, mPositionY = 0.5f;
	public float mRotate = 0.0f;

	public ArrayList<String> getString(){
		// prefer the user's string when one has been set
		if (mUserString.size() > 0) {
			// A user list with even one entry wins over mString, whatever mString holds; an empty
			// user list falls back to mString.
			return mUserString;
		} else {
			return mString;
		}
	}
}
