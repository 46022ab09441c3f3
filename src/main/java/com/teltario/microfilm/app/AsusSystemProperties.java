package com.teltario.microfilm.app;

import android.text.TextUtils;

/**
 * System properties by key, read through MainActivity.AsusSystemProperties (reflection on the
 * hidden android.os.SystemProperties).
 */
public class AsusSystemProperties {

    /**
     * Returns def when the property is unset or empty, or when it can't be read.
     */
    public static String get(String key, String def) {
        String prop = MainActivity.AsusSystemProperties.get(key);
        return TextUtils.isEmpty(prop) ? def : prop;
    }
}
