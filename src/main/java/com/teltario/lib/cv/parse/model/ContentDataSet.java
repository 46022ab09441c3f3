package com.teltario.lib.cv.parse.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The root of a set's JSON (default.json or <locale>.json): the set's ID, version and type, its
 * items (the "data" array), banners, categories and the regions where it is on sale.
 */
public class ContentDataSet {
    private static final String TAG = ContentDataSet.class.getSimpleName();

    @SerializedName("id")
    private String mID;
    @SerializedName("version")
    private String mVersion;
    @SerializedName("type")
    private String mType;
    @SerializedName("data")
    private ArrayList<ContentDataItem> mItems;
    @SerializedName("banners")
    private ArrayList<ContentDataBanner> mBanners;
    @SerializedName("categories")
    private ArrayList<String> mCategories;
    @SerializedName("onsale_regions")
    private ArrayList<String> mOnsaleRegions;

    static String getDefaultPath(Context context, String type, String setID) {
        return CVUtils.getFilePath(context) + "/" + type + "/" + setID + "/default.json";
    }

    /**
     * Where setOld keeps the previous default JSON; neither a default nor a locale JSON by name.
     */
    static String getOldPath(Context context, String type, String setID) {
        return getDefaultPath(context, type, setID) + ".old";
    }

    public String getID() {
        return mID;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getType() {
        return mType;
    }

    public ArrayList<ContentDataItem> getItems() {
        return mItems;
    }

    public ArrayList<ContentDataBanner> getBanners() {
        return mBanners;
    }

    public ArrayList getCategories() {
        return mCategories;
    }

    public ArrayList<String> getOnsaleRegions() {
        return mOnsaleRegions == null ? new ArrayList<String>() : mOnsaleRegions;
    }

    /**
     * Moves the set's default JSON aside before a newer version of the set is downloaded.
     */
    public void setOld(Context context) {
        File json = new File(getDefaultPath(context, mType, mID));
        if (!json.renameTo(new File(getOldPath(context, mType, mID)))) {
            LogUtils.w(TAG, "Set old json fail: " + json);
        }
    }

    public void removeOldJSON(Context context) {
        File old = new File(getOldPath(context, mType, mID));
        if (old.exists() && !old.delete()) {
            LogUtils.w(TAG, "Remove old json fail: " + old);
        }
    }
}
