/*
 * Defines the theme entry for the "get more" item, on a white background with mixing disabled. Its
 * thumbnail comes from a drawable resource instead of a file. The theme id, frame, ratio and music
 * id are fixed values. The name is either the localized string or the form from getENString.
 */
package com.teltario.microfilm.script;

import android.app.Activity;

import com.teltario.microfilm.R;

public class GetMore extends BasicScript
{
	private long mThemeId = 10000000000000L;
	private float mRed = 255.0f;
	private float mGreen = 255.0f;
	private float mBlue = 255.0f;

	public GetMore(Activity act)
	{
		super(act);
		mBGColor = new float[3];
		mBGColor[0] = mRed;
		mBGColor[1] = mGreen;
		mBGColor[2] = mBlue;
		mCanMix = false;

		mThemeIcon.IsResources = true;
		mThemeIcon.ThumbNailResources = R.drawable.asus_micromovie_theme_more;
	}

	@Override
	public long getThemeId()
	{
		return mThemeId;
	}

	@Override
	public String getThemeName(boolean IsEncode)
	{
		// When IsEncode is set the name comes from getENString; otherwise it is the activity's
		// localized string.
		if(IsEncode)
			return getENString(R.string.getmore);
		else
			return mActivity.getString(R.string.getmore);
	}

	@Override
	public int getThemeFrame()
	{
		return 0;
	}

	@Override
	public int getThemeRatio()
	{
		return 0;
	}

	@Override
	public int getMusicId()
	{
		return 3;
	}

}
