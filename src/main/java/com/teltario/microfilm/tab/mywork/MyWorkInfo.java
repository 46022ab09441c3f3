/*
 * Immutable record of one saved work: its id, category code, name, date in epoch milliseconds,
 * theme icon, description and video URI. Cards read it through the getters to render and launch
 * the work.
 */
package com.teltario.microfilm.tab.mywork;

import com.teltario.microfilm.script.ThemeIcon;

public class MyWorkInfo {

    private int mCategory;
    private String mName = "";
    private long mDate;
    private int mId;
    private String mDescription = "";
    private String mVideoUri = "";
    private ThemeIcon mThemeIcon;

    /**
     * Null or empty description and URI leave the empty-string defaults in place; name and icon
     * are stored as given, even null.
     */
    public MyWorkInfo(int id, int category, String name, long date, ThemeIcon themeIcon,
            String description, String UriString) {
        mId = id;
        mCategory = category;
        mName = name;
        mDate = date;
        mThemeIcon = themeIcon;

        if (description != null && !description.isEmpty()) {
            mDescription = description;
        }
        
        if (UriString != null && !UriString.isEmpty()) {
            mVideoUri = UriString;
        }
    }

    public int getMyWorkId() {
        return mId;
    }

    public int getCategory() {
        return mCategory;
    }

    public long getDate() {
        return mDate;
    }

    public String getSelectName() {
        return mName;
    }

    public ThemeIcon getThumbnail() {
        return mThemeIcon;
    }
    
    public String getVideoUri() {
        return mVideoUri;
    }

    @Override
    public String toString() {
        String s = "";
        s += "MyWorkId=" + getMyWorkId() + ", ";
        s += "Category=" + getCategory() + ", ";
        s += "SelectName=" + getSelectName() + ", ";
        s += "PublishDate=" + getDate() + ", ";
        // The thumbnail part prints whatever the ThemeIcon's own toString returns.
        s += "ThumbnailPath=" + getThumbnail();
        return s;
    }

}
