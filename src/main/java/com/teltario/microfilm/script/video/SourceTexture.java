package com.teltario.microfilm.script.video;

/**
 * One source of a video show: an image (type 1), a video (type 2) or a subtitle (type 3). Every
 * field is public and filled by VideoShow or VideoConfig; fields that are not set keep Java's
 * defaults.
 */
public class SourceTexture {
    public long id;
    public int type;
    public String sourcePath;

    /**
     * video parameters
     */
    public long whenTimeVideoPlayMs;
    public boolean isRepeatVideo;
    public boolean isKeepTheEnd;
    public boolean isKeepComplete;
    public long repeatVideoDelayMs;
    public long trimStartTimeMs;
    /**
     * 0 means the decoded video's full length.
     */
    public long trimEndTimeMs;

    /**
     * subtitle parameters; userCustomSubtitle, when set, replaces subtitle.
     */
    public String subtitle;
    public String userCustomSubtitle;
    public int fontColor;
    public int fontSize;
    public long typeface;
    public int align;
    public float shadowRadius;
    public int shadowColor;
    public float shadowX;
    public float shadowY;
    public boolean editable;
    public int showTime;
}
