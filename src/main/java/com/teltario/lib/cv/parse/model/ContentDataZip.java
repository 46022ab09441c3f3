package com.teltario.lib.cv.parse.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.teltario.lib.cv.utils.CVUtils;

/**
 * The content zip of an item: its path on the CDN, where the download is kept and the folder it
 * is unpacked into. The zip holds one top folder named like the zip file.
 */
public class ContentDataZip implements Parcelable {

    @SerializedName("path")
    private String mPath;
    private transient String mUrl = "";
    private transient String mLocalZipPath = "";
    private transient String mExtractFolder = "";

    public static final Parcelable.Creator<ContentDataZip> CREATOR = new Parcelable.Creator<ContentDataZip>() {
        public ContentDataZip createFromParcel(Parcel in) {
            return new ContentDataZip(in);
        }

        public ContentDataZip[] newArray(int size) {
            return new ContentDataZip[size];
        }
    };

    /** Gson builds it from JSON. */
    private ContentDataZip() {
    }

    private ContentDataZip(Parcel in) {
        mPath = in.readString();
        mUrl = in.readString();
        mLocalZipPath = in.readString();
        mExtractFolder = in.readString();
    }

    void setServerUrlAndLocalPath(String serverUrl, String zipFolder, String extractFolder) {
        mUrl = serverUrl + "/" + mPath;
        mLocalZipPath = zipFolder + "/" + CVUtils.getFileNameFromPath(mPath);
        mExtractFolder = extractFolder;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getLocalZipPath() {
        return mLocalZipPath;
    }

    public String getExtractFolder() {
        return mExtractFolder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPath);
        dest.writeString(mUrl);
        dest.writeString(mLocalZipPath);
        dest.writeString(mExtractFolder);
    }
}
