/*
 * Describes one set as an index entry lists it, with Gson filling only the ID and version. The
 * type is transient, so it stays null until the listing type entry sets it, and the two path
 * helpers build on it. Parceling carries all three fields, type included, so the type survives
 * being passed between components.
 */
package com.teltario.lib.cv.parse.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A set as the index lists it: ID and version. Its JSON files are kept in
 * <files>/<type>/<setID>/ (see ContentDataSet).
 */
public class ContentSet implements Parcelable {

    @SerializedName("id")
    private String mID;
    @SerializedName("version")
    private String mVersion;
    // Given by the index entry of the type that lists the set.
    private transient String mType;

    public static final Parcelable.Creator<ContentSet> CREATOR = new Parcelable.Creator<ContentSet>() {
        public ContentSet createFromParcel(Parcel in) {
            return new ContentSet(in);
        }

        public ContentSet[] newArray(int size) {
            return new ContentSet[size];
        }
    };

    /** Gson builds it from JSON. */
    private ContentSet() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: ID, version, type.
     */
    private ContentSet(Parcel in) {
        mID = in.readString();
        mVersion = in.readString();
        mType = in.readString();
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

    void setType(String type) {
        mType = type;
    }

    /**
     * False when this entry has no ID; once it has one, set must not be null.
     */
    public boolean asSameID(ContentDataSet set) {
        return mID != null && mID.equals(set.getID());
    }

    public boolean asSameVersion(ContentDataSet set) {
        return mVersion != null && mVersion.equals(set.getVersion());
    }

    /**
     * With no type set, string joining puts "null" in the folder part of the path.
     */
    public String getDefualtPath(Context context) {
        return ContentDataSet.getDefaultPath(context, mType, mID);
    }

    public String getOldJSONPath(Context context) {
        return ContentDataSet.getOldPath(context, mType, mID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mID);
        dest.writeString(mVersion);
        dest.writeString(mType);
    }
}
