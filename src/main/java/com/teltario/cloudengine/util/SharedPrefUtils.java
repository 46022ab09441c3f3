/*
 * Stores per-account-type values in two private SharedPreferences files, keyed as "<type>@NAME".
 * AUTH_DATA saves the expiry and user ID and reads the user ID back; SYNC_SET resets the sync
 * flags and reminder time for a type. Writes use commit, so each store has finished writing when
 * it returns.
 */
package com.teltario.cloudengine.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;

public class SharedPrefUtils {

	final public static String TAG = SharedPrefUtils.class.getSimpleName();

	public static class AUTH_DATA {

		/**
		 * Synchronized on AUTH_DATA, so this and storeUserID don't run their edits at the same
		 * time; getUserID isn't synchronized.
		 */
		public static synchronized void storeExpire(Context context,
				String type, String expire) {

			final String pref_key = "com.teltario.socialnetwork.pref."
					+ "AUTH_DATA";

			SharedPreferences pref = context.getSharedPreferences(pref_key, 0);
			LogUtils.d(TAG, "Store authorize data of %s.", type);

			SharedPreferences.Editor pref_edit = pref.edit();

			pref_edit.putString(type + "@" + "EXPIRE", expire);

			pref_edit.commit();
		}

		public static synchronized void storeUserID(Context context,
				String type, String id) {

			final String pref_key = "com.teltario.socialnetwork.pref."
					+ "AUTH_DATA";

			SharedPreferences pref = context.getSharedPreferences(pref_key, 0);

			LogUtils.d(TAG, "Store authorize data of %s.", type);

			SharedPreferences.Editor pref_edit = pref.edit();

			pref_edit.putString(type + "@" + "ID", id);

			pref_edit.commit();
		}

		public static String getUserID(Context context, String type) {

			final String pref_key = "com.teltario.socialnetwork.pref."
					+ "AUTH_DATA";

			SharedPreferences pref = context.getSharedPreferences(pref_key, 0);
			// An ID that was never stored comes back as the empty string, not null.
			String id = pref.getString(type + "@" + "ID", "");
			if (LogUtils.DEBUG) {
				// Only the logged copy is masked; the real id is returned
				String hideId = id;
				if (TextUtils.isEmpty(id)) {
					hideId = "not find";
				} else {
					StringBuilder sb = new StringBuilder(hideId);
					char[] hideChar = new char[id.length()];
					Arrays.fill(hideChar, '*');
					// The first length-5 characters are replaced by as many stars as the whole id
					// has: "123456789" has its first four characters swapped for nine stars,
					// logged as "*********56789".
					sb.replace(0, Math.max(0, id.length() - 5), new String(hideChar));
					hideId = sb.toString();
				}
				LogUtils.d(TAG, "User ID is %s.", hideId);
			}
			return id;
		}
	}

	public static class SYNC_SET {

		public static void clearSyncSettings(Context context, String type) {

			final String pref_key = "com.teltario.socialnetwork.pref."
					+ "SYNC_SET";

			SharedPreferences pref = context.getSharedPreferences(pref_key, 0);
			LogUtils.d(TAG, "Clear sync-settings of %s.", type);

			SharedPreferences.Editor pref_edit = pref.edit();

			// The keys are overwritten with false and -1 rather than removed.
			pref_edit.putBoolean(type + "@" + "VALID", false);
			pref_edit.putBoolean(type + "@" + "CONTACTS", false);
			pref_edit.putBoolean(type + "@" + "CANLENDER", false);
			pref_edit.putLong(type + "@" + "REMINDER_TIME", -1L);

			pref_edit.commit();

		}
	};

}
