/*
 * Pairs the Life theme's asset folder with its thumbnail drawable and name string.
 */
package com.teltario.microfilm.script.Theme;

import android.app.Activity;

import com.teltario.microfilm.R;

/**
 * The built-in theme "Life" (assets/themes/Life).
 */
public class Life extends BuiltInTheme {
    public Life(Activity activity) {
        super(activity, "themes/Life", R.drawable.asus_micromovie_theme_theme1, R.string.life);
    }
}
