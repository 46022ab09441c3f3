/*
 * A DriveImage that also carries a clip length in milliseconds and a MIME type. DriveDataCenter
 * builds these in video mode, using a duration of 0 when Drive gives none.
 */
package com.teltario.mediapicker.drive;

public class DriveVideo extends DriveImage {
    private long mDuration;
    private String mMimeType;
    public DriveVideo(String _id, String _thumbnailUrl, String _sourceUrl, long duration, String mimeType) {
        super(_id, _thumbnailUrl, _sourceUrl);
        setDuration(duration);
        setMimeType(mimeType);
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }
    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public long getDuration() {
        return mDuration;
    }

    public String getMimeType() {
        return mMimeType;
    }
}
