package com.teltario.push.analytics;

import android.content.Context;

/**
 * What happens to the push service and its messages: a registration, an update of the
 * subscriber's details, and a notification opened or dismissed (with its message id).
 */
public class zAnalytics {

    public static void Register(Context context) {
        zPushGA.sendEvent(context, "Register", context.getPackageName());
    }

    public static void Update(Context context) {
        zPushGA.sendEvent(context, "Update", context.getPackageName());
    }

    public static void Click(Context context, String messageId) {
        zPushGA.sendEvent(context, "Click", messageId);
    }

    public static void Dismiss(Context context, String messageId) {
        zPushGA.sendEvent(context, "Dismiss", messageId);
    }
}
