package com.teltario.bannersdk;

import com.teltario.microfilm.app.AsusSystemProperties;

/**
 * System properties for the banner SDK. The reading itself (reflection on the hidden
 * android.os.SystemProperties) is the app's AsusSystemProperties.
 */
public class SystemPropertiesReflection {

    /**
     * Never null: an unset or unreadable property gives "".
     */
    public static String get(String key) {
        return AsusSystemProperties.get(key, "");
    }

    /**
     * Reads a property as SystemProperties.getBoolean does: y, yes, 1, true or on give true;
     * n, no, 0, false or off give false; anything else, or no value, gives def.
     */
    public static boolean getBoolean(String key, boolean def) {
        String value = get(key);
        switch (value) {
            case "y":
            case "yes":
            case "1":
            case "true":
            case "on":
                return true;
            case "n":
            case "no":
            case "0":
            case "false":
            case "off":
                return false;
            default:
                return def;
        }
    }
}
