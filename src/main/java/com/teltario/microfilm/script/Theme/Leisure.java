/*
 * Pairs the Leisure theme's asset folder with its thumbnail drawable and name string for
 * BuiltInTheme.
 */
package com.teltario.microfilm.script.Theme;

import android.app.Activity;

import com.teltario.microfilm.R;

/**
 * The built-in theme "Leisure" (assets/themes/Leisure).
 */
public class Leisure extends BuiltInTheme {
    public Leisure(Activity activity) {
        super(activity, "themes/Leisure", R.drawable.asus_micromovie_theme_theme2, R.string.leisure);
    }
}
