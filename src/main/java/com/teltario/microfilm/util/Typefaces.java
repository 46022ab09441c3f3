/*
 * Caches typefaces in one static map keyed by asset name or file path, so each font is made once
 * and shared by every caller. A load that throws is logged, returns null and is not cached, so the
 * next call tries again.
 */
package com.teltario.microfilm.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

/**
 * Typefaces made once per asset name or file path and shared after that. A font that can't be
 * loaded gives null, which leaves a view on its default font.
 */
public class Typefaces {
    private static final String TAG = "Typefaces";
    /**
     * Asset names and file paths share this map, so an asset and a file given by the same string
     * share one entry.
     */
    private static final HashMap<String, Typeface> sCache = new HashMap<String, Typeface>();

    public static Typeface get(Context context, String assetPath) {
        return getFromAsset(context, assetPath);
    }

    public static Typeface getFromAsset(Context context, String assetPath) {
        // The lock spans the look-up and the load, so two threads never create the same typeface
        // twice.
        synchronized (sCache) {
            Typeface typeface = sCache.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                    sCache.put(assetPath, typeface);
                } catch (Exception e) {
                    Log.e(TAG, "Could not get typeface '" + assetPath + "': " + e);
                }
            }
            return typeface;
        }
    }

    public static Typeface getFromPath(String path) {
        synchronized (sCache) {
            Typeface typeface = sCache.get(path);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromFile(path);
                    sCache.put(path, typeface);
                } catch (Exception e) {
                    Log.e(TAG, "Could not get typeface '" + path + "': " + e);
                }
            }
            return typeface;
        }
    }
}
