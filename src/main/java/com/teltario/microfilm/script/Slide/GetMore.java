/*
 * Provides a fixed theme entry whose icon comes from a bundled drawable rather than a file path,
 * with a constant id and a name read from the getmore string resource.
 */
package com.teltario.microfilm.script.Slide;

import android.app.Activity;

import com.teltario.microfilm.R;

public class GetMore extends SlideShow
{
	private long mSlideId = 10000000000000L;

	/**
	 * The base constructor has already created mThemeIcon, so its fields can be set here; marking
	 * it as a resource makes getThemeImage load the drawable id instead of decoding a file.
	 */
	public GetMore(Activity Activity)
	{
		super(Activity);
		
		mThemeIcon.IsResources = true;
		mThemeIcon.ThumbNailResources = R.drawable.asus_micromovie_theme_more;
	}

	public long getSlideId()
	{
		return mSlideId;
	}
	
	public String getSlideName(boolean IsEncode)
	{
		// IsEncode picks the English string through getENString; otherwise the string follows the
		// device locale.
		if(IsEncode)
		{
			return getENString(R.string.getmore);
		}
		else
		{
			return mActivity.getString(R.string.getmore);
		}
	}
}
