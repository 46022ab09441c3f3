/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult (the API is not
 * served by any registry). Only the results the app names: SUCCESS, SERVICE_DISABLED, and
 * SERVICE_MISSING, which is what this stand-in always reports (there is no YouTube player
 * service on this host). As with the real API, a missing or disabled service is an error the
 * user can recover from; its dialog only says so.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING,
    SERVICE_DISABLED;

    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING || this == SERVICE_DISABLED;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage(this == SERVICE_DISABLED
                        ? "The YouTube app is disabled, so videos can't be played."
                        : "The YouTube app is missing, so videos can't be played.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
