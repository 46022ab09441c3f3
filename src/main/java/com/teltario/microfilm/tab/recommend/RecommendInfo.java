/*
 * Holds the data of one recommend item. Every field is fixed by the constructor except the day
 * type, which is set afterwards and is null until then. toString joins the fields into one line
 * for logging.
 */
package com.teltario.microfilm.tab.recommend;

import com.teltario.microfilm.script.ThemeIcon;

public class RecommendInfo {
	private int mRecommendId;
	private int mCategory;
	/**
	 * The empty default is always overwritten by the constructor argument, which may itself be
	 * null.
	 */
	private String mSelectName = "";
	private long mDate;
	private ThemeIcon mThemeIcon;
	/**
	 * The card reads this value only for categories 1001 and 1002, where "Daily" and "Weekly" pick
	 * the title.
	 */
	private String dayType;

	public RecommendInfo(int recommendId, int category, String selectName,
						 long date, ThemeIcon themeIcon) {
		mRecommendId = recommendId;
		mCategory = category;
		mSelectName = selectName;
		mDate = date;
		mThemeIcon = themeIcon;
	}

	public int getRecommendId() {
		return mRecommendId;
	}

	public int getCategory() {
		return mCategory;
	}

	public long getDate() {
		return mDate;
	}

	public String getSelectName() {
		return mSelectName;
	}

	public ThemeIcon getThumbnail() {
		return mThemeIcon;
	}

	public void setDayType(String dayType) {
		this.dayType = dayType;
	}

	public String getDayType() {
		return dayType;
	}

	@Override
	public String toString() {
		String str = "";
		str += "mRecommendId=" + getRecommendId() + ", ";
		str += "mCategory=" + getCategory() + ", ";
		str += "mSelectName=" + getSelectName() + ", ";
		str += "mPublishDate=" + getDate() + ", ";
		// The ThemeIcon's own toString is printed under the label mThumbnailPath.
		str += "mThumbnailPath=" + getThumbnail();
		return str;
	}
}
