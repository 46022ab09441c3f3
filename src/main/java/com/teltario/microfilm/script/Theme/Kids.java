/*
 * Pairs the Kids theme's asset folder with its thumbnail drawable and name string for
 * BuiltInTheme.
 */
package com.teltario.microfilm.script.Theme;

import android.app.Activity;

import com.teltario.microfilm.R;

/**
 * The built-in theme "Kids" (assets/themes/Kids).
 */
public class Kids extends BuiltInTheme {
    public Kids(Activity activity) {
        super(activity, "themes/Kids", R.drawable.asus_micromovie_theme_theme6, R.string.kids);
    }
}
