package com.teltario.microfilm.music;

/**
 * One entry of a music list: its title, the path to play, its length in milliseconds, whether the
 * path is a file (rather than a bundled asset), and whether the list shows it selected.
 */
public class Model {
    private String mName;
    private String mPath;
    private int mDuration;
    private boolean mIsFile;
    private boolean mIsSelected = false;

    public Model(String name, String path, int duration, boolean isFile) {
        mName = name;
        mPath = path;
        mDuration = duration;
        mIsFile = isFile;
    }

    public String getName() {
        return mName;
    }

    public String getPath() {
        return mPath;
    }

    public int getDuration() {
        return mDuration;
    }

    public boolean isFile() {
        return mIsFile;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }
}
