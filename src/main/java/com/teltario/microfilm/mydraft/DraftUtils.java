package com.teltario.microfilm.mydraft;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Screen and device checks that pick the card layouts of the draft, moments, my-work and
 * inspiration lists.
 */
public class DraftUtils {
    /**
     * Model name of the 6.8-inch ZenFone 3 Ultra, whose share grids get extra room.
     */
    private static final String Z3_ULTRA_MODEL = "ASUS_A001";

    private static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(mDisplayMetrics);
        return mDisplayMetrics;
    }

    /**
     * Screen diagonal in whole inches, rounded.
     */
    public static long getDeviceInch(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return Math.round(Math.sqrt(width * width + height * height));
    }

    public static boolean isTablet(Context context) {
        DisplayMetrics mDisplayMetrics = getDisplayMetrics(context);

        // A tablet is an xlarge screen, or one whose width in dp is at least 800 in landscape or
        // 600 in portrait. For example, 1920 px at density 2.0 is 960 dp.
        return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                || (isLandscape(context) ?
                (mDisplayMetrics.widthPixels / mDisplayMetrics.density >= 800) :
                (mDisplayMetrics.widthPixels / mDisplayMetrics.density >= 600));

    }

    public static boolean isLandscape(Context context) {
        DisplayMetrics mDisplayMetrics = getDisplayMetrics(context);

        // A square display counts as portrait.
        return (mDisplayMetrics.widthPixels > mDisplayMetrics.heightPixels);
    }

    public static boolean isAsusZ3Ultra(Context context) {
        return Z3_ULTRA_MODEL.equalsIgnoreCase(Build.MODEL) || Z3_ULTRA_MODEL.equalsIgnoreCase(Build.DEVICE);
    }
}
