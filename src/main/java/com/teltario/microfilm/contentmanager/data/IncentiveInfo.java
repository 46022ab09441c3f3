/*
 * Mutable holder for an ID string and two flags, invite and auto-download, read and written
 * through plain accessors; flags default to false, the ID to null.
 */
package com.teltario.microfilm.contentmanager.data;

public class IncentiveInfo {
    private String mId;
    private boolean mInvite;
    private boolean mAutoDownload;

    public IncentiveInfo() {
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setInvite(boolean invite) {
        mInvite = invite;
    }

    public boolean getInvite() {
        return mInvite;
    }

    public void setAutoDownload(boolean auto_download) {
        mAutoDownload = auto_download;
    }

    public boolean getAutoDownload() {
        return mAutoDownload;
    }
}
