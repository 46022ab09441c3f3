package com.teltario.lib.cv.parse.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One content type of the index ("Theme", "Slideshow", "VideoShow", "Music") with its sets.
 */
public class ContentSetType {

    @SerializedName("type")
    private String mType;
    @SerializedName("sets")
    private ArrayList<ContentSet> mSets;

    String getType() {
        return mType;
    }

    /**
     * The sets of this type, each told its type so it can find its files.
     */
    public ArrayList<ContentSet> getSets() {
        if (mSets == null) {
            mSets = new ArrayList<>();
        }
        for (ContentSet set : mSets) {
            set.setType(mType);
        }
        return mSets;
    }
}
