/*
 * Holds the display settings shared by every theme, with defaults that subclasses overwrite
 * through the protected fields, and supplies getters for them. The effect, name, id and music
 * methods return empty lists, zero, null or -1 here, and subclasses override them. mThemeIcon is
 * created in the constructor so subclass constructors can fill it in, and getThemeImage later
 * reads it either as a file path or as a resource id.
 */
package com.teltario.microfilm.script.Slide;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.teltario.microfilm.script.ThemeIcon;
import com.teltario.microfilm.script.effects.Effect;

import java.util.ArrayList;
import java.util.Locale;

public class SlideShow
{
	private final String TAG = "SlideShow";
	
	protected Activity mActivity;

	protected boolean mIsContent = false;
	protected int mCategory = 0;
	
	/**
	 * Default speed times of 2, 5 and 9, which Slide's setters replace.
	 */
	protected int mMinSpeedTime = 2;
	protected int mNormalSpeedTime = 5;
	protected int mMaxSpeedTime = 9;
	
	protected ThemeIcon mThemeIcon;
	/**
	 * BGColor returns this array itself, so a caller's changes to it show up in later reads.
	 */
	protected float[] mBGColor = new float[] { 255, 255, 255 };
	
	protected int mBlendModeType = 1, mBlendColorType = 1, mBlendDrawType = 1;
	protected int[] mBlendColorA = new int[] { 255, 255, 255 };
	protected int[] mBlendColorB = new int[] { 255, 255, 255 };
	protected String mBlendPath;
	protected int mBlendResID = -1;
	
	protected int mLogoSet = 1, mLogoColor = 1;

	/**
	 * mThemeIcon is created here, before any subclass constructor body runs, so subclasses can set
	 * its fields right after calling super.
	 */
	public SlideShow(Activity Activity)
	{
		mThemeIcon = new ThemeIcon();
		mActivity = Activity;
	}

	public int getSlideEffectCount()
	{
		return 0;
	}

	public ArrayList<Effect> getSlideEffect(int index)
	{
		return new ArrayList<>();
	}

	public ArrayList<Effect> InitialSlogan()
	{
		return new ArrayList<>();
	}

	public int getBlendModeType()
	{
		return mBlendModeType;
	}

	public int getBlendColorType()
	{
		return mBlendColorType;
	}

	public int getBlendDrawType()
	{
		return mBlendDrawType;
	}

	public int[] getBlendColorA()
	{
		return mBlendColorA;
	}

	public int[] getBlendColorB()
	{
		return mBlendColorB;
	}
	
	public String getBlendPath()
	{
		return mBlendPath;
	}

	public int getBlendResID()
	{
		return mBlendResID;
	}
	
	public float[] BGColor()
	{
		return mBGColor;
	}

	public int getLogoColor()
	{
		return mLogoColor;
	}
	
	public int getLogoSet()
	{
		return mLogoSet;
	}
	
	public int getMinSpeedTime()
	{
		return mMinSpeedTime;
	}

	public int getNormalSpeedTime()
	{
		return mNormalSpeedTime;
	}

	public int getMaxSpeedTime()
	{
		return mMaxSpeedTime;
	}

	public String getSlideName(boolean IsEncode)
	{
		return null;
	}
	
	/**
	 * Copies the activity's configuration so that its own locale is left unchanged, forces English
	 * on the copy and reads the string through a separate context, so the result is English
	 * whatever the device locale is.
	 */
	protected String getENString(int ResourceId)
	{
		Configuration conf = new Configuration(mActivity.getResources().getConfiguration());
		conf.setLocale(new Locale("en"));
		Context context = mActivity.createConfigurationContext(conf);
		Resources res = context.getResources();
		
		return res.getString(ResourceId);
	}

	/**
	 * A file path is used only when the icon is not marked as a resource, and a resource id is
	 * used only when it is marked and the id is above -1; otherwise null is returned. A drawable
	 * is still built when decodeFile returns null for an unreadable file.
	 */
	public Drawable getThemeImage(Activity activity)
	{
		Drawable drawable = null;

		if(mThemeIcon.IsResources == false && mThemeIcon.ThumbNailPath != null)
		{
			Bitmap bitmap = BitmapFactory.decodeFile(mThemeIcon.ThumbNailPath);
			drawable = new BitmapDrawable(activity.getResources(), bitmap);
		}
		else if(mThemeIcon.IsResources != false && mThemeIcon.ThumbNailResources > -1)
		{
			drawable = activity.getResources().getDrawable(mThemeIcon.ThumbNailResources);
		}

		return drawable;
	}
	
	public ThemeIcon getSlideIcon()
	{
		return mThemeIcon;
	}

	public long getSlideId()
	{
		return -1;
	}
	
	public int getMusicId()
	{
		return -1;
	}
	
	/**
	 * False by default, as for GetMore; Slide sets it to true.
	 */
	public boolean IsContent()
	{
		return mIsContent;
	}
}
