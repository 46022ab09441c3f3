/*
 * Stand-in for the Vungle video-ad SDK (com.vungle.publisher), which no registry serves. It has
 * only the members the app calls and shows no ads: isAdPlayable() is always false and playAd()
 * plays nothing, so the app's own no-ad path runs.
 */
package com.vungle.publisher;

import android.content.Context;
import android.util.Log;

public class VunglePub {
    private static final String TAG = "VunglePub";
    private static final VunglePub INSTANCE = new VunglePub();

    public static VunglePub getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId) {
        Log.d(TAG, "init " + appId + ": the stand-in loads no ads");
    }

    /** No ad plays, so the listeners hear of none. */
    public void setEventListeners(EventListener... eventListeners) {
    }

    public void clearEventListeners() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public boolean isAdPlayable() {
        return false;
    }

    public void playAd(AdConfig adConfig) {
        Log.d(TAG, "playAd: no ad to play");
    }
}
