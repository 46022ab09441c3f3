/*
 * Runs on an IntentService worker thread to handle a notification tap: it initializes Parse,
 * records a click for message_id, then, if an action_intent is attached, reports the app open to
 * Parse and launches that intent as an activity, service or broadcast according to action_type.
 */
package com.teltario.push.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.push.analytics.zAnalytics;
import com.teltario.push.zPush;
import com.parse.ParseAnalytics;

public class ProxyService extends IntentService {
    public static final String TAG = ProxyService.class.getName();

    public ProxyService() {
        super("ProxyService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Log.d(TAG,"onHandleIntent");
        zPush.initializeParse(this);
        Bundle extras = workIntent.getExtras();
        Log.d(TAG,"extras:"+extras);
        if(extras != null) {
            Log.d(TAG,"extras != null");
            // The click is recorded whenever there are extras, even if no action intent follows.
            zAnalytics.Click(this,workIntent.getStringExtra("message_id"));
            if(extras.containsKey("action_intent")) {
                Log.d(TAG,"extrasGetActionIntent");
                Intent intent = extras.getParcelable("action_intent");
                if (intent != null) {
                    Intent parse_intent = extras.getParcelable("parse_intent");
                    ParseAnalytics.trackAppOpenedInBackground(parse_intent);
                    // Needed because an activity started from a service context has no existing
                    // task to join.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // A missing action_type defaults to activity, and any unrecognised value also
                    // ends in startActivity.
                    String action_type = extras.getString("action_type", "activity");
                    if (TextUtils.equals(action_type, "service")) {
                        Log.d(TAG, "startService");
                        startService(intent);
                    } else if (TextUtils.equals(action_type, "broadcast")) {
                        Log.d(TAG, "sendBroadcast");
                        sendBroadcast(intent);
                    } else {
                        Log.d(TAG, "startActivity");
                        startActivity(intent);
                    }
                }
            }
        }
    }
}
