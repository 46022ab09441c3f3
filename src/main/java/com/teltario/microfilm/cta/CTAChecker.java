/*
 * Gates network-using actions behind a consent dialog and keeps the user's answer in the private
 * SharedPreferences file "CTA-shareprefs". A caller first binds an activity and an action type
 * with setType, then calls showCTADialog. If permission is already stored, the action runs at
 * once; otherwise a dialog with Allow, Deny and a remember checkbox is shown, and Allow runs the
 * action through activateByType. The push-notification flow builds a fresh dialog whose Allow sets
 * only a temporary flag, and whose dismissal recreates or finishes a ContentCenterActivity. The
 * bound activity, action type and cached dialog are shared instance state, so setType must come
 * before any show call.
 */
package com.teltario.microfilm.cta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.contentmanager.app.ContentCenterActivity;
import com.teltario.microfilm.preview.VideoShowActivity;

public class CTAChecker {
    /**
     * Refreshed from preferences by showCTADialog and the getters; the file keeps the value for
     * reuse, not as the source of truth.
     */
    private boolean CTA_checkbox = false;
    private boolean CTA_permission = false;
    private boolean CTA_result = false;
    /**
     * Selects the branch in activateByType; -1 until setType is called, and like 7 or any value
     * outside 1 to 6 and 8 to 10 it makes activateByType do nothing.
     */
    private int showDialogType = -1;
    /**
     * Page name passed to ContentCenterActivity by action type 2; null unless the three-argument
     * setType supplied it.
     */
    private String ContentUtilsType;
    private SharedPreferences mSharePrefs;
    private AlertDialog mCTADialog;
    /**
     * Tells showCTADialog that the cached dialog was built for the push flow, whose Allow only
     * sets a temporary flag, so that cached dialog is rebuilt rather than reshown.
     */
    private boolean mCTADialogForPush = false;

    private Activity mActivity;
    /**
     * The condition reduces to the activity being different from the bound one. A new activity
     * drops the cached dialog, which belongs to the old activity's window, and drops the page
     * name, while the type is always replaced.
     */
    public void setType(Activity activity, int mCTACheckerType) {
        if ((mActivity == null) || (mActivity != null && mActivity != activity)) {
            mActivity = activity;
            mCTADialog = null;
            ContentUtilsType = null;
            Log.e("CTAChecker", "activity.getClass().getName(): " + activity.getClass().getName());
        }
        showDialogType = mCTACheckerType;
    }
    /**
     * Same rebinding as the two-argument form; the page name is assigned after the reset, so it
     * survives even when the activity changes.
     */
    public void setType(Activity activity, int mCTACheckerType, String mContentUtilsType) {
        if ((mActivity == null) || (mActivity != null && mActivity != activity)) {
            mActivity = activity;
            mCTADialog = null;
            ContentUtilsType = null;
            Log.e("CTAChecker", "activity.getClass().getName(): " + activity.getClass().getName());
        }
        showDialogType = mCTACheckerType;
        ContentUtilsType = mContentUtilsType;
    }

    /**
     * Requires setType first, because mActivity is dereferenced at once. With the checkbox flag
     * set but permission unset, neither branch runs and nothing happens. Example: both flags false
     * and no cached dialog, so setCTADialog(false) builds and shows a new one.
     */
    public void showCTADialog() {
        // The listeners built in setCTADialog read and write through mSharePrefs, so it must be
        // assigned before any dialog exists.
        mSharePrefs = mActivity.getSharedPreferences("CTA-shareprefs", Context.MODE_PRIVATE);
        CTA_checkbox = mSharePrefs.getBoolean("CTA-CheckBox", false);
        CTA_permission = mSharePrefs.getBoolean("CTA-Permission", false);
        if(CTA_permission) {
            activateByType(showDialogType);
        }else if(!CTA_checkbox && !CTA_permission) {
            // Reuses the cached dialog instead of stacking a second one, and never re-shows one
            // already on screen. A cached push-flow dialog is rebuilt so Allow runs the action.
            if (mCTADialog == null || (mCTADialogForPush && !mCTADialog.isShowing())) {
                setCTADialog(false);
            } else if(!mCTADialog.isShowing()) {
                mCTADialog.show();
            }
        }
    }

    /**
     * Builds the dialog and shows it. The flag is captured by all three listeners, so a dialog
     * keeps the push or normal behaviour it was built with.
     */
    private void setCTADialog(final boolean isPushNotification) {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout mDialogContent = (LinearLayout)inflater.inflate(R.layout.asus_cta_dialog, null);
        mDialogContent.setOrientation(LinearLayout.VERTICAL);
        int padding = 30;
        mDialogContent.setPadding(padding, padding, padding, padding);
        TextView message = (TextView) mDialogContent.findViewById(R.id.cta_content);
        // The app title is passed as the format argument of the message string; the trailing
        // newline adds space above the checkbox.
        message.setText(mActivity.getString(R.string.cta_msg_tryuse_network, mActivity.getString(R.string.micromovie_title)) + "\n");
        final CheckBox checkBox = (CheckBox) mDialogContent.findViewById(R.id.cta_checkbox);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.MicroFilmDialog);
        builder.setTitle(R.string.cta_act_use_network);
        builder.setView(mDialogContent);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.cta_btn_allow,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both keys are persisted only when the box is ticked; otherwise Allow covers
                    // this one time and the next showCTADialog asks again.
                    if (checkBox.isChecked()) {
                        mSharePrefs.edit().putBoolean ("CTA-CheckBox", true).commit();
                        mSharePrefs.edit().putBoolean ("CTA-Permission", true).commit();
                    }
                    // The normal flow runs the pending action. The push flow instead records a
                    // temporary grant that the dismiss listener reads.
                    if(!isPushNotification) {
                        activateByType(showDialogType);
                    }else {
                        // commit writes synchronously, so the flag is stored before the dialog's
                        // dismissal runs onDismiss, which reads it.
                        mSharePrefs.edit().putBoolean("CTA-TempPermissionForPushNotification", true).commit();
                        if (mActivity instanceof VideoShowActivity) {
                            ((VideoShowActivity) mActivity).setIsOutsideActivty(false);
                        }
                    }
                }
        });
        builder.setNegativeButton(R.string.cta_btn_deny,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mCTADialog != null) {
                        mCTADialog.dismiss();
                    }
                    if (mActivity instanceof VideoShowActivity) {
                        ((VideoShowActivity) mActivity).setIsOutsideActivty(false);
                    }
                }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Acts only for push dialogs over ContentCenterActivity. Deny, back-cancel or
                // destroy() lead to finish unless the temporary grant was set, in which case the
                // activity is recreated.
                if(isPushNotification && mActivity instanceof ContentCenterActivity) {
                    if(mSharePrefs.getBoolean("CTA-TempPermissionForPushNotification", false)){
                        mActivity.recreate();
                    }else{
                        mActivity.finish();
                    }
                }
            }
        });
        // builder.show() returns the dialog already on screen, which is cached for reuse and for
        // destroy().
        mCTADialog = builder.show();
        mCTADialogForPush = isPushNotification;

    }

    /**
     * Maps the type to an action. Type 1 opens a support article, or failing that a store page for
     * a feedback app. Types 2 to 6 open ContentCenterActivity, and 3 to 6 do so for a result.
     * Types 8 to 10 send a local broadcast.
     */
    private void activateByType(int type) {
        switch (type) {
            case 1: {
                // An exception from startActivity, such as no app handling the URI, is caught and
                // printed instead of crashing the caller.
                try {
                    if (MicroFilmImpl.isUserFeedbackAvailable(mActivity)) {
                        Intent web = new Intent();
                        String asussupportUrl = "asussupport://article/ekm/catalog/ZenUI-MiniMovie";
                        web.setAction(Intent.ACTION_VIEW);
                        web.setData(Uri.parse(asussupportUrl));
                        mActivity.startActivity(web);
                    } else if (MicroFilmImpl.isPlayStoreAvailable(mActivity)) {
                        Intent playIntent = new Intent (Intent.ACTION_VIEW,
                                Uri.parse ("market://details?id=com.teltario.userfeedback"));
                        mActivity.startActivity (playIntent);
                    } else {
                        Log.e("CTAChecker", "UserVoice error");
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 2: {
                Intent intent = new Intent();
                intent.setClass(mActivity, ContentCenterActivity.class);
                // The page extra is only added when a page name was set through setType.
                if (ContentUtilsType != null) {
                    intent.putExtra(ContentCenterActivity.CONTENT_PAGE,ContentUtilsType);
                }
                mActivity.startActivity(intent);
                break;
            }
            case 3: {
                Intent intent = new Intent();
                intent.setClass(mActivity, ContentCenterActivity.class);
                intent.putExtra(ContentCenterActivity.CONTENT_PAGE, "Theme");
                intent.putExtra(ContentCenterActivity.CONTENT_MODE, 1001);
                intent.putExtra("extra_from_theme_preview", true);
                // Types 3 to 6 all use request code 5, so the results can't be told apart by code
                // alone.
                mActivity.startActivityForResult(intent, 5);
                break;
            }
            case 4: {
                Intent intent = new Intent();
                intent.setClass(mActivity, ContentCenterActivity.class);
                intent.putExtra(ContentCenterActivity.CONTENT_PAGE, "Slideshow");
                intent.putExtra(ContentCenterActivity.CONTENT_MODE, 1002);
                intent.putExtra("extra_from_slideshow_preview", true);
                mActivity.startActivityForResult(intent, 5);
                break;
            }
            case 5: {
                Intent intent = new Intent();
                intent.setClass(mActivity, ContentCenterActivity.class);
                intent.putExtra(ContentCenterActivity.CONTENT_PAGE, "VideoShow");
                intent.putExtra(ContentCenterActivity.CONTENT_MODE, 1003);
                intent.putExtra("extra_from_videoshow_preview", true);
                mActivity.startActivityForResult(intent, 5);
                break;
            }
            case 6: {
                Intent intent = new Intent();
                intent.setClass(mActivity, ContentCenterActivity.class);
                intent.putExtra(ContentCenterActivity.CONTENT_PAGE, "Music");
                intent.putExtra("extra_from_music_selecot", true);
                mActivity.startActivityForResult(intent, 5);
                break;
            }
            case 8: {
                if(mActivity != null) {
                    // A LocalBroadcastManager broadcast reaches only receivers registered in this
                    // process. The extra values 1001 to 1003 are the same numbers used as
                    // CONTENT_MODE in types 3 to 5.
                    Intent activeIntent = new Intent ("cta_enter_pickeractivity_intent");
                    activeIntent.putExtra("cta_enter_pickeractivity_extra", 1001);
                    LocalBroadcastManager.getInstance(mActivity).sendBroadcast(activeIntent);
                }
                break;
            }
            case 9: {
                if(mActivity != null) {
                    Intent activeIntent = new Intent ("cta_enter_pickeractivity_intent");
                    activeIntent.putExtra("cta_enter_pickeractivity_extra", 1002);
                    LocalBroadcastManager.getInstance(mActivity).sendBroadcast(activeIntent);
                }
                break;
            }
            case 10: {
                if(mActivity != null) {
                    Intent activeIntent = new Intent ("cta_enter_pickeractivity_intent");
                    activeIntent.putExtra("cta_enter_pickeractivity_extra", 1003);
                    LocalBroadcastManager.getInstance(mActivity).sendBroadcast(activeIntent);
                }
            }
        }
    }
    public boolean getCTAResult() {
        return CTA_result;
    }

    /**
     * Reads through the given activity rather than mActivity, so it works before setType; it also
     * refreshes the cached field.
     */
    public boolean getCTACheckbox(Activity activity) {
        SharedPreferences mSharePrefs = activity.getSharedPreferences("CTA-shareprefs", Context.MODE_PRIVATE);
        CTA_checkbox = mSharePrefs.getBoolean("CTA-CheckBox", false);
        return CTA_checkbox;
    }

    public boolean getCTAPermission(Activity activity) {
        SharedPreferences mSharePrefs = activity.getSharedPreferences("CTA-shareprefs", Context.MODE_PRIVATE);
        CTA_permission = mSharePrefs.getBoolean("CTA-Permission", false);
        return CTA_permission;
    }

    /**
     * The temporary push grant stays stored until resetCTATempPermission clears it.
     */
    public boolean getCTATempPermission(Activity activity) {
        SharedPreferences mSharePrefs = activity.getSharedPreferences("CTA-shareprefs", Context.MODE_PRIVATE);
        return mSharePrefs.getBoolean("CTA-TempPermissionForPushNotification", false);
    }

    public void resetCTATempPermission(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences ("CTA-shareprefs", Context.MODE_PRIVATE);
        sp.edit().putBoolean ("CTA-TempPermissionForPushNotification", false).commit();
    }

    /**
     * Always shows a dialog, whatever permission is stored. destroy() first removes any cached
     * dialog, and if that was a showing push dialog over ContentCenterActivity, its dismiss
     * listener runs.
     */
    public void showCTADialogForPushNotification() {
        destroy();
        mSharePrefs = mActivity.getSharedPreferences("CTA-shareprefs", Context.MODE_PRIVATE);
        // Refreshed so the fields match storage; the push dialog itself doesn't depend on them.
        CTA_checkbox = mSharePrefs.getBoolean("CTA-CheckBox", false);
        CTA_permission = mSharePrefs.getBoolean("CTA-Permission", false);

        setCTADialog(true);
        if(!mCTADialog.isShowing()) {
            mCTADialog.show();
        }
    }

    /**
     * Dismissing a showing dialog fires its dismiss listener, so for a push dialog this can finish
     * or recreate the activity. Clearing the reference makes the next showCTADialog build a fresh
     * dialog.
     */
    public void destroy() {
        if (mCTADialog != null) {
            mCTADialog.dismiss();
            mCTADialog = null;
        }
    }
}
