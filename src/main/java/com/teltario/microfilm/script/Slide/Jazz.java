/*
 * Pairs the Jazz slideshow's asset folder with its thumbnail drawable and name string.
 */
package com.teltario.microfilm.script.Slide;

import android.app.Activity;

import com.teltario.microfilm.R;

/**
 * The built-in slideshow "Jazz" (assets/slides/Jazz).
 */
public class Jazz extends BuiltInSlide {
    public Jazz(Activity activity) {
        super(activity, "slides/Jazz", R.drawable.asus_micromovie_theme_slideshow3, R.string.jazz);
    }
}
