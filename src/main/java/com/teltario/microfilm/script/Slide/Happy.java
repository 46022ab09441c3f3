/*
 * Pairs the Happy slideshow's asset folder with its thumbnail drawable and name string.
 */
package com.teltario.microfilm.script.Slide;

import android.app.Activity;

import com.teltario.microfilm.R;

/**
 * The built-in slideshow "Happy" (assets/slides/Happy).
 */
public class Happy extends BuiltInSlide {
    public Happy(Activity activity) {
        super(activity, "slides/Happy", R.drawable.asus_micromovie_theme_slideshow2, R.string.happy);
    }
}
