/*
 * Describes a video show whose content is supplied entirely from outside. The setters fill its own
 * fields or fields inherited from VideoShow. initSrcTexture and initVideoLayer do nothing, so
 * textures and layers exist only if a caller passes them to setSrcTextureList and
 * setVideoLayerList. The getters then report the music id, the frame time and a display name
 * picked from the per-locale table.
 */
package com.teltario.microfilm.script.video;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CdnVideoShow extends VideoShow {
    public CdnVideoShow(Activity context) {
        super(context);
    }

    /**
     * Stays -1 until setMusicId is called, and getMusicId returns it unchanged.
     */
    private int mMusicID = -1;
    private String mMusicPatternPath;
    private String mMusicPath;
    private String mThemeName;
    /**
     * Maps locale keys such as "zh_TW", "zh" or "zh_CN" to display names; while it is null,
     * getVideoShowName answers with mThemeName.
     */
    private HashMap<String, String> mMultiLanguage;
    /**
     * Zero until setShowFrameUs runs; getThemeFrameUs hands it back as is.
     */
    private int mShowFrameUs;

    @Override
    public int getMusicId() {
        return mMusicID;
    }

    @Override
    public int getThemeFrameUs() {
        return mShowFrameUs;
    }

    @Override
    public String getVideoShowName(boolean defaultNameEn) {
        Locale locale = Locale.getDefault();
        // English is requested or no table was given, so the plain theme name is used.
        if (defaultNameEn || mMultiLanguage == null) {
            return mThemeName;
        }
        // Built from language and country only, so for a default of zh_TW_#Hans it is "zh_TW",
        // while locale.toString() keeps the script suffix and misses a "zh_TW" key.
        String tmp = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        // Lookup order is the exact locale string, then the bare language, then language_country;
        // the first key present wins.
        if (mMultiLanguage.containsKey(locale.toString())) {
            return mMultiLanguage.get(locale.toString());
        } else if (mMultiLanguage.containsKey(locale.getLanguage())) {
            return mMultiLanguage.get(locale.getLanguage());
        } else if (mMultiLanguage.containsKey(tmp)) {
            String localeStr = Locale.getDefault().toString();
            // Splitting on "_" or "-" isolates the script part, so "zh_TW_#Hans" yields "#Hans",
            // which switches the key to "zh_CN" when the table has it.
            String[] tmp1 = localeStr.split("_|-");
            for(String handKey : tmp1) {
                // Only a script part of "#Hans" (compared case-insensitively after "#Han" is
                // removed) switches the key, so "#Hant" leaves tmp as "zh_TW", and so does a table
                // with no "zh_CN" entry.
                if (handKey.contains("#Han") && handKey.replace("#Han", "").equalsIgnoreCase("s")
                        && mMultiLanguage.containsKey("zh_CN")) {
                    tmp = "zh_CN";
                }
            }
            return mMultiLanguage.get(tmp);
        } else {
            // No key matched, so the untranslated theme name is returned.
            return mThemeName;
        }
    }

    /**
     * Both init hooks are empty: this class builds no textures or layers of its own.
     */
    @Override
    public void initSrcTexture() {
    }

    @Override
    public void initVideoLayer() {
    }

    public void setThemeId(long mThemeId) {
        this.mThemeId = mThemeId;
    }

    public void setHasSubtitle(boolean mIsHasSubtitle) {
        this.mIsHasSubtitle = mIsHasSubtitle;
    }

    /**
     * Keeps the caller's list by reference, so later changes to that list are seen here;
     * setSrcTextureList and setVideoLayerList behave the same way.
     */
    public void setSubtitleSourceTextureIndex(ArrayList<Integer> mSubtitleSourceTextureIndexList) {
        this.mSubtitleSourceTextureIndexList = mSubtitleSourceTextureIndexList;
    }

    public void setThemeName(String mThemeName) {
        this.mThemeName = mThemeName;
    }

    public void setShowFrameUs(int mShowFrameUs) {
        this.mShowFrameUs = mShowFrameUs;
    }

    public void setMultiLanguage(HashMap<String, String> mMultiLanguage) {
        this.mMultiLanguage = mMultiLanguage;
    }

    /**
     * Writes into the inherited mThemeIcon, so that object must already exist when this is called.
     */
    public void setThumbNail (String path) {
        this.mThemeIcon.ThumbNailPath = path;
    }

    public void setMusicId (int musicId) {
        this.mMusicID = musicId;
    }

    public void setMusicPath (String musicPath) {
        this.mMusicPath = musicPath;
    }

    public String getMusicPath () {
        return this.mMusicPath;
    }

    public void setMusicPatternPath (String musicPatternPath) {
        this.mMusicPatternPath = musicPatternPath;
    }

    public void setSelfStartCutDurationMs (long mSelfStartCutDurationMs) {
        this.mSelfStartCutDurationMs = mSelfStartCutDurationMs;
    }

    public void setSelfEndCutDurationMs (long selfEndCutDurationMs) {
        this.mSelfEndCutDurationMs = selfEndCutDurationMs;
    }

    public void setAsusLogoColorType (int asusLogoColorType) {
        this.mAsusLogoColorType = asusLogoColorType;
    }

    public void setAsusSloganColor (int asusSloganColor) {
        this.mAsusSloganColor = asusSloganColor;
    }

    public void setAsusSloganFontSize (int asusSloganFontSize) {
        this.mAsusSloganFontSize = asusSloganFontSize;
    }

    public void setAsusSloganTypeface (long asusSloganTypeface) {
        this.mAsusSloganTypeface = asusSloganTypeface;
    }

    public void setUserVideoTransOverDurationMs(long userVideoTransOverDurationMs) {
        this.mUserVideoTransOverDurationMs = userVideoTransOverDurationMs;
    }

    public void setTransOverPlayDelayMs(long mTransOverPlayDelayMs) {
        this.mTransOverPlayDelayMs = mTransOverPlayDelayMs;
    }

    public void setPreTransOver(VideoShow.UserVideoTransOver mPreTransOver) {
        this.mPreTransOver = mPreTransOver;
    }

    public void setNextTransOver(VideoShow.UserVideoTransOver mNextTransOver) {
        this.mNextTransOver = mNextTransOver;
    }

    public void setSrcTextureList(ArrayList<SourceTexture> mSrcTextureList) {
        this.mSrcTextureList = mSrcTextureList;
    }

    public void setVideoLayerList(ArrayList<VideoLayer> mVideoLayerList) {
        this.mVideoLayerList = mVideoLayerList;
    }

    public void setBackgroundLayerSize(int mBackgroundLayerSize) {
        this.mBackgroundLayerSize = mBackgroundLayerSize;
    }

}
