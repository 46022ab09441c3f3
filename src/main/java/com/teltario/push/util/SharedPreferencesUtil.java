/*
 * Stores registration IDs and push and update flags in the app's default SharedPreferences. Each
 * getter returns a fixed default when its key is absent. Each setter writes with commit(), which
 * blocks the calling thread until the value is saved.
 */
package com.teltario.push.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teltario.push.bean.Message;

public class SharedPreferencesUtil {
		
	private static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static String getGCMRegisterId(Context context) {
		// Returns an empty string when no ID was ever stored.
		String result = getSharedPreferences(context).getString("default_gcm_id", "");
		return result;
	}
	
	public static void setGCMRegisterId(Context context, String id) {
		getSharedPreferences(context).edit().putString("default_gcm_id", id).commit();
	}
	
	public static String getBackendRegisterId(Context context) {
		String result = getSharedPreferences(context).getString("default_register_id", "");
		return result;
	}
	
	public static void setBackendRegisterId(Context context, String id) {
		getSharedPreferences(context).edit().putString("default_register_id", id).commit();
	}
	
	/**
	 * Defaults to false when the key is absent.
	 */
	public static boolean isBetaUser(Context context) {
		boolean result = getSharedPreferences(context).getBoolean("beta_key", false);
		return result;
	}

	public static void setBetaUser(Context context, boolean isBetaUser) {
		getSharedPreferences(context).edit().putBoolean("beta_key", isBetaUser).commit();
	}
	
	public static String getCountry(Context context) {
		String result = getSharedPreferences(context).getString("country_key", "");
		return result;
	}
	
	public static boolean isNeedUpdateInfo(Context context) {
		// Defaults to true, so a fresh install reports that its info needs updating.
		boolean result = getSharedPreferences(context).getBoolean("need_update_info", true);
		return result;
	}

	public static void setNeedUpdateInfo(Context context, boolean needupdateinfo) {
		getSharedPreferences(context).edit().putBoolean("need_update_info", needupdateinfo).commit();
	}
		
	public static boolean isPushEnable(Context context) {
		return isPushEnable(context, null);
	}
	
	/**
	 * A type gets its own key: type X reads "push_enable_key_X" using toString(). This per-type
	 * key is independent of the global key, and both default to true.
	 */
	public static boolean isPushEnable(Context context, Message.MessageType type) {
		boolean result;
		if ((type == null) || (type == Message.MessageType.NONE)) {
			result = getSharedPreferences(context).getBoolean("push_enable_key", true);
		} else {
			result = getSharedPreferences(context).getBoolean("push_enable_key" + "_" + type.toString(), true);
		}
		
		return result;
	}
		
	/**
	 * Removes every key in the default preferences file, so every getter above returns its default
	 * again.
	 */
	public static void clear(Context context) {
		getSharedPreferences(context).edit().clear().commit();
	}	
}
