/*
 * Gson maps one JSON item onto fields through their SerializedName keys. Purchase state and the
 * raw JSON are transient, so Gson skips them, but the Parcel carries them.
 * setServerUrlAndLocalPath must run after parsing to give the thumbnail, preview and zip their
 * URLs and file paths; until then those children hold only relative paths. isContentFileExist
 * checks the disk against the zip's paths. equals and hashCode let lists find an item by ID alone.
 */
package com.teltario.lib.cv.parse.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.teltario.lib.cv.utils.CVUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * One downloadable item of a set, read from an element of the set's "data" array. The raw JSON of
 * that element is kept too, for the keys the app reads itself (see ContentInfo). Two items are
 * equal when their IDs are.
 */
public class ContentDataItem implements Parcelable {

    @SerializedName("id")
    private String mID;
    @SerializedName("name")
    private String mName;
    @SerializedName("version")
    private String mVersion;
    @SerializedName("description")
    private String mDescription;
    @SerializedName("type")
    private String mType;
    @SerializedName("price")
    private boolean mPrice;
    @SerializedName("enable")
    private boolean mEnable;
    @SerializedName("size")
    private float mSize;
    @SerializedName("app_version")
    private int mAppVersion;
    @SerializedName("restrict_country")
    private ArrayList<String> mRestrictCountry;
    @SerializedName("available_country")
    private ArrayList<String> mAvailableCountry;
    @SerializedName("thumbnail")
    private ContentDataImage mThumbnail;
    @SerializedName("preview")
    private ContentDataImage mPreview;
    @SerializedName("content")
    private ContentDataZip mContentZip;
    // Set by the purchase step, never by the CDN.
    private transient boolean mIsPurchase;
    /**
     * This travels through the Parcel as its string form and is parsed back with JsonParser, so a
     * parcel round trip gives an equal but new JsonObject.
     */
    private transient JsonObject mJSON;

    public static final Parcelable.Creator<ContentDataItem> CREATOR = new Parcelable.Creator<ContentDataItem>() {
        public ContentDataItem createFromParcel(Parcel in) {
            return new ContentDataItem(in);
        }

        public ContentDataItem[] newArray(int size) {
            return new ContentDataItem[size];
        }
    };

    /** Gson builds it from JSON. */
    private ContentDataItem() {
    }

    /**
     * Field order must match writeToParcel exactly. The booleans travel as single bytes, and any
     * nonzero byte reads back as true.
     */
    private ContentDataItem(Parcel in) {
        mID = in.readString();
        mName = in.readString();
        mVersion = in.readString();
        mDescription = in.readString();
        mType = in.readString();
        mPrice = in.readByte() != 0;
        mEnable = in.readByte() != 0;
        mSize = in.readFloat();
        mAppVersion = in.readInt();
        // createStringArrayList returns null for a list that was written as null, so missing
        // country lists stay null.
        mRestrictCountry = in.createStringArrayList();
        mAvailableCountry = in.createStringArrayList();
        // The child images and the zip are read with their own class loaders; a child written as
        // null comes back null.
        mThumbnail = in.readParcelable(ContentDataImage.class.getClassLoader());
        mPreview = in.readParcelable(ContentDataImage.class.getClassLoader());
        mContentZip = in.readParcelable(ContentDataZip.class.getClassLoader());
        mIsPurchase = in.readByte() != 0;
        String json = in.readString();
        mJSON = json == null ? null : new JsonParser().parse(json).getAsJsonObject();
    }

    /**
     * Places the item: image and zip URLs are the service URL plus their paths; images and the zip
     * go to <cache>/<type>/<setID>/<itemID>/, the zip is unpacked into
     * <files>/<type>/<setID>/<itemID>.
     */
    public void setServerUrlAndLocalPath(String serverUrl, String cachePath, String filesPath,
                                         String type, String setID) {
        // For example, type t, set s and item 9 give /t/s/9. The thumbnail folder is then
        // <cache>/t/s/9/thumbnail, and the zip unpacks into <files>/t/s/9.
        String itemPath = "/" + type + "/" + setID + "/" + mID;
        // Each child is optional in the JSON, so absent ones are skipped and stay null.
        if (mThumbnail != null) {
            mThumbnail.setServerUrlAndLocalPath(serverUrl, cachePath + itemPath + "/thumbnail");
        }
        if (mPreview != null) {
            mPreview.setServerUrlAndLocalPath(serverUrl, cachePath + itemPath + "/preview");
        }
        if (mContentZip != null) {
            mContentZip.setServerUrlAndLocalPath(serverUrl, cachePath + itemPath, filesPath + itemPath);
        }
    }

    public String getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    /**
     * True marks a paid item; PurchaseInterface asks the purchase manager only about items where
     * this is true.
     */
    public boolean getPrice() {
        return mPrice;
    }

    public boolean getIsPurchase() {
        return mIsPurchase;
    }

    public void setIsPurchase(boolean isPurchase) {
        mIsPurchase = isPurchase;
    }

    public boolean getEnable() {
        return mEnable;
    }

    public float getSize() {
        return mSize;
    }

    public int getAppVersion() {
        return mAppVersion;
    }

    public ArrayList<String> getRestrictCountry() {
        return mRestrictCountry;
    }

    public ArrayList<String> getAvailableCountry() {
        return mAvailableCountry;
    }

    public boolean isHasThumbnail() {
        return mThumbnail != null;
    }

    public ContentDataImage getThumbnail() {
        return mThumbnail;
    }

    public ContentDataImage getPreview() {
        return mPreview;
    }

    public ContentDataZip getContentZip() {
        return mContentZip;
    }

    /**
     * True once the zip is unpacked: its top folder, named like the zip, is in the extract folder.
     */
    public boolean isContentFileExist() {
        // An item without a content zip never counts as unpacked.
        if (mContentZip == null) {
            return false;
        }
        String zipName = CVUtils.getFileNameFromPath(mContentZip.getLocalZipPath());
        // Only a dot after the first character starts an extension: pack.zip gives pack, while
        // .hidden stays .hidden. The check looks for a folder with that name, not for the zip file
        // itself.
        int dot = zipName.lastIndexOf('.');
        return new File(mContentZip.getExtractFolder(), dot > 0 ? zipName.substring(0, dot) : zipName).isDirectory();
    }

    public JsonObject getJSON() {
        return mJSON;
    }

    public void setJSON(JsonObject json) {
        mJSON = json;
    }

    @Override
    public boolean equals(Object o) {
        // An item whose ID is null equals no item, itself included.
        return o instanceof ContentDataItem && mID != null && mID.equals(((ContentDataItem) o).mID);
    }

    @Override
    public int hashCode() {
        return mID == null ? 0 : mID.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mID);
        dest.writeString(mName);
        dest.writeString(mVersion);
        dest.writeString(mDescription);
        dest.writeString(mType);
        dest.writeByte((byte) (mPrice ? 1 : 0));
        dest.writeByte((byte) (mEnable ? 1 : 0));
        dest.writeFloat(mSize);
        dest.writeInt(mAppVersion);
        dest.writeStringList(mRestrictCountry);
        dest.writeStringList(mAvailableCountry);
        dest.writeParcelable(mThumbnail, flags);
        dest.writeParcelable(mPreview, flags);
        dest.writeParcelable(mContentZip, flags);
        dest.writeByte((byte) (mIsPurchase ? 1 : 0));
        // The raw JSON is written last, as a string, so the reader can rebuild it with JsonParser;
        // null is written as a null string and read back as null.
        dest.writeString(mJSON == null ? null : mJSON.toString());
    }
}
