/*
 * Abstract contract that every theme script implements. It covers setting up the theme's effects,
 * answering timing questions by elapsed time or by index, and supplying background, blend and logo
 * settings for rendering. It also covers adding, removing and clearing user subtitles, stickers
 * and borders in a list of ElementInfo. The list-editing methods take a list and return one, so
 * callers should keep the returned list rather than assume the argument was changed in place.
 */
package com.teltario.microfilm.script;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.script.effects.Effect;

import java.util.ArrayList;

public abstract class Script
{
	/**
	 * Sixteen floats, the size of a 4x4 matrix, shared by subclasses.
	 */
	protected float[] mMVPMatrix = new float[16];

	public abstract void InitialTheme();

	public abstract boolean IsInitial();

	public abstract boolean IsCanMix();

	public abstract boolean IsInstagram();

	public abstract boolean IsSubTheme();

	public abstract ArrayList<Effect> getNonSloganTheme();

	public abstract void resetItemElapse(long elapse, ArrayList<ElementInfo> mElementInfo);

	public abstract boolean isSlogan(int position);

	public abstract ArrayList<Effect> InitialSlogan();

	public abstract ArrayList<Effect> InitialScript();

	public abstract float[] getRatio(int Method);

	public abstract void setCreateDate(long elapse);

	public abstract boolean CheckNoItem(int ntime);

	public abstract boolean CheckInCount(int ntime);

	public abstract int getThemeFrame();

	public abstract int getThemeRatio();

	public abstract long getSloganDate();

	public abstract int getNoItemSize();

	public abstract int getNoCountSize();

	public abstract int geteffectsize();

	public abstract ArrayList<Effect> InitialBoundary();

	public abstract int getScriptTime();

	public abstract String getThemeName(boolean encode);

	public abstract Drawable getThemeImage(Activity Activity);

	public abstract String getSloganText();

	/**
	 * Stored flag paired with getIsEncode; getThemeName instead takes its own encode flag on each
	 * call.
	 */
	public abstract void setIsEncode(boolean encode);

	public abstract boolean getIsEncode();

	public abstract long getThemeId();

	public abstract void setBlendBitmap();

	public abstract int getFilterId();

	public abstract int getMusicId();

	public abstract int getItemCount();

	public abstract int getLogoColor();

	public abstract int getLogoSet();

	public abstract String getBlendPath();

	public abstract ArrayList<int[]> getBlendColor();

	public abstract int getBlendDrawType();

	public abstract int getBlendResID();

	public abstract int getBlendColorType();

	public abstract int getBlendModeType();

	/**
	 * BGColor returns the background as one array, while the three getters below return one
	 * channel each.
	 */
	public abstract float[] BGColor();

	public abstract float BGColorRed();

	public abstract float BGColorGreen();

	public abstract float BGColorBlue();

	public abstract int getItemIndexByElapse(long elapse);

	public abstract Slogan getEffectSlogan(int LayoutID);

	public abstract Literal getEffectLiteral(int Index);

	public abstract ArrayList<ElementInfo> setInfoTimer(ArrayList<ElementInfo> mElementInfo, ProcessGL GL);

	public abstract ArrayList<ElementInfo> setElementInfoTime(ArrayList<ElementInfo> mElementInfo, ProcessGL GL);

	/**
	 * As SlideScript shows, an implementation may only queue the item and return the argument list
	 * unchanged until the theme has been initialised.
	 */
	public abstract ArrayList<ElementInfo> addUserSubTitle(SubTitle Data, ArrayList<ElementInfo> mElementInfo);

	public abstract ArrayList<ElementInfo> addUserSticker(Sticker Data, ArrayList<ElementInfo> mElementInfo);

	public abstract ArrayList<ElementInfo> addUserBorder(Border Data, ArrayList<ElementInfo> mElementInfo);

	public abstract ArrayList<ElementInfo> getElementInfoByElapseTime(
			long elapseTime, ArrayList<ElementInfo> mElementInfo);


	public abstract long getSleepByElapse(long elapse);

	public abstract long getSleepTime(int Index);

	public abstract ArrayList<ElementInfo> removeUserItem(
			int mItemId, ArrayList<ElementInfo> mElementInfo);

	public abstract SparseArray<SubTitle> getUserSubTitle();

	public abstract long getLiteralShowTime(int Index);

	public abstract int getSloganShowTime(int Index);

	public abstract ArrayList<ElementInfo> clearBorder(ArrayList<ElementInfo> mElementInfo);

	public abstract ArrayList<ElementInfo> clearSticker(ArrayList<ElementInfo> mElementInfo);

	public abstract ArrayList<ElementInfo> clearSubTitle(ArrayList<ElementInfo> mElementInfo);

	public abstract ThemeIcon getThemeIcon();
}
