package com.teltario.microfilm.tab.recommend;

/**
 * One row of the moments list: type 1 is a recommendation (with its info), type 2 an ad slot.
 */
public class RecommendModel {
    private int mType;
    private RecommendInfo mInfo;

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public RecommendInfo getInfo() {
        return mInfo;
    }

    public void setInfo(RecommendInfo info) {
        mInfo = info;
    }
}
