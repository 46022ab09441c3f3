/*
 * Connects Facebook Messenger to the app's main tab screen: on creation it registers itself on the
 * application object, launches the main tab activity, and later sends the chosen video back to
 * Messenger. When the application's MicroFilmID is above zero, a dialog asks before that launch.
 * The main screen reports its result through setSendedData, and the following onResume either
 * shares the video or finishes. An ACTION_PICK intent marks a reply to a Messenger thread, which
 * changes which share call is used.
 */
package com.teltario.microfilm.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;

public class FbMessengerActivity extends Activity {
    private static final String TAG = "FbMessengerActivity";
    private MessengerThreadParams mThreadParams;
    private String mSendPath = null;
    private boolean mIsBackPress = false;
    private boolean mDoReturn = false;
    private boolean mPicking = false;
    /**
     * Set in onCreate so that the first onResume after creation only clears it and sends nothing.
     */
    private boolean mFirstTime = false;

    /**
     * Sets mDoReturn, and nothing in this class sets it back to false, so every later onResume
     * that is not the first one takes the return branch.
     */
    public void setSendedData(boolean BackPress, String mPath) {
        mSendPath = mPath;
        mIsBackPress = BackPress;
        mDoReturn = true;
        Log.d(TAG, "setSendedData: mSendPath=" + mSendPath);
    }

    public boolean isComplete() {
        return mDoReturn;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MicroFilmImpl)getApplication()).mFbMessengerActivity = this;

        mFirstTime = true;

        // FB sharing handle 
        Intent intent = getIntent();
        // Only a pick intent is read for thread parameters; mPicking then chooses
        // finishShareToMessenger over shareToMessenger in onResume.
        if (Intent.ACTION_PICK.equals(intent.getAction())) {
            mThreadParams = MessengerUtils.getMessengerThreadParamsForIntent(intent);
            mPicking = true;
        }

        Log.d(TAG, "FB Messenger: mPicking= " + mPicking);
        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "FB Messenger", "Reply FB Messenger",
                "Reply FB Messenger", null);

        Intent mIntent = new Intent(Intent.ACTION_MAIN);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mIntent.setClassName("com.teltario.microfilm",
                "com.teltario.microfilm.tab.TabMainActivity");
        mIntent.putExtra("fb-messenger-picking-flag", mPicking);

        // Saved state means the system recreated the activity, so it finishes instead of launching
        // the main screen a second time.
        if (savedInstanceState == null) {
            if (((MicroFilmImpl)getApplication()).MicroFilmID > 0) {
                Log.e(TAG, "Should show the dialog");
                AlertDialog.Builder builder =
                    new AlertDialog.Builder(FbMessengerActivity.this, R.style.MicroFilmDialog);
                TextView tv = new TextView(this);
                tv.setText(getResources().getString(R.string.relunch_microfilm_msg,
                            getString(R.string.micromovie_title)));
                tv.setPadding(30,30,30,30);
                builder.setMessage(tv.getText()).setTitle(getResources().getString(R.string.notice));
                // Not cancelable, so the user must pick yes (launch the main screen) or no (finish
                // this activity).
                builder.setCancelable(false);

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        FbMessengerActivity.this.finish();
                    }
                });
                // This activity stays open after launching, so its onResume can send the result
                // back when the user returns.
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Start the main tab activity
                        startActivity(mIntent);
                    }
                });
                // Create and show the AlertDialog
                builder.create().show();
            } else {
                startActivity(mIntent);
            }
        } else {
            FbMessengerActivity.this.finish();
        }
    }

    @Override
    protected void onResume() {
        Log.e(TAG,"onResume");
        super.onResume(); 

        // App activation is logged on each resume and paired with deactivateApp in onPause.
        FacebookSdk.setApplicationId(getResources().getString(R.string.facebook_app_id));
        AppEventsLogger.activateApp(this);

        Log.d(TAG, "FB Messenger: mSendPath=" + mSendPath);
        // Example: after onCreate, the first onResume only clears mFirstTime; once
        // setSendedData(false, path) has run and the user returns, the next onResume shares path
        // as video/mp4.
        if (mDoReturn && !mFirstTime) {
            if (mSendPath != null && !mIsBackPress) {
                final Uri uri = Uri.parse(mSendPath);
                final String mimeType = "video/mp4";
                final String metadata = "{ \"video\" : \"MiniMovie\" }";

                ShareToMessengerParams shareToMessengerParams =
                    ShareToMessengerParams.newBuilder(uri, mimeType).setMetaData(metadata).build();

                if (mPicking) {
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "FB Messenger",
                            "Reply FB Messenger", "Send Reply Video", null);
                    MessengerUtils.finishShareToMessenger(this, shareToMessengerParams);
                } else {
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "FB Messenger",
                            "Reply FB Messenger", "Share to Messenger", null);
                    // The 1 is the request code passed to the share call.
                    MessengerUtils.shareToMessenger(this, 1, shareToMessengerParams);
                }
            } else {
                // No path, or a back press, ends the activity without sending anything.
                FbMessengerActivity.this.finish();
            }
            // Clearing the path keeps a later resume from sending the same video again; it
            // finishes instead, because mDoReturn is still set.
            mSendPath =null;
        } else {
            mFirstTime = false;
        }
    }


    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }


    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Unregisters from the application so it holds no reference to a destroyed activity.
        super.onDestroy();
        ((MicroFilmImpl)getApplication()).mFbMessengerActivity = null;
    }
}
