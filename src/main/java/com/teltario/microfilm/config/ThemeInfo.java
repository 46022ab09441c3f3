package com.teltario.microfilm.config;

import android.util.SparseArray;

import com.teltario.microfilm.script.SubTitle;

import java.util.ArrayList;

/**
 * What a draft keeps of one theme: the photo order with its centres, the music the user picked,
 * the texts and subtitles the user wrote, and the date the theme shows. ProjectConfig writes it
 * into describe.json under keys that carry the theme id.
 */
public class ThemeInfo {
    public long mThemeID;

    /** Media index per element (-1 for none) and each photo's centre; null when there is no order. */
    public int[] mOrderList;
    public float[] mOrderCenterX;
    public float[] mOrderCenterY;
    /** True for an order the app made, which may be made again from the photos. */
    public boolean mNeedReScan;
    /** How the order came about: 0 as the app made it, 2 once the user changed it. */
    public int mOrderType;

    public boolean mIsUserSelectMusic;
    public String mMusicPath;
    public String mMusicPattern;
    /** Start and end of the picked music in milliseconds. */
    public int mMusicStartTime;
    public int mMusicEndTime;

    /** The user's strings of each editable text, in script order. */
    public ArrayList<ArrayList<String>> mLiteral = new ArrayList<ArrayList<String>>();
    public SparseArray<SubTitle> mUserSubtitle = new SparseArray<SubTitle>();

    public long mCreateDate;
}
