/*
 * Sends the push SDK's Google Analytics events through one tracker that is created on first use
 * and then shared by every caller. Each event carries the category "zPush" plus the caller's
 * action and label, and is logged at debug level before it goes out.
 */
package com.teltario.push.analytics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The push SDK's Google Analytics events, on a tracker of their own (category "zPush").
 */
public class zPushGA {
    private static final String TAG = zPushGA.class.getName();
    private static final String CATEGORY = "zPush";

    private static Tracker sTracker;

    /**
     * Synchronized, so two threads arriving together still build only one tracker. The instance is
     * built from the application context rather than the caller's.
     */
    private static synchronized Tracker getTracker(Context context) {
        if (sTracker == null) {
            sTracker = GoogleAnalytics.getInstance(context.getApplicationContext())
                    .newTracker("YOUR_GA_TRACKING_ID_PUSH");
        }
        return sTracker;
    }

    /**
     * The device model seen at registration.
     */
    public static void sendModel(Context context, String model) {
        sendEvent(context, "Model", model);
    }

    /**
     * Package-private: zAnalytics in this package and sendModel both send through here.
     */
    static void sendEvent(Context context, String action, String label) {
        Log.d(TAG, "Send Event: " + CATEGORY + " , " + action + " , " + label);
        getTracker(context).send(new HitBuilders.EventBuilder()
                .setCategory(CATEGORY)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
