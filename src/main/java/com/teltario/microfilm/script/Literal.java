/*
 * Holds the text lines and styling of one text item. getString prefers the user-entered lines over
 * the built-in ones whenever any exist. setDateString can add the current date to the built-in
 * lines, in a form chosen by mDateStringType, at most once per object.
 */
package com.teltario.microfilm.script;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Literal {
	public ArrayList<String> mString;
	public ArrayList<String> mUserString;
	public boolean mIsUserDefine;
	public boolean mCanEdit;
	public int mFontSize;
	public long mTypeface;
	public int mAlign;
	public float mScaleX;
	public int[] mStringColorA;
	public int[] mStringColorB;
	public float mRotate;
	/**
	 * Guards setDateString so that repeated calls do not add the date again.
	 */
	private boolean mIsSetDate;
	public boolean mIsDateString;
	public int mDateStringType; // 2: M/d, 3: month(eng) and year, 5: year (next year in December),
								// 6: "NEW YEAR" year, 7: year (previous year until March), 8: year, 9: y.M.d, 10: MMMM d, yyyy
	protected Activity mActivity;

	public Literal(Activity mActivity) {
		mString = new ArrayList<String>();
		mUserString = new ArrayList<String>();
		mIsUserDefine = false;
		mCanEdit = false;
		mTypeface = -1;
		mFontSize = 50;
		mAlign = 1;
		mScaleX = 1.0f;
		mStringColorA = new int[] { 0, 0, 0 };
		mStringColorB = new int[] { 0, 0, 0 };
		mRotate = 0.0f;
		mIsSetDate = false;
		mIsDateString = false;
		mDateStringType = 1;
		this.mActivity = mActivity;
	}

	/**
	 * Returns the field's own list, so the caller sees and can change the stored lines.
	 */
	public ArrayList<String> getString() {
		if (mUserString.size() > 0) {
			return mUserString;
		} else {
			return mString;
		}
	}

	public void setDateString() {
		if (!mIsSetDate) {
			mIsSetDate = true;
			Date mDate = new Date();
			// Default year format, reused by types 5 to 8. Types with no branch below, including
			// the default 1, add nothing.
			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
			Calendar mCalendar = Calendar.getInstance();
			if (mDateStringType == 2) {
				SimpleDateFormat mSimpleDateFormat1 = new SimpleDateFormat("M/d", Locale.getDefault());
				mString.add(mSimpleDateFormat1.format(mDate));
			} else if (mDateStringType == 3) {
				// Type 3 adds two lines: the English month name first, then the year.
				SimpleDateFormat mSimpleDateFormat1 = new SimpleDateFormat("MMMM", Locale.ENGLISH);
				mString.add(mSimpleDateFormat1.format(mDate));
				mSimpleDateFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
				mString.add(mSimpleDateFormat.format(mDate));
			} else if (mDateStringType == 5) {
				// Calendar.MONTH is zero-based, so 11 is December; during December the year shown
				// is the coming one.
				if (mCalendar.get(Calendar.MONTH) >= 11) {
					mCalendar.add(Calendar.YEAR, 1);
				}
				mString.add(mSimpleDateFormat.format(mCalendar.getTime()));
			} else if (mDateStringType == 6) {
				if (mCalendar.get(Calendar.MONTH) >= 11) {
					mCalendar.add(Calendar.YEAR, 1);
				}
				mString.add("NEW YEAR " + mSimpleDateFormat.format(mCalendar.getTime()));
			} else if (mDateStringType == 7) {
				// Months 0 to 2 are January to March, and during them the previous year is used.
				// This type inserts at the front of the list instead of appending.
				if (mCalendar.get(Calendar.MONTH) <= 2) {
					mCalendar.add(Calendar.YEAR, -1);
				}
				mString.add(0, mSimpleDateFormat.format(mCalendar.getTime()));
			} else if (mDateStringType == 8) {
				mString.add(mSimpleDateFormat.format(mDate));
			} else if (mDateStringType == 9) {
				// The English locale keeps the output independent of the device language.
				SimpleDateFormat mSimpleDateFormat1 = new SimpleDateFormat("y.M.d", Locale.ENGLISH);
				mString.add(mSimpleDateFormat1.format(mDate));
			} else if (mDateStringType == 10) {
				SimpleDateFormat mSimpleDateFormat1 = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
				mString.add(mSimpleDateFormat1.format(mDate));
			}
		}
	}
}
