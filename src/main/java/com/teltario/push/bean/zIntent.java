package com.teltario.push.bean;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.net.URISyntaxException;

/**
 * The intent a push message carries, written as an intent URI (Intent.toUri with
 * URI_INTENT_SCHEME, "intent:#Intent;action=...;component=...;end").
 */
public class zIntent {
    private static final String TAG = zIntent.class.getName();

    /**
     * Null for a null or empty string and for one that is no intent URI.
     */
    public static Intent toIntent(Context context, String intentString) {
        if (TextUtils.isEmpty(intentString)) {
            return null;
        }

        try {
            return Intent.parseUri(intentString, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            Log.d(TAG, "not an intent: " + intentString);
        }

        return null;
    }
}
