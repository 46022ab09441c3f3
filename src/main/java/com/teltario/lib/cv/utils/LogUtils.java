package com.teltario.lib.cv.utils;

import android.util.Log;

/**
 * Log helpers of the content vendor; every tag is prefixed with "CV - ".
 */
public class LogUtils {
    private static final String TAG = "CV - ";

    public static void d(String caller, String msg) {
        Log.d(TAG + caller, msg);
    }

    public static void i(String caller, String msg) {
        Log.i(TAG + caller, msg);
    }

    public static void w(String caller, String msg) {
        Log.w(TAG + caller, msg);
    }

    public static void e(String caller, String msg) {
        Log.e(TAG + caller, msg);
    }
}
