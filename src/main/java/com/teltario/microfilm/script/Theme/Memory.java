/*
 * Pairs the Memory theme's asset folder with its thumbnail drawable and name string.
 */
package com.teltario.microfilm.script.Theme;

import android.app.Activity;

import com.teltario.microfilm.R;

/**
 * The built-in theme "Memory" (assets/themes/Memory).
 */
public class Memory extends BuiltInTheme {
    public Memory(Activity activity) {
        super(activity, "themes/Memory", R.drawable.asus_micromovie_theme_theme5, R.string.memory);
    }
}
