/*
 * An FBImage that also carries a video length string, which the grid passes to the selection
 * button in video mode.
 */
package com.teltario.mediapicker.facebook;

public class FBVideo extends FBImage {
    private String videoLength;

    public FBVideo(String imageId , String imageUrl , String imageSourceUrl, String length) {
        super(imageId, imageUrl, imageSourceUrl);
        setVideoLength(length);
    }

    public void setVideoLength(String length)
    {
        videoLength = length;
    }

    public String getVideoLength()
    {
        return videoLength;
    }
}
