/*
 * Gson fills a banner from its id and sample keys. Three more fields are transient, so Gson skips
 * them, and they are filled later: the type, the full sample URL and the local file path. Callers
 * set them through setType, setServerUrl and setSampleLocalPath before a download. All five fields
 * travel through a Parcel in one fixed order.
 */
package com.teltario.lib.cv.parse.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.teltario.lib.cv.utils.CVUtils;

/**
 * A banner of a set: its sample image on the CDN and its file at
 * <cache>/<type>/banner/<bannerID>/<file name>.
 */
public class ContentDataBanner implements Parcelable {

    @SerializedName("id")
    private String mID;
    @SerializedName("sample")
    private String mSamplePath;
    private transient String mType;
    private transient String mSampleUrl;
    private transient String mLocalPath;

    public static final Parcelable.Creator<ContentDataBanner> CREATOR = new Parcelable.Creator<ContentDataBanner>() {
        public ContentDataBanner createFromParcel(Parcel in) {
            return new ContentDataBanner(in);
        }

        public ContentDataBanner[] newArray(int size) {
            return new ContentDataBanner[size];
        }
    };

    /** Gson builds it from JSON. */
    private ContentDataBanner() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later field.
     */
    private ContentDataBanner(Parcel in) {
        mID = in.readString();
        mSamplePath = in.readString();
        mType = in.readString();
        mSampleUrl = in.readString();
        mLocalPath = in.readString();
    }

    public String getID() {
        return mID;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    public String getSampleUrl() {
        return mSampleUrl;
    }

    public void setSampleLocalPath(String cachePath, String type) {
        // Only the file name of the sample path is kept. For example, cache /c, type t, ID 7 and
        // sample img/a.png give /c/t/banner/7/a.png. The type argument is used here, not mType.
        mLocalPath = cachePath + "/" + type + "/banner/" + mID + "/" + CVUtils.getFileNameFromPath(mSamplePath);
    }

    public void setServerUrl(String serverUrl) {
        // The sample path is relative: server S and sample img/a.png give S/img/a.png.
        mSampleUrl = serverUrl + "/" + mSamplePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mID);
        dest.writeString(mSamplePath);
        dest.writeString(mType);
        dest.writeString(mSampleUrl);
        dest.writeString(mLocalPath);
    }
}
