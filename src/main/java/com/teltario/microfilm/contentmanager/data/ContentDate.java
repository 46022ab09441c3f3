/*
 * Pairs an OnVendorCallback with a type string, both fixed in the constructor and read back
 * unchanged, with no null checks.
 */
package com.teltario.microfilm.contentmanager.data;

import com.teltario.lib.cv.ContentVendor.OnVendorCallback;

public class ContentDate {

    private String mType;
    private OnVendorCallback mVendorCallback;

    public ContentDate(OnVendorCallback callback, String type) {
        this.mVendorCallback = callback;
        this.mType = type;
    }

    public OnVendorCallback getCallback() {
        return this.mVendorCallback;
    }

    public String getType() {
        return this.mType;
    }
}
