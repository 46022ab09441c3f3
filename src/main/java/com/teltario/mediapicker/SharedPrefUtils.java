/*
 * Reads and writes single string values for the picker's spinner, FaceBook, drive and add-cloud
 * choices. Each value lives in its own private preferences file under a key of the same name.
 * Getters return an empty string when nothing has been stored, and the synchronized store methods
 * write synchronously with commit.
 */
package com.teltario.mediapicker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared preference utils
 */
public class SharedPrefUtils {

    public static final String TAG = SharedPrefUtils.class.getSimpleName();

    /**
     * Synchronized on the class, so concurrent stores run one after another; commit blocks until
     * the value is written.
     */
    public synchronized static void storeSpinnerSelected(Context context, String status) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("picker_spinner_Selected", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("picker_spinner_Selected", status);
        editor.commit();
    }

    /**
     * Returns "" when no value has been stored yet.
     */
    public static String getSpinnerSelected(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("picker_spinner_Selected", Context.MODE_PRIVATE);
        String status = sharedPreferences.getString("picker_spinner_Selected", "");
        return status;
    }

    /**
     * Returns "" unless something has written this file and key.
     */
    public static String getFacebookSelected(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("picker_facebook_Selected", Context.MODE_PRIVATE);
        String status = sharedPreferences.getString("picker_facebook_Selected", "");
        return status;
    }

    /**
     * Returns "" unless something has written this file and key.
     */
    public static String getDriveSelected(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("picker_drive_Selected", Context.MODE_PRIVATE);
        String status = sharedPreferences.getString("picker_drive_Selected", "");
        return status;
    }

    /**
     * Same pattern as storeSpinnerSelected, in its own file and key.
     */
    public synchronized static void storeAddCloudSelected(Context context, String status) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("picker_add_cloud_Selected", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("picker_add_cloud_Selected", status);
        editor.commit();
    }

    /**
     * Returns "" when no value has been stored yet.
     */
    public static String getAddCloudSelected(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("picker_add_cloud_Selected", Context.MODE_PRIVATE);
        String status = sharedPreferences.getString("picker_add_cloud_Selected", "");
        return status;
    }

}
