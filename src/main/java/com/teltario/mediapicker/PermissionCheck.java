/*
 * Tracks and requests the storage-write and contacts-read runtime permissions for an activity. Two
 * static flags cache the last granted state. GetPermissionState refreshes them, and
 * CheckPermissionResult and PermissionCheckOnResult snapshot the flags, refresh them and report
 * whether either one changed. ShowAllRequestPermissions asks for every missing permission only the
 * first time, recorded by a flag in a private preferences file. The contact and storage request
 * methods run their own flows only when that batch request did not fire. A storage denial opens a
 * separate permission activity, and a contacts denial gives a toast or a dialog leading to the
 * system app-details settings page.
 */
package com.teltario.mediapicker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;

public class PermissionCheck {

    /**
     * Cached results of the last GetPermissionState call; both stay false until it first runs.
     */
    private static boolean mStoragePermission = false;
    private static boolean mContactPermission = false;
    /**
     * One request code is used both for the permission activity and for the settings page, so the
     * caller's onActivityResult sees the same code for either return.
     */
    private static final int REQUEST_TO_APP_DETAIL_PAGE = 52314;
    /**
     * Kept static so a later call can tell whether a dialog is already up and either keep it or
     * dismiss it before building a new one.
     */
    private static AlertDialog mContactsPermissionDialog =  null;

    /**
     * Refreshes both cached flags from the system; the change-detecting methods compare against
     * whatever this last stored.
     */
    public static void GetPermissionState(Activity mActivity) {
        mStoragePermission = ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        mContactPermission = ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Queries the system directly and leaves the cached flag untouched.
     */
    public static boolean HasContactPermission(Activity mActivity) {
        return ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean HasStoragePermission(Activity mActivity) {
        return ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Takes the parallel arrays from a permission-request result, where index i of grantResults
     * belongs to permissions[i]. It returns true only when no storage denial occurred and a
     * refresh changed a cached flag. Example: cached storage is false, the user grants storage and
     * denies contacts; no page opens, the toast shows, the refresh sets storage true, and the
     * method returns true.
     */
    public static boolean CheckPermissionResult(Activity mActivity, String[] permissions, int[] grantResults){
        boolean mShowContactsToast = false;
        boolean mJumpToForcePage = false;
        // Snapshots are taken before any refresh so the comparison at the end sees the earlier
        // state.
        final boolean mOldStoragePermission = mStoragePermission;
        final boolean mOldContactPermission = mContactPermission;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED){ // give -1
                if (permissions[i].equals(Manifest.permission.READ_CONTACTS)){
                    mShowContactsToast = true;
                } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    // Each denied storage entry starts the permission activity in the other
                    // package, with the shared request code.
                    Intent mIntent = new Intent();
                    mIntent.setClassName("com.teltario.microfilm", "com.teltario.microfilm.app.PermissionActivity");
                    mActivity.startActivityForResult(mIntent, REQUEST_TO_APP_DETAIL_PAGE);
                    mJumpToForcePage = true;
                }
            }
        }
        // The contacts toast is suppressed when the storage page has been opened, so the user sees
        // only that page.
        if (!mJumpToForcePage && mShowContactsToast){
            // String resources are looked up by name at runtime, so these names must exist in the
            // app's package; the "contacts" string fills the format argument of the toast text.
            String msg = mActivity.getString(
                    mActivity.getApplicationContext().getResources().getIdentifier("permission_contacts_deny_toast", "string",
                            mActivity.getApplicationContext().getPackageName()),
                    mActivity.getString(mActivity.getApplicationContext().getResources().getIdentifier("contacts", "string",
                            mActivity.getApplicationContext().getPackageName())));
            Toast.makeText(mActivity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
        if (!mJumpToForcePage){
            GetPermissionState(mActivity);
            return (mOldStoragePermission != mStoragePermission)
                    || (mOldContactPermission != mContactPermission);
        }
        // When the storage page was opened the cache is not refreshed, leaving the old state in
        // place for PermissionCheckOnResult to compare against later.
        return false;
    }

    /**
     * Refreshes the cache and returns true if either permission differs from the cached value.
     * Because callSettingPage refreshes just before leaving, a return from settings is compared
     * against the state at launch.
     */
    public static boolean PermissionCheckOnResult(Activity mActivity) {
        final boolean mOldStoragePermission = mStoragePermission;
        final boolean mOldContactPermission = mContactPermission;
        GetPermissionState(mActivity);

        return (mOldStoragePermission != mStoragePermission)
                || (mOldContactPermission != mContactPermission);
    }

    /**
     * Builds the contacts explanation dialog only when the one-time batch request did not fire on
     * this call.
     */
    public static void ShowContactRequestPermissions(final Activity mActivity) {
        if (!ShowAllRequestPermissions(mActivity)) {
            if (mContactsPermissionDialog != null) {
                // A dialog already showing for this same activity is kept as it is. One still
                // showing for a different activity is dismissed before the new one is built.
                if (mContactsPermissionDialog.getOwnerActivity() == mActivity && mContactsPermissionDialog.isShowing()) {
                    return;
                } else if (mContactsPermissionDialog.isShowing()) {
                    mContactsPermissionDialog.dismiss();
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            String title = mActivity.getString(
                    mActivity.getApplicationContext().getResources().getIdentifier("permission_contacts_dialog_title", "string",
                            mActivity.getApplicationContext().getPackageName()));
            // The message is formatted with the app title string as its argument.
            String messenge = mActivity.getString(
                    mActivity.getApplicationContext().getResources().getIdentifier("permission_contacts_cloud_dialog_msg", "string",
                            mActivity.getApplicationContext().getPackageName()),
                    mActivity.getString(mActivity.getApplicationContext().getResources().getIdentifier("micromovie_title", "string",
                            mActivity.getApplicationContext().getPackageName())));
            builder.setTitle(title);
            builder.setMessage(messenge);
            builder.setCancelable(true);

            // The button text is given as the resource id found by name.
            builder.setPositiveButton(
                    mActivity.getApplicationContext().getResources().getIdentifier("permission_setting_turn_on", "string",
                            mActivity.getApplicationContext().getPackageName()),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens the app-details settings page, which also refreshes the cache
                            // first.
                            callSettingPage(mActivity);
                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton(
                    mActivity.getApplicationContext().getResources().getIdentifier("deny", "string",
                            mActivity.getApplicationContext().getPackageName()),
                    new DialogInterface.OnClickListener() {
                        // Deny shows the same toast that CheckPermissionResult shows for a
                        // contacts denial.
                        public void onClick(DialogInterface dialog, int id) {
                            String msg = mActivity.getString(
                                    mActivity.getApplicationContext().getResources().getIdentifier("permission_contacts_deny_toast", "string",
                                            mActivity.getApplicationContext().getPackageName()),
                                    mActivity.getString(mActivity.getApplicationContext().getResources().getIdentifier("contacts", "string",
                                            mActivity.getApplicationContext().getPackageName())));
                            Toast.makeText(mActivity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

                            dialog.cancel();
                        }
                    });
            // Stored statically so the next call can detect this dialog.
            mContactsPermissionDialog = builder.create();
            mContactsPermissionDialog.show();
        }
    }

    /**
     * Runs only when the batch request did not fire. If the system reports that a rationale should
     * be shown, the permission activity opens. Otherwise the system dialog is requested directly
     * with request code 0.
     */
    public static void ShowStorageRequestPermissions(final Activity mActivity) {
        if (!ShowAllRequestPermissions(mActivity)){
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show the explanation page for the storage permission
                Intent mIntent = new Intent();
                mIntent.setClassName("com.teltario.microfilm", "com.teltario.microfilm.app.PermissionActivity");
                mActivity.startActivityForResult(mIntent, REQUEST_TO_APP_DETAIL_PAGE);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }
    }

    /**
     * Returns true only when it actually sent a request. Example: first call with storage granted
     * and contacts missing builds [READ_CONTACTS], sets the flag, requests it and returns true;
     * every later call returns false.
     */
    public static boolean ShowAllRequestPermissions(Activity mActivity){
        // commit below writes synchronously, so the flag is on disk before the request dialog
        // appears.
        SharedPreferences mSherePrefs = mActivity.getSharedPreferences("Permission", Activity.MODE_PRIVATE);
        boolean mHasShown = mSherePrefs.getBoolean("HasShown", false);
        if (!mHasShown){
            ArrayList<String> mList = new ArrayList<>();
            if (!HasStoragePermission(mActivity)) {
                mList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!HasContactPermission(mActivity)){
                mList.add(Manifest.permission.READ_CONTACTS);
            }

            // The flag is stored before requesting, so all permissions are requested only once
            mSherePrefs.edit().putBoolean("HasShown", true).commit();
            // With nothing missing the method returns false, yet the flag is already set, so the
            // batch never runs again.
            if (mList.size() > 0){
                // Request code 0 is shared with the storage request, so results are told apart by
                // the permissions array.
                ActivityCompat.requestPermissions(mActivity,
                        mList.toArray(new String[mList.size()]),
                        0);
                return true;
            }

        }
        return false;
    }

    /**
     * Refreshes the cache before leaving so the comparison on return starts from the state at
     * launch. The "package:" URI points the settings screen at this app.
     */
    private static void callSettingPage(Activity activity) {
        GetPermissionState(activity);
        final String packageName = activity.getPackageName();
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent mIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        activity.startActivityForResult(mIntent, REQUEST_TO_APP_DETAIL_PAGE);
    }
}
