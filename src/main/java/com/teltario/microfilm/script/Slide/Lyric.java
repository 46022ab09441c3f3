/*
 * Pairs the Lyric slideshow's asset folder with its thumbnail drawable and name string.
 */
package com.teltario.microfilm.script.Slide;

import android.app.Activity;

import com.teltario.microfilm.R;

/**
 * The built-in slideshow "Lyric" (assets/slides/Lyric).
 */
public class Lyric extends BuiltInSlide {
    public Lyric(Activity activity) {
        super(activity, "slides/Lyric", R.drawable.asus_micromovie_theme_slideshow4, R.string.lyric);
    }
}
