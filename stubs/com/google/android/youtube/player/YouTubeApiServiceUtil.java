/*
 * Stand-in for the YouTube Android Player API's YouTubeApiServiceUtil (the API is not served by
 * any registry). This host has no YouTube player service: the check always answers
 * SERVICE_MISSING.
 */
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {

    private YouTubeApiServiceUtil() {
    }

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SERVICE_MISSING;
    }
}
