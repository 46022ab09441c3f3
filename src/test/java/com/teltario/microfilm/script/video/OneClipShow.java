package com.teltario.microfilm.script.video;

import android.content.Context;

/** A video show of the user's clip alone: its background layers and no template sources. */
public class OneClipShow extends VideoShow {
    public OneClipShow(Context context) {
        super(context, 42);
        init();
    }

    @Override
    public void initSrcTexture() {
        mUserVideoSrcIndex = addVideoSrcTexture(0, "user video path", 0, 0, 0, false, false, false, 0);
    }

    @Override
    public void initVideoLayer() {
    }

    @Override
    public int getMusicId() {
        return 0;
    }

    @Override
    public String getVideoShowName(boolean isFullName) {
        return "OneClip";
    }

    /** A user video of trimStartMs - trimEndMs of path. */
    public static UserVideoInfo clip(String path, long trimStartMs, long trimEndMs) {
        UserVideoInfo info = new UserVideoInfo();
        info.path = path;
        info.trimStartTimeMs = trimStartMs;
        info.trimEndTimeMs = trimEndMs;
        return info;
    }
}
