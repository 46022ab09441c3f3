package com.teltario.push.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Reads the app's application meta-data from AndroidManifest.xml.
 */
public class ManifestUtil {

    /**
     * Returns the value of the meta-data entry named key, as a string. A missing entry (or no
     * meta-data at all) throws Resources.NotFoundException.
     */
    public static String getApplicationData(Context context, String key) {
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (metaData == null || metaData.get(key) == null) {
            throw new Resources.NotFoundException("No meta-data " + key + " in AndroidManifest.xml");
        }

        return String.valueOf(metaData.get(key));
    }
}
