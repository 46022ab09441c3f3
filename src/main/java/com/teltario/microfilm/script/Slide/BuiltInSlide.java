/*
 * Builds a slideshow from a script kept in the assets. The constructor copies the folder's script
 * into the cache with BuiltInTheme.copyScript, reads it through SlideConfig into a Slide, and
 * copies that Slide's speed times, background, blend and logo settings into SlideShow's fields.
 * The effect, slogan, id and music queries are then answered by that Slide, and only the name and
 * thumbnail come from resources.
 */
package com.teltario.microfilm.script.Slide;

import android.app.Activity;
import android.util.Log;

import com.teltario.microfilm.config.SlideConfig;
import com.teltario.microfilm.script.Theme.BuiltInTheme;
import com.teltario.microfilm.script.effects.Effect;

import java.io.File;
import java.util.ArrayList;

/**
 * A slideshow that comes with the app. Its script is the JSON a downloaded slideshow has, kept in
 * the assets and read through SlideConfig; the slideshow plays it with its name from the
 * resources and a thumbnail drawable.
 */
public abstract class BuiltInSlide extends SlideShow {
    private static final String TAG = "BuiltInSlide";

    /**
     * Never null once the constructor returns: it is either the script's Slide or an empty one.
     */
    private Slide mSlide;
    private int mNameResource;

    /**
     * assetDir holds the script, e.g. "slides/Happy".
     */
    protected BuiltInSlide(Activity activity, String assetDir, int thumbnailResource, int nameResource) {
        super(activity);
        mNameResource = nameResource;
        // Null when the cache folder cannot be made or the asset cannot be read; ReadSlide is then
        // skipped.
        File dir = BuiltInTheme.copyScript(activity, assetDir);
        mSlide = dir != null ? new SlideConfig(activity).ReadSlide(dir.getPath(), BuiltInTheme.SCRIPT_NAME) : null;
        // Covers a failed copy and a reader that gave no slide; the empty Slide keeps every
        // delegating getter below from dereferencing null.
        if (mSlide == null) {
            Log.e(TAG, "No script for " + assetDir);
            mSlide = new Slide(activity);
        }
        // From here on, every setting comes from mSlide, so the empty fallback yields its default
        // values.
        mMinSpeedTime = mSlide.getMinSpeedTime();
        mNormalSpeedTime = mSlide.getNormalSpeedTime();
        mMaxSpeedTime = mSlide.getMaxSpeedTime();
        mBGColor = mSlide.BGColor();
        mBlendModeType = mSlide.getBlendModeType();
        mBlendColorType = mSlide.getBlendColorType();
        mBlendDrawType = mSlide.getBlendDrawType();
        mBlendColorA = mSlide.getBlendColorA();
        mBlendColorB = mSlide.getBlendColorB();
        mBlendPath = mSlide.getBlendPath();
        mBlendResID = mSlide.getBlendResID();
        mLogoSet = mSlide.getLogoSet();
        mLogoColor = mSlide.getLogoColor();
        // The thumbnail is a drawable resource, not a file path.
        mThemeIcon.IsResources = true;
        mThemeIcon.ThumbNailResources = thumbnailResource;
    }

    @Override
    public int getSlideEffectCount() {
        return mSlide.getSlideEffectCount();
    }

    @Override
    public ArrayList<Effect> getSlideEffect(int index) {
        return mSlide.getSlideEffect(index);
    }

    @Override
    public ArrayList<Effect> InitialSlogan() {
        return mSlide.InitialSlogan();
    }

    @Override
    public long getSlideId() {
        return mSlide.getSlideId();
    }

    @Override
    public int getMusicId() {
        return mSlide.getMusicId();
    }

    @Override
    public String getSlideName(boolean IsEncode) {
        // IsEncode picks getENString over the localized string of the same resource.
        return IsEncode ? getENString(mNameResource) : mActivity.getString(mNameResource);
    }
}
