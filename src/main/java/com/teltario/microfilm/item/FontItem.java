/*
 * Holds a font's id, its path and two flags, asset and theme content, and returns them unchanged
 * through getters; no method here modifies them after construction.
 */
package com.teltario.microfilm.item;

import android.app.Activity;

public class FontItem {
	
	private final String TAG = "FonrItem";
	
	protected Activity mActivity = null;
	
	protected long mFontID = -1;
	
	protected boolean mIsAssets = false;
	
	protected boolean mIsThemeContent = false;
	
	protected String mPath = null;
	
	public FontItem (Activity activity, long FontID, String Path, boolean isAssets, boolean ThemeContent) {
		
		// Initial and save Font resources
		mActivity = activity;
		mFontID = FontID;
		mPath = Path;
		mIsAssets = isAssets;
		mIsThemeContent = ThemeContent;
	}
	
	public long getFontID () {
		return mFontID;
	}
	
	public boolean isAssets () {
		return mIsAssets;
	}
	
	public String getPath () {
		return mPath;
	}
	
	public boolean isThemeContent () {
		return mIsThemeContent;
	}
	
}
