/*
 * Provides thin logging helpers that prefix every tag with a fixed string and format messages with
 * printf-style arguments. Formatting goes through a reusable Formatter kept per thread, so
 * repeated calls do not allocate a new builder and threads never share one.
 */
package com.teltario.lite.facebook.util;

import android.os.Build;
import android.util.Log;

import java.util.Formatter;

public class LogUtils {
    /**
     * True only on builds whose type is userdebug.
     */
    public static final boolean DEBUG = Build.TYPE.equals("userdebug");
    private static String TAG = "CloudEngine -";

    private static final ThreadLocal<ReusableFormatter> mThreadLocalFormatter =
            new ThreadLocal<ReusableFormatter>() {
                @Override protected ReusableFormatter initialValue() {
                    return new ReusableFormatter();
                }
            };

    public static String format(String msg, Object... args) {
        ReusableFormatter formatter = mThreadLocalFormatter.get();
        return formatter.format(msg, args);
    }

    public static void d(String caller, String msg) {
        // The tag is the prefix joined to the caller, so caller Sync gives CloudEngine -Sync.
        Log.d(TAG + caller, msg);
    }

    public static void d(String caller, String msg, Object... args) {
        Log.d(TAG + caller, format(msg, args));
    }

    public static void i(String caller, String msg) {
        Log.i(TAG + caller, msg);
    }

    private static class ReusableFormatter {

        private final StringBuilder mBuilder;
        private final Formatter mFormatter;

        public ReusableFormatter() {
            mBuilder = new StringBuilder();
            mFormatter = new Formatter(mBuilder);
        }

        /**
         * Clearing the builder after copying its text out keeps this message out of the next
         * call's result.
         */
        public String format(String msg, Object... args) {
            mFormatter.format(msg, args);
            String s = mBuilder.toString();
            mBuilder.setLength(0);
            return s;
        }
    }
}
