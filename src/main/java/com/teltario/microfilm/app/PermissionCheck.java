/*
 * Tracks and requests two runtime permissions, storage writes and contact reads, for activities in
 * the app. Static flags cache the last known grant state; GetPermissionState refreshes them, and
 * the result and on-result methods compare a snapshot taken before the refresh with the refreshed
 * values to report whether anything changed. Request entry points first try a one-time combined
 * request guarded by a shared-preferences flag, then fall back to a rationale dialog, a separate
 * PermissionActivity or a plain system request. Dialog buttons can open the app's system settings
 * page, refreshing the cache before leaving.
 */
package com.teltario.microfilm.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.Log;

import com.teltario.microfilm.R;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.youtube.ui.YouTubeVideoDetailActivity;

import java.util.ArrayList;

public class PermissionCheck {

    /**
     * Cached grant state, written only by GetPermissionState and shared by every caller of this
     * class; it starts false until the first refresh.
     */
    private static boolean mStoragePermission = false;
    private static boolean mContactPermission = false;

    /**
     * Each permission is queried in its own try so a RuntimeException on one still lets the other
     * be read; a failed query counts as not granted.
     */
    public static void GetPermissionState(Context context){
        try {
            mStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }catch (RuntimeException e){
            // can not get permission status
            e.printStackTrace();
            mStoragePermission = false;
        }

        try {
            mContactPermission = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        }catch (RuntimeException e){
            // can not get permission status
            e.printStackTrace();
            mContactPermission = false;
        }
    }

    /**
     * Queries the live state without reading or updating the cached static flag, because the local
     * variable shadows it.
     */
    public static boolean HasContactPermission(Activity mActivity){
        boolean mContactPermission = android.support.v4.content.ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        return mContactPermission;
    }

    public static boolean HasStoragePermission(Activity mActivity){
        boolean mStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return mStoragePermission;
    }

    /**
     * Handles the arrays from a permission-request callback, which are read in parallel by index.
     * A denied storage entry launches PermissionActivity with request code 52314 and suppresses
     * everything else. Otherwise a denied contacts entry shows a toast, the cache is refreshed and
     * true is returned if either flag moved. Example: cache storage=false, contacts=false; results
     * grant storage and deny contacts, so the toast shows, the refresh sets storage=true, and the
     * method returns true.
     */
    public static boolean CheckPermissionResult(Activity mActivity,String[] permissions, int[] grantResults){
        boolean mShowContactsToast = false, mJumpToForcePage = false;
        // Snapshot taken before the refresh so a change can be detected afterwards.
        boolean mOldStoragePermission = mStoragePermission, mOldContactPermission = mContactPermission;
        for(int i = 0; i < permissions.length; i++){
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                if(permissions[i].equals(Manifest.permission.READ_CONTACTS)){
                    mShowContactsToast = true;
                }else if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    Intent mIntent = new Intent();
                    mIntent.setClass(mActivity.getApplicationContext(),PermissionActivity.class);
                    mActivity.startActivityForResult(mIntent, 52314);
                    mJumpToForcePage = true;
                }
            }
        }
        if(!mJumpToForcePage && mShowContactsToast) {
            String msg = mActivity.getString(R.string.permission_contacts_deny_toast, mActivity.getString(R.string.contacts));
            android.widget.Toast.makeText(mActivity.getApplicationContext(), msg, android.widget.Toast.LENGTH_SHORT).show();
        }
        // When the forcing page was launched the cache is left untouched and false is returned, so
        // the change is picked up later by PermissionCheckOnResult.
        if(!mJumpToForcePage) {
            GetPermissionState(mActivity);
            if(mOldStoragePermission != mStoragePermission || mOldContactPermission != mContactPermission) {
                return true;
            }
        }
        return false;
    }

    /**
     * Meant for an activity-result callback: the cache was refreshed before leaving, for example
     * in callSettingPage, so comparing the snapshot with a fresh read shows whether the user
     * changed either permission meanwhile.
     */
    public static boolean PermissionCheckOnResult(Activity mActivity){
        boolean mOldStoragePermission = mStoragePermission, mOldContactPermission = mContactPermission;
        GetPermissionState(mActivity);
        return (mOldStoragePermission != mStoragePermission || mOldContactPermission != mContactPermission);
    }

    /**
     * Same comparison as PermissionCheckOnResult but reports only a storage change, although both
     * cached flags are refreshed.
     */
    public static boolean storagePermissionChangedOnResult(Activity mActivity){
        boolean mOldStoragePermission = mStoragePermission;
        GetPermissionState(mActivity);
        return (mOldStoragePermission != mStoragePermission);
    }


    /**
     * Does nothing more when the one-time combined request fires. Otherwise, if the system says a
     * rationale should be shown, a dialog offers the settings page or a deny toast; if not,
     * contacts permission is requested directly with request code 0.
     */
    public static void ShowContactRequestPermissions(Activity mActivity){
        if(!ShowAllRequestPermissions(mActivity)){
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    Manifest.permission.READ_CONTACTS)) {
                final Activity mActivity2 = mActivity;
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                String title = mActivity.getString(R.string.permission_contacts_dialog_title);
                // These two activity types get an HTML message that embeds the bold contacts label
                // in the deny text and appends a settings note; every other activity gets a plain
                // formatted string.
                if(mActivity instanceof YouTubeVideoDetailActivity || mActivity instanceof MicroMovieActivity) {
                    String contacts = "<b><font color=#505050>" + mActivity.getString(R.string.contacts) + "</b>";
                    String message1 = mActivity.getString(R.string.permission_contacts_deny_toast, contacts);
                    String message2 = mActivity.getString(R.string.file_lost_dialog_note_msg)
                            + " " + mActivity.getString(R.string.permission_setting_description);
                    builder.setMessage(Html.fromHtml(message1 + "<p/>" + message2));
                }
                else {
                    String messenge = mActivity.getString(R.string.permission_contacts_cloud_dialog_msg,mActivity.getString(R.string.micromovie_title));
                    builder.setMessage(messenge);
                }
                builder.setTitle(title);
                builder.setCancelable(true)
                        .setPositiveButton(mActivity.getResources().getString(R.string.permission_setting_turn_on), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                callSettingPage(mActivity2);
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(mActivity.getResources().getString(R.string.deny), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String msg = mActivity2.getString(R.string.permission_contacts_deny_toast, mActivity2.getString(R.string.contacts));
                                android.widget.Toast.makeText(mActivity2.getApplicationContext(), msg, android.widget.Toast.LENGTH_SHORT).show();
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_CONTACTS}, 0);
            }
        }
    }

    /**
     * Shows the same contacts dialog as the rationale branch above without consulting the one-time
     * flag or the rationale check; any exception while building or showing it is printed and
     * swallowed.
     */
    public static void ShowContactRequestPermissionsCompulsively(Activity mActivity){
        Log.d("PermissionCheck", "ShowContactRequestPermissionsCompulsively" );
        try {
            final Activity mActivity2 = mActivity;
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            String title = mActivity.getString(R.string.permission_contacts_dialog_title);
            if(mActivity instanceof YouTubeVideoDetailActivity || mActivity instanceof MicroMovieActivity) {
                String contacts = "<b><font color=#505050>" + mActivity.getString(R.string.contacts) + "</b>";
                String message1 = mActivity.getString(R.string.permission_contacts_deny_toast, contacts);
                String message2 = mActivity.getString(R.string.file_lost_dialog_note_msg)
                        + " " + mActivity.getString(R.string.permission_setting_description);
                builder.setMessage(Html.fromHtml(message1 + "<p/>" + message2));
            }
            else {
                String messenge = mActivity.getString(R.string.permission_contacts_cloud_dialog_msg,mActivity.getString(R.string.micromovie_title));
                builder.setMessage(messenge);
            }
            builder.setTitle(title);
            builder.setCancelable(true)
                    .setPositiveButton(mActivity.getResources().getString(R.string.permission_setting_turn_on), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            callSettingPage(mActivity2);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(mActivity.getResources().getString(R.string.deny), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String msg = mActivity2.getString(R.string.permission_contacts_deny_toast, mActivity2.getString(R.string.contacts));
                            android.widget.Toast.makeText(mActivity2.getApplicationContext(), msg, android.widget.Toast.LENGTH_SHORT).show();
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * If the one-time request did not fire, a rationale case goes to PermissionActivity with
     * request code 52314 instead of a dialog, and otherwise storage is requested directly with
     * request code 0.
     */
    public static void ShowStorageRequestPermissions(Activity mActivity){
        if(!ShowAllRequestPermissions(mActivity)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Intent mIntent = new Intent();
                mIntent.setClass(mActivity.getApplicationContext(),PermissionActivity.class);
                mActivity.startActivityForResult(mIntent, 52314);
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }
    }

    /**
     * Runs at most once per install: the "HasShown" flag in the private "Permission" preferences
     * is committed before any request, even when both permissions are already granted and nothing
     * is requested. Returns true only when it actually issued a request for the missing
     * permissions.
     */
    public static boolean ShowAllRequestPermissions(Activity mActivity){
        SharedPreferences mSherePrefs = mActivity.getSharedPreferences("Permission", mActivity.MODE_PRIVATE);
        boolean mHasShown = mSherePrefs.getBoolean("HasShown",false);
        if (!mHasShown){
            ArrayList<String> mList = new ArrayList<String>();
            if(!HasStoragePermission(mActivity)) {
                mList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if(!HasContactPermission(mActivity)){
                mList.add(Manifest.permission.READ_CONTACTS);
            }
            mSherePrefs.edit().putBoolean("HasShown",true).commit();
            if(mList.size() > 0 ) {
                ActivityCompat.requestPermissions(mActivity, mList.toArray(new String[mList.size()]), 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Refreshes the cache first so that on return PermissionCheckOnResult compares against the
     * state at the moment the user left.
     */
    private static void callSettingPage(Activity activity){
        GetPermissionState(activity);
        String packageName = activity.getPackageName();
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent mIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        // Extras passed to the app-details settings screen naming "permission_settings" and a
        // highlight count of 3.
        mIntent.putExtra(":settings:fragment_args_key", "permission_settings");
        mIntent.putExtra(":settings:fragment_args_key_highlight_times", 3);
        activity.startActivityForResult(mIntent,52314);
    }
}
