package com.teltario.microfilm.mydraft;

import com.teltario.microfilm.script.ThemeIcon;

/**
 * One saved draft: its id, category (1 theme, 13 slideshow, 1001/1002 instant theme/slideshow),
 * name, date in milliseconds and theme icon.
 */
public class DraftInfo {
    private int mDraftId;
    private int mCategory;
    private String mName = "";
    private long mDate;
    private ThemeIcon mThemeIcon;

    public DraftInfo(int draftId, int category, String name, long date, ThemeIcon themeIcon) {
        mDraftId = draftId;
        mCategory = category;
        mName = name;
        mDate = date;
        mThemeIcon = themeIcon;
    }

    public int getDraftId() {
        return mDraftId;
    }

    public int getCategory() {
        return mCategory;
    }

    public String getName() {
        return mName;
    }

    public long getDate() {
        return mDate;
    }

    public ThemeIcon getThumbnail() {
        return mThemeIcon;
    }
}
