package com.teltario.mediapicker.drive;

import java.io.Serializable;

/**
 * One Drive file: its file id, the thumbnail link and the download link. toString starts with
 * "DriveImage", which SelectedButton uses to tell Drive items from the others.
 */
public class DriveImage implements Serializable {
    private String id;
    private String thumbnailUrl;
    private String sourceUrl;

    public DriveImage(String _id, String _thumbnailUrl, String _sourceUrl) {
        id = _id;
        thumbnailUrl = _thumbnailUrl;
        sourceUrl = _sourceUrl;
    }

    public String getId() {
        return id;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    @Override
    public String toString() {
        return "DriveImage[" + id + "]";
    }
}
