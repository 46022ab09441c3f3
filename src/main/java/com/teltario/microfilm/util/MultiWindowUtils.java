/*
 * Works out what fraction of the physical screen the activity's window fills and sets the
 * fullscreen flag to match; it also maps the system font scale to a step index. The window metrics
 * are compared with the real display metrics along the split axis, and the nearest entry in a
 * fixed ratio table is returned as a code. updateStatusBar(Activity) hides the status bar only
 * when that code is 3, the full-size entry.
 */
package com.teltario.microfilm.util;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.teltario.microfilm.mydraft.DraftUtils;

public class MultiWindowUtils {
    /**
     * Fractions of the real screen, looked up by index: 0 → 0.6, 1 → 0.5, 2 → 0.3, 3 → full size.
     * The code returned is the index, except that a half-size window in landscape returns 6.
     */
    private final static float[] SCREENSIZERATIOS = {
            0.6f,
            0.5f,
            0.3f,
            1,
    };


    /**
     * Below API level N it skips measuring and reports 3, the full-size code.
     */
    public static int calculateMultiWindowRatio (Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
           if (DraftUtils.isLandscape(activity.getApplicationContext())) {
               return judgeWindowSize(activity,true);
            } else {
               return judgeWindowSize(activity,false);
           }
        } else {
            return 3;
        }
    }

    /**
     * getMetrics gives the size available to the app window and getRealMetrics gives the whole
     * display, so their quotient is the occupied fraction: width in landscape, height in portrait.
     * Example: a portrait window 1150 px tall on a 2300 px display gives 0.5, nearest index 1, and
     * returns 1. The same fraction in landscape returns 6.
     */
    private static int judgeWindowSize (Activity activity, boolean isLandscape){
        DisplayMetrics outMetrics = new DisplayMetrics();
        DisplayMetrics outMetricsRe = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(outMetricsRe);

        float rate;
        if (isLandscape) {
            rate = (float) outMetrics.widthPixels / outMetricsRe.widthPixels;
        } else {
            rate = (float) outMetrics.heightPixels / outMetricsRe.heightPixels;
        }

        //Find the index of the closest screen ratio
        int ratio = -1;
        // Starts above any possible difference so the first entry always sets it. The comparison
        // is strict, so on a tie the earlier index wins.
        float min = 99f;
        for (int i = 0 ; i < SCREENSIZERATIOS.length; i++) {
            float diff = Math.abs(SCREENSIZERATIOS[i] - rate);
            if (min > diff) {
                min = diff;
                ratio = i;
            }
        }
        //a 1/2 layout in landscape gets its own value
        int value;
        if (ratio == 1) {
            if (isLandscape) value = 6;
            else value = ratio;
        } else {
            value = ratio;
        }
        return value;
    }

    public static void updateStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Only the full-size code hides the status bar; any split size shows it again.
            if (MultiWindowUtils.calculateMultiWindowRatio(activity) == 3) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Sets or clears FLAG_FULLSCREEN directly, whatever the API level or window size. isShow true
     * clears the flag so the status bar appears.
     */
    public static void updateStatusBar (Activity activity, boolean isShow) {
        if (isShow) {
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setAttributes(attrs);
        } else {
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attrs);
        }
    }

    public static int calculateFontSize(Activity activity) {
        // The font scale falls back to 1 when the setting is absent, which maps to 0.
        float fontSize = android.provider.Settings.System.getFloat(activity.getContentResolver(),
                Settings.System.FONT_SCALE, 1);
        fontSize *= 100;
        int rate = -1;

        // The scale times 100 is truncated. Only exactly 100, 115, 130 and 145 map to 0–3;
        // anything else, such as 0.85, returns -1.
        switch ((int) fontSize) {
            case 100:
                rate = 0;
                break;
            case 115:
                rate = 1;
                break;
            case 130:
                rate = 2;
                break;
            case 145:
                rate = 3;
                break;
        }
        return rate;
    }

}
