/*
 * Wraps a vendor ContentDataItem and copies descriptive fields out of its JSON object into
 * strings, a country list and two booleans. The JSON constructor substitutes "" for absent keys,
 * so callers read plain strings rather than JSON elements. Instances cross Android component
 * boundaries as a Parcelable: the Parcel constructor and writeToParcel must keep the exact same
 * field order, or values land in the wrong fields. toString builds one log line mixing the wrapped
 * item's own properties with the parsed ones.
 */
package com.teltario.microfilm.contentmanager.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;

public class ContentInfo implements Parcelable {

    /**
     * Required by Parcelable; Android calls createFromParcel to rebuild an instance written by
     * writeToParcel.
     */
    public static final Parcelable.Creator<ContentInfo> CREATOR = new Parcelable.Creator<ContentInfo>() {
        public ContentInfo createFromParcel(Parcel in) {
            return new ContentInfo(in);
        }

        public ContentInfo[] newArray(int size) {
            return new ContentInfo[size];
        }
    };
    private String mTag = "ContentInfo";
    private ContentDataItem mContentDataItem;
    private String mDefaultName = "";
    private String mVideoURL = "";
    private String mType = "";
    private String mSubType = "";
    private String mCategory = "";
    private String mPublishDate = "";
    private String mExpiredDuration = "";
    private String mAvailableDate = "";
    /**
     * Starts empty so the JSON constructor can append to it; the no-arg constructor leaves it
     * empty and the item null.
     */
    private ArrayList<String> mCountryList = new ArrayList<String>();
    private String mSellPrice = "";
    private boolean mInstagram = false;
    private boolean mIncentive = false;

    public ContentInfo() {
    }

    /**
     * Read order must match writeToParcel: the item, six strings, the country list, three more
     * strings, then two bytes, with the list placed between publish date and expired duration
     * rather than in declaration order.
     */
    public ContentInfo(Parcel in) {
        mContentDataItem =  in.readParcelable(ContentDataItem.class.getClassLoader());
        mDefaultName = in.readString();
        mVideoURL = in.readString();
        mType = in.readString();
        mSubType = in.readString();
        mCategory = in.readString();
        mPublishDate = in.readString();
        // readStringList fills an existing list, so a fresh one is allocated first.
        mCountryList = new ArrayList<String>();
        in.readStringList(mCountryList);
        mExpiredDuration = in.readString();
        mAvailableDate = in.readString();
        mSellPrice = in.readString();
        // Booleans travel as one byte each; any nonzero value reads as true.
        mInstagram = in.readByte() != 0;
        mIncentive = in.readByte() != 0;
    }

    public ContentInfo(ContentDataItem ci) {
        mContentDataItem = ci;
        // With no JSON object only the item is stored and every other field keeps its "" or empty
        // default.
        JsonObject json = ci.getJSON();
        if (json != null) {
            // A key that is missing or holds JSON null becomes "", otherwise its string value is
            // taken.
            mDefaultName = json.get("default_name") == null || json.get("default_name").isJsonNull() ? "" : json.get("default_name").getAsString();
            mVideoURL = json.get("video_url") == null || json.get("video_url").isJsonNull() ? "" : json.get("video_url").getAsString();
            mType = json.get("type") == null || json.get("type").isJsonNull() ? "" : json.get("type").getAsString();
            mSubType = json.get("sub_type") == null || json.get("sub_type").isJsonNull() ? "" : json.get("sub_type").getAsString();
            mCategory = json.get("category") == null || json.get("category").isJsonNull() ? "" : json.get("category").getAsString();
            mPublishDate = json.get("publish_date") == null || json.get("publish_date").isJsonNull() ? "" : json.get("publish_date").getAsString();
            // For this key only a missing key falls back to ""; any present value goes straight to
            // getAsString.
            mExpiredDuration = json.get("expired_duration") == null ? "" : json.get("expired_duration").getAsString();
            mAvailableDate = json.get("available_date") == null || json.get("available_date").isJsonNull() ? "" : json.get("available_date").getAsString();
            // Splits on ";", e.g. "US;JP" gives two entries, while a missing country gives "" and
            // so a list holding one empty string.
            String[] country = (json.get("country") == null || json.get("country").isJsonNull() ? "" : json.get("country").getAsString()).split(";");
            mCountryList.addAll(Arrays.asList(country));
            mSellPrice = json.get("sell_price") == null ? "" : json.get("sell_price").getAsString();
            // Only the exact string "true" sets the flag; "TRUE" or "1" leave it false.
            mInstagram = (json.get("instagram") == null || json.get("instagram").isJsonNull() ? "" : json.get("instagram").getAsString()).equals("true");
            mIncentive = (json.get("incentive") == null ? "" : json.get("incentive").getAsString()).equals("true");
        }
    }

    public ContentDataItem getContentDataItem() {
        return mContentDataItem;
    }

    public String getDefaultName() {
        return mDefaultName;
    }

    public String getVideoURL() {
        return mVideoURL;
    }

    public String getType() {
        return mType;
    }

    public String getSubType() {
        return mSubType;
    }

    public String getCategory() {
        return mCategory;
    }

    public String getPublishDate() {
        return mPublishDate;
    }

    public String getExpiredDuration() {
        return mExpiredDuration;
    }

    public String getAvailableDate() {
        return mAvailableDate;
    }

    /**
     * Returns the internal list itself, so changes by the caller alter this object.
     */
    public ArrayList<String> getCountryList() {
        return mCountryList;
    }

    public String getSellPrice() {
        return mSellPrice;
    }

    public boolean getInstagram() {
        return mInstagram;
    }

    public boolean getIncentive() {
        return mIncentive;
    }

    public String getTag() {
        return mTag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the same order the Parcel constructor reads.
        dest.writeParcelable(mContentDataItem, flags);
        dest.writeString(mDefaultName);
        dest.writeString(mVideoURL);
        dest.writeString(mType);
        dest.writeString(mSubType);
        dest.writeString(mCategory);
        dest.writeString(mPublishDate);
        dest.writeStringList(mCountryList);
        dest.writeString(mExpiredDuration);
        dest.writeString(mAvailableDate);
        dest.writeString(mSellPrice);
        dest.writeByte((byte) (mInstagram ? 1 : 0));
        dest.writeByte((byte) (mIncentive ? 1 : 0));
    }

    @Override
    public String toString() {
        String result = "";
        // Requires a wrapped item whose thumbnail and preview are set, since each is dereferenced
        // here.
        result += "ID=" + mContentDataItem.getID() + ", ";
        result += "Name=" + mContentDataItem.getName() + ", ";
        result += "Version=" + mContentDataItem.getVersion() + ", ";
        result += "mThumbnailPath=" + mContentDataItem.getThumbnail().getLocalPath() + ", ";
        result += "mPreviewPath=" + mContentDataItem.getPreview().getLocalPath() + ", ";
        result += "mPrice=" + mContentDataItem.getPrice() + ", ";
        result += "mEnable=" + mContentDataItem.getEnable() + ", ";
        result += "mSize=" + mContentDataItem.getSize() + ", ";
        result += "mDefaultName=" + getDefaultName() + ", ";
        result += "mVideoURL=" + getVideoURL() + ", ";
        result += "mType=" + getType() + ", ";
        result += "mSubType=" + getSubType() + ", ";
        result += "mCategory=" + getCategory() + ", ";
        result += "mPublishDate=" + getPublishDate() + ", ";
        result += "mCountryList=" + "[";
        // Each country is followed by "; ", e.g. [US; JP; ].
        for (int i = 0; i < getCountryList().size(); i++) {
            result += getCountryList().get(i) + "; ";
        }
        result += "], ";
        result += "mExpiredDuration=" + getExpiredDuration() + ", ";
        result += "mAvailableDate=" + getAvailableDate() + ", ";
        result += "mSellPrice=" + getSellPrice() + ",";
        result += "mInstagram=" + getInstagram() + ",";
        result += "mIncentive=" + getIncentive();
        return result;
    }
}
