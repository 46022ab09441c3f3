/*
 * Stand-in for the YouTube Android Player API's YouTubePlayer interface and its nested
 * listeners (the API is not served by any registry). Only the members the app calls. No player
 * is ever handed out here: YouTubePlayerFragment's initialization always fails with
 * SERVICE_MISSING.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 1;

    enum ErrorReason {
        UNAUTHORIZED_OVERLAY
    }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    void release();

    void cueVideo(String videoId);

    void loadVideo(String videoId);

    void setFullscreen(boolean fullscreen);

    void addFullscreenControlFlag(int controlFlag);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setOnFullscreenListener(OnFullscreenListener listener);
}
