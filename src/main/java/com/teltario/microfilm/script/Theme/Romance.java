/*
 * Pairs this Romance theme's asset folder with its thumbnail drawable and name string for
 * BuiltInTheme.
 */
package com.teltario.microfilm.script.Theme;

import android.app.Activity;

import com.teltario.microfilm.R;

/**
 * The built-in theme "Romance" (assets/themes/Romance).
 */
public class Romance extends BuiltInTheme {
    public Romance(Activity activity) {
        super(activity, "themes/Romance", R.drawable.asus_micromovie_theme_theme4, R.string.romance);
    }
}
