/*
 * Reads and watches the device's analytics opt-in flag: in secure settings on Android N and newer,
 * in system settings on older releases. On older releases the key is not a literal but the value
 * of a hidden settings field, which get finds by reflection. get's results tell callers whether
 * that field is absent (a sentinel) or holds null (an empty string). Failures are caught, so
 * callers get false, no observer, or the sentinel instead of an exception.
 */
package com.teltario.microfilm.GoogleAnalytics;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;

public class AnalyticsSettings {
    /**
     * return value：
     * a.true：Opt-in Analytics
     * b.false：Opt-out Analytics
     */
    public static boolean getEnableAsusAnalytics(Context mContext) {
        boolean isUserEnable = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The flag counts as on only when it equals 1. A missing setting reads as the
                // default 0, and any exception, such as from a null context, gives false.
                isUserEnable = Settings.Secure.getInt(mContext.getContentResolver(), "asus_analytics", 0) == 1;
            } else {
                isUserEnable = Settings.System.getInt(mContext.getContentResolver(), get("ASUS_ANALYTICS"), 0) == 1;
            }
        } catch (Exception e) {
            isUserEnable = false;
        }
        return isUserEnable;
    }

    public static void registerContentObserver(Context mContext, ContentObserver mContentObserver) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri mUri = Settings.Secure.getUriFor("asus_analytics");
                if (mUri != null) {
                    // notifyForDescendants is false, so only changes to this exact settings URI
                    // reach the observer.
                    mContext.getContentResolver().registerContentObserver(mUri, false, mContentObserver);
                }
            } else {
                // An empty name means the field exists but holds null, so there is nothing to
                // observe. Exceptions from either branch are dropped silently.
                if (get("ASUS_ANALYTICS").equals("")) {
                    Log.w("Google Analytics", "NoregisterContentObserver");
                } else {
                    mContext.getContentResolver().registerContentObserver(Settings.System.getUriFor(get("ASUS_ANALYTICS")), false, mContentObserver);
                }
            }
        } catch (Exception e) {
        }
    }

    public static String get(String key) {
        String temp = null;
        try {
            Field tField;
            // On N and newer the field is looked up in Settings.Secure first and, on failure, in
            // Settings.System. Older releases look only in Settings.System.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tField = Class.forName("android.provider.Settings$Secure").getDeclaredField(key);
            } else {
                tField = Class.forName("android.provider.Settings$System").getDeclaredField(key);
            }
            // setAccessible lets non-public fields be read. get(null) works only on static fields;
            // anything else throws into the catch.
            tField.setAccessible(true);
            temp = (String) tField.get(null);
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Field tField = Class.forName("android.provider.Settings$System").getDeclaredField(key);
                    tField.setAccessible(true);
                    temp = (String) tField.get(null);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    // The sentinel means no readable field was found. It differs from the empty
                    // string returned for a field that holds null.
                    return "NONE_ASUS_DEVICE";
                }
            } else {
                return "NONE_ASUS_DEVICE";
            }
        }
        // Make sure we don't return null.
        return temp != null ? temp : "";
    }
}
