/*
 * Reads device facts used for ad targeting. Build properties are captured once in static fields
 * when the class loads, and small helpers return the voice-capability label, the brand and the SDK
 * level.
 */
package com.teltario.bannersdk;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

public class DeviceUtils {

    public static final String SYSPROP_ASUS_SKU = SystemPropertiesReflection.get("ro.build.asus.sku");

    public static final String SYSPROP_ASUS_VERSION = SystemPropertiesReflection
            .get("ro.build.asus.version");

    public static final String SYSPROP_BUILD_PRODUCT = SystemPropertiesReflection
            .get("ro.build.product");

    public static final String SYSPROP_PRODUCT_DEVICE = SystemPropertiesReflection
            .get("ro.product.device");

    public static final String SYSPROP_CPU_ABILIST = SystemPropertiesReflection
            .get("ro.product.cpu.abilist");

    public static final String SYSPROP_CPU_ABI = SystemPropertiesReflection
            .get("ro.product.cpu.abi");

    public static final String SYSPROP_CPU_ABI2 = SystemPropertiesReflection
            .get("ro.product.cpu.abi2");

    /**
     * Upper-cased with the default locale when the class loads.
     */
    public static final String SYSPROP_COUNTRY_CODE = SystemPropertiesReflection.get("ro.config.versatility").toUpperCase();

    /**
     * Returns a label, not a boolean: "phone" when the framework's config_voice_capable flag is
     * true, otherwise "tablet". If the resource is missing, getIdentifier yields 0, getBoolean
     * throws, and the result is "tablet".
     */
    public static String isVoiceCapable(Context context) {
        int vid = Resources.getSystem().getIdentifier("config_voice_capable", "bool", "android");
        boolean voiceCapable = false;
        try {
            voiceCapable = context.getResources().getBoolean(vid);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return voiceCapable ? "phone" : "tablet";
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

}
