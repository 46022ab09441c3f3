/*
 * Pairs the Graceful slideshow's asset folder with its thumbnail drawable and name string for
 * BuiltInSlide.
 */
package com.teltario.microfilm.script.Slide;

import android.app.Activity;

import com.teltario.microfilm.R;

/**
 * The built-in slideshow "Graceful" (assets/slides/Graceful).
 */
public class Graceful extends BuiltInSlide {
    public Graceful(Activity activity) {
        super(activity, "slides/Graceful", R.drawable.asus_micromovie_theme_slideshow1, R.string.graceful);
    }
}
