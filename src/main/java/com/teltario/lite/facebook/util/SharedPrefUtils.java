/*
 * Reads and writes small account settings in two private SharedPreferences files, one for
 * authorization data and one for sync settings. Keys are built by adding a suffix to the account
 * name, such as name@ID, and each write is committed synchronously before the method returns.
 */
package com.teltario.lite.facebook.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtils {
    public static final String TAG = SharedPrefUtils.class.getSimpleName();

    public static class AUTH_DATA {

        /**
         * Synchronized on the AUTH_DATA class, so the two store methods do not interleave their
         * edits.
         */
        public static synchronized void storeUserID(Context context, String accountName,
                String userID) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "com.teltario.socialnetwork.pref.AUTH_DATA", Context.MODE_PRIVATE);
            LogUtils.d(TAG, "Store authorize data of %s.", accountName);

            SharedPreferences.Editor editor = sharedPrefs.edit();
            // An account named a is stored under the key a@ID, so each account keeps its own
            // entry.
            editor.putString(accountName + "@ID", userID);
            editor.commit();
        }

        public static synchronized void storeAppID(Context context,
                String appid) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "com.teltario.socialnetwork.pref.AUTH_DATA", Context.MODE_PRIVATE);
            LogUtils.d(TAG, "Store authorize data of %s.", "@APPID");

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("com.teltario.socialnetwork.pref.AUTH_APP@APPID", appid);
            editor.commit();
        }

        /**
         * Returns an empty string when no app id has been stored.
         */
        public static String getAppID(Context context) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "com.teltario.socialnetwork.pref.AUTH_DATA", Context.MODE_PRIVATE);
            String appName = sharedPrefs.getString(
                    "com.teltario.socialnetwork.pref.AUTH_APP@APPID", "");
            return appName;
        }
    }

    public static class SYNC_SET {

        /**
         * Resets values instead of removing keys: the three flags become false and the reminder
         * time becomes -1.
         */
        public static void clearSyncSettings(Context context, String accountName) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "com.teltario.socialnetwork.pref.SYNC_SET", Context.MODE_PRIVATE);
            LogUtils.d(TAG, "Clear sync-settings of %s.", accountName);

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(accountName + "@VALID", false);
            editor.putBoolean(accountName + "@CONTACTS", false);
            editor.putBoolean(accountName + "@CANLENDER", false);
            editor.putLong(accountName + "@REMINDER_TIME", -1L);
            editor.commit();
        }
    }
}
