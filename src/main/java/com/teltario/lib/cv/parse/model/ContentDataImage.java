package com.teltario.lib.cv.parse.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.teltario.lib.cv.utils.CVUtils;

/**
 * A thumbnail or preview image of an item: its path on the CDN (relative to the service URL) and,
 * once placed, its full URL and its file in the cache.
 */
public class ContentDataImage implements Parcelable {

    @SerializedName("path")
    private String mPath;
    private transient String mUrl = "";
    private transient String mLocalPath = "";

    public static final Parcelable.Creator<ContentDataImage> CREATOR = new Parcelable.Creator<ContentDataImage>() {
        public ContentDataImage createFromParcel(Parcel in) {
            return new ContentDataImage(in);
        }

        public ContentDataImage[] newArray(int size) {
            return new ContentDataImage[size];
        }
    };

    /** Gson builds it from JSON. */
    private ContentDataImage() {
    }

    private ContentDataImage(Parcel in) {
        mPath = in.readString();
        mUrl = in.readString();
        mLocalPath = in.readString();
    }

    /**
     * The URL is the service URL plus the relative path; the file keeps the path's file name in
     * localFolder.
     */
    void setServerUrlAndLocalPath(String serverUrl, String localFolder) {
        mUrl = serverUrl + "/" + mPath;
        mLocalPath = localFolder + "/" + CVUtils.getFileNameFromPath(mPath);
    }

    public String getUrl() {
        return mUrl;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPath);
        dest.writeString(mUrl);
        dest.writeString(mLocalPath);
    }
}
