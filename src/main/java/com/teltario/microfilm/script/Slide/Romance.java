/*
 * Pairs this Romance slideshow's asset folder with its thumbnail drawable and name string for
 * BuiltInSlide.
 */
package com.teltario.microfilm.script.Slide;

import android.app.Activity;

import com.teltario.microfilm.R;

/**
 * The built-in slideshow "Romance" (assets/slides/Romance).
 */
public class Romance extends BuiltInSlide {
    public Romance(Activity activity) {
        super(activity, "slides/Romance", R.drawable.asus_micromovie_theme_slideshow5, R.string.romance);
    }
}
