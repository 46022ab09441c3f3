/*
 * Holds the text, timing, position, angle and font of a subtitle entered by the user. clone copies
 * every field, rebuilding the string list so the two lists are independent.
 */
package com.teltario.microfilm.script;

import android.graphics.Color;

import java.util.ArrayList;

public class UserSubtitle{

	// Content
	public ArrayList<String> mUserString;

	// Animation	
	public int mDuration;
	/**
	 * -1 here and in mDuration is the constructor default before a time is assigned.
	 */
	public int mStartTime;

	public float mPosX;
	public float mPosY; 
	
	public float mAngle; 

	public int mFontSize;
	public long mTypeface;
	public int mFontColor;

	public UserSubtitle(){
		mUserString = new ArrayList<String>();
		mDuration = -1;
		mStartTime = -1;
		
		mPosX = 0.0f;
		mPosY = 0.0f;
		mAngle = 0.0f;
		
		mFontSize = 50;
		mTypeface = 5114090135389L;
		mFontColor = Color.BLACK;
	}
	
	/**
	 * New list with the same String elements. Every other field is a primitive, so the copy shares
	 * nothing mutable.
	 */
	@Override
	public UserSubtitle clone(){
		UserSubtitle tempUserSubTitle = new UserSubtitle();
		
		for(int i=0; i<mUserString.size(); i++)
			tempUserSubTitle.mUserString.add(this.mUserString.get(i));

		tempUserSubTitle.mDuration = this.mDuration;
		tempUserSubTitle.mStartTime = this.mStartTime;
		tempUserSubTitle.mPosX = this.mPosX;
		tempUserSubTitle.mPosY = this.mPosY;
		
		tempUserSubTitle.mAngle = this.mAngle;
		
		tempUserSubTitle.mFontSize = this.mFontSize;
		tempUserSubTitle.mTypeface = this.mTypeface;		
		tempUserSubTitle.mFontColor = this.mFontColor;

		return tempUserSubTitle;
	}
	
}
