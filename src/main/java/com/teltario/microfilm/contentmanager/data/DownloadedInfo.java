/*
 * Mutable record of a downloaded content item's metadata, filled field by field through setters
 * that store each value exactly as given, with no validation or conversion. Strings start as null
 * and booleans as false until their setter runs, so a reader sees null for anything the filling
 * code skipped. Only some fields have getters here: id, name, default name, thumbnail path, type,
 * publish date, size and the instagram flag.
 */
package com.teltario.microfilm.contentmanager.data;

public class DownloadedInfo {
    private String mId;
    private String mVersion;
    private String mName;
    private String mDefaultName;
    private String mContentPath;
    private String mThumbnailPath;
    private String mPreviewPath;
    private String mType;
    private String mSubType;
    private String mPublishDate;
    private String mExpiredDuration;
    private String mAvailableDate;
    /**
     * Dates, durations, size and list order are held as strings in whatever format the caller
     * supplies; nothing here parses or compares them.
     */
    private String mDownloadDate;
    private String mCountry;
    /**
     * Purchase and enable flags are plain booleans defaulting to false, set only through their
     * setters.
     */
    private boolean mIsPurchase;
    private boolean mEnable;
    private String mListOrder;
    private String mSize;
    /**
     * Stored by setIncentive under this field name.
     */
    private boolean mIncetive;
    private boolean mInstagram;
    /**
     * Five general string slots, each written through its own numbered setter and stored
     * unchanged.
     */
    private String mCommon1;
    private String mCommon2;
    private String mCommon3;
    private String mCommon4;
    private String mCommon5;

    public DownloadedInfo() {
    }

    /**
     * Overwrites any earlier id; null is accepted as is.
     */
    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setDefaultName(String default_name) {
        mDefaultName = default_name;
    }

    public String getDefaultName() {
        return mDefaultName;
    }

    public void setContentPath(String content_path) {
        mContentPath = content_path;
    }

    public void setThumbnailPath(String thumb_path) {
        mThumbnailPath = thumb_path;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public void setPreviewPath(String preview_path) {
        mPreviewPath = preview_path;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    public void setSubType(String sub_type) {
        mSubType = sub_type;
    }

    public void setPublishDate(String publish_date) {
        mPublishDate = publish_date;
    }

    public String getPublishDate() {
        return mPublishDate;
    }

    public void setExpiredDuration(String expired_date) {
        mExpiredDuration = expired_date;
    }

    public void setAvailableDate(String available_date) {
        mAvailableDate = available_date;
    }

    public void setDownloadDate(String download_date) {
        mDownloadDate = download_date;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public void setIsPurchase(boolean is_purchase) {
        mIsPurchase = is_purchase;
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    public void setListOrder(String list_order) {
        mListOrder = list_order;
    }

    /**
     * Size is kept as text, so callers parse it themselves if they need a number.
     */
    public void setSize(String size) {
        mSize = size;
    }

    public String getSize() {
        return mSize;
    }

    public void setInstagram(boolean instagram) {
        mInstagram = instagram;
    }

    public boolean getInstagram() {
        return mInstagram;
    }

    public void setIncentive(boolean incentive) {
        mIncetive = incentive;
    }

    public void setCommon1(String common1) {
        mCommon1 = common1;
    }

    public void setCommon2(String common2) {
        mCommon2 = common2;
    }

    public void setCommon3(String common3) {
        mCommon3 = common3;
    }

    public void setCommon4(String common4) {
        mCommon4 = common4;
    }

    public void setCommon5(String common5) {
        mCommon5 = common5;
    }
}
