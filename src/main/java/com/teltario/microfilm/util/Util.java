package com.teltario.microfilm.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

/**
 * Small device and setting helpers shared by the screens.
 */
public class Util {
    private static final String TAG = "Util";
    /**
     * The ad preferences, beside "uuid_for_ad" that MicroFilmImpl keeps there.
     */
    private static final String AD_PREFERENCE = "ad_data";
    private static final String SHOW_AD_SETTING = "show_ad_setting";
    private static final String DISABLE_AD_SETTING = "disable_ad_setting";

    /**
     * Total RAM of the device in MB (1024 * 1024 bytes).
     */
    public static long getTotalMemorySize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem / (1024L * 1024L);
    }

    public static boolean isOdd(int value) {
        return (value & 1) != 0;
    }

    /**
     * True only when external storage is mounted and the app's external files dir resolves.
     */
    public static boolean storageStateCheck(Context context) {
        boolean isStorageOk = false;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                    && context.getExternalFilesDir(null) != null) {
                isStorageOk = true;
            } else {
                Log.e(TAG, "External Storage get failed, State:" + Environment.getExternalStorageState());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isStorageOk;
    }

    /**
     * Bytes free for the app on external storage, 0 when it can't be read.
     */
    public static long getAvailableSpace() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return stat.getAvailableBytes();
        } catch (Exception e) {
            Log.e(TAG, "getAvailableSpace: " + e);
            return 0;
        }
    }

    /**
     * True when the user has turned the ads off.
     */
    public static boolean isDisableADSetting(Context context) {
        return context.getSharedPreferences(AD_PREFERENCE, Context.MODE_PRIVATE)
                .getBoolean(DISABLE_AD_SETTING, false);
    }

    /**
     * Records whether any page may show ads, which tells whether the ad setting is offered at all.
     */
    public static void setShowADSetting(Context context, boolean isShow) {
        SharedPreferences preferences = context.getSharedPreferences(AD_PREFERENCE, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(SHOW_AD_SETTING, isShow).apply();
    }
}
