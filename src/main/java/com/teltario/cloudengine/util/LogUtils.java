/*
 * Logs to logcat under a tag made of "CloudEngine -" plus the caller's name, and formats
 * printf-style messages with one reusable Formatter per thread instead of a new builder per call.
 */
package com.teltario.cloudengine.util;

import android.os.Build;
import android.util.Log;

import java.util.Formatter;

public class LogUtils {
    // For debug
    public static final boolean DEBUG = Build.TYPE.equals("userdebug");

    // Debug tag
    private static String TAG = "CloudEngine -";

    private static class ReusableFormatter {
        private final StringBuilder mBuilder;
        private final Formatter mFormatter;

        public ReusableFormatter() {
            mBuilder = new StringBuilder();
            mFormatter = new Formatter(mBuilder);
        }

        public String format(String msg, Object... args) {
            mFormatter.format(msg, args);
            String value = mBuilder.toString();
            // Clearing the builder after each read stops the next message from being appended to
            // this one.
            mBuilder.setLength(0);
            return value;
        }
    }

    /**
     * ThreadLocal gives each thread its own formatter, since StringBuilder and Formatter are not
     * synchronized.
     */
    private static final ThreadLocal<ReusableFormatter> mThreadLocalFormatter = new ThreadLocal<ReusableFormatter>() {
        @Override
        protected ReusableFormatter initialValue() {
            return new ReusableFormatter();
        }
    };

    public static String format(String msg, Object... args) {
        ReusableFormatter formatter = mThreadLocalFormatter.get();
        return formatter.format(msg, args);
    }

    /**
     * Without args the message is logged as given, so a literal % needs no escaping here.
     */
    public static void d(String caller, String msg) {
        Log.d(TAG + caller, msg);
    }

    public static void d(String caller, String msg, Object... args) {
        Log.d(TAG + caller, format(msg, args));
    }

    public static void i(String caller, String msg) {
        Log.i(TAG + caller, msg);
    }
}
