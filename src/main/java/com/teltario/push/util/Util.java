/*
 * Reports an ASUS device by looking up the ASUS_ANALYTICS field in Settings.System through
 * reflection; any lookup exception yields false.
 */
package com.teltario.push.util;

import java.lang.reflect.Field;

public class Util {
	
	public static boolean isAsusDevice() {
        boolean isAsus = true;
        try {
            Class<?> clz = Class.forName("android.provider.Settings$System");
            Field field = clz.getDeclaredField("ASUS_ANALYTICS");
            field.setAccessible(true);
        } catch(Exception e) {
            isAsus = false;
        }
        return isAsus;
    }
}
