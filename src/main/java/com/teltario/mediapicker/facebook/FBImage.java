package com.teltario.mediapicker.facebook;

import java.io.Serializable;

/**
 * One Facebook photo: its Graph id, the thumbnail shown in the grid and the full-size source.
 */
public class FBImage implements Serializable {
    private String id;
    private String thumbnailUrl;
    private String sourceUrl;

    public FBImage(String imageId, String imageUrl, String imageSourceUrl) {
        id = imageId;
        thumbnailUrl = imageUrl;
        sourceUrl = imageSourceUrl;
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
}
