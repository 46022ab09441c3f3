/*
 * Stand-in for the UserVoice feedback SDK (the app's fork of the SDK is not served by any
 * registry, and its service is not rebuilt). launchUserVoice shows a plain feedback dialog in
 * the configured colour; what the user writes is only logged with the topic and forum ids.
 */
package com.uservoice.uservoicesdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

public class UserVoice {
    private static final String TAG = "UserVoice";

    private static NewConfigInterface sConfig;

    public static void init(NewConfigInterface config, Context context) {
        sConfig = config;
    }

    public static void setGAEnable(boolean enable) {
    }

    public static void launchUserVoice(Context context) {
        final EditText text = new EditText(context);
        text.setHint("Your feedback");
        if (sConfig != null) {
            text.setTextColor(sConfig.getPrimaryColor());
        }
        new AlertDialog.Builder(context)
                .setTitle("Feedback")
                .setView(text)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "feedback (topic " + (sConfig != null ? sConfig.getTopicID() : 0)
                                + ", forum " + (sConfig != null ? sConfig.getForumID() : 0) + "): " + text.getText());
                    }
                })
                .show();
    }
}
