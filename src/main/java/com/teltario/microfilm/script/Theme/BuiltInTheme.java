/*
 * Builds a theme from a script kept in the assets. copyScript writes the folder's script.json into
 * the app's cache, ThemeConfig reads that file into a Theme, and the constructor copies the
 * theme's ratio, mix, Instagram, sub-theme, background, blend and logo settings into BasicScript's
 * fields. Every Initial* list, the frame, the id and the music id are then taken from that Theme;
 * only the name and thumbnail come from resources. copyScript is static and public so BuiltInSlide
 * uses the same copying for its scripts.
 */
package com.teltario.microfilm.script.Theme;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.teltario.microfilm.config.ThemeConfig;
import com.teltario.microfilm.script.BasicScript;
import com.teltario.microfilm.script.Border;
import com.teltario.microfilm.script.Sticker;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.WordCard;
import com.teltario.microfilm.script.effects.Effect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A theme that comes with the app. Its script is the JSON a downloaded theme has, kept in the
 * assets and read through ThemeConfig like a downloaded one; the theme plays that script, with
 * its name from the resources and a thumbnail drawable.
 */
public abstract class BuiltInTheme extends BasicScript {
    private static final String TAG = "BuiltInTheme";
    /**
     * File name of the script in the asset folder and in its cache copy; BuiltInSlide reads this
     * name too.
     */
    public static final String SCRIPT_NAME = "script.json";

    /**
     * Never null once the constructor returns: it is the script's Theme or an empty one.
     */
    private Theme mTheme;
    private int mNameResource;

    /**
     * assetDir holds the script, e.g. "themes/Kids".
     */
    protected BuiltInTheme(Activity activity, String assetDir, int thumbnailResource, int nameResource) {
        super(activity);
        mNameResource = nameResource;
        File dir = copyScript(activity, assetDir);
        mTheme = dir != null ? new ThemeConfig(activity).ReadTheme(dir.getPath(), SCRIPT_NAME) : null;
        // Covers a failed copy and a reader that gave no theme; the empty Theme keeps the getters
        // below from dereferencing null.
        if (mTheme == null) {
            Log.e(TAG, "No script for " + assetDir);
            mTheme = new Theme(activity);
        }
        mThemeRatio = mTheme.getThemeRatio();
        mCanMix = mTheme.IsCanMix();
        mIsInstagram = mTheme.IsInstagram();
        mIsSubTheme = mTheme.IsSubTheme();
        mBGColor = mTheme.BGColor();
        mBlendModeType = mTheme.getBlendModeType();
        mBlendColorType = mTheme.getBlendColorType();
        mBlendDrawType = mTheme.getBlendDrawType();
        // Index 1 is read on the next line, so getBlendColor must hold at least two entries, the
        // first taken as colour A and the second as colour B.
        mBlendColorA = mTheme.getBlendColor().get(0);
        mBlendColorB = mTheme.getBlendColor().get(1);
        mLogoSet = mTheme.getLogoSet();
        mLogoColor = mTheme.getLogoColor();
        // The thumbnail is a drawable resource, not a file path.
        mThemeIcon.IsResources = true;
        mThemeIcon.ThumbNailResources = thumbnailResource;
    }

    /**
     * Copies assetDir's script into the app's cache, where the script readers, which take files,
     * find it. Returns the folder, or null when the asset cannot be read.
     */
    public static File copyScript(Context context, String assetDir) {
        // Mirrors the asset path under the cache, so "themes/Kids" becomes the cache's themes/Kids
        // folder; mkdirs runs only when that folder is not there yet.
        File dir = new File(context.getCacheDir(), assetDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "Cannot make " + dir);
            return null;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetDir + "/" + SCRIPT_NAME);
            // Opening the stream truncates an earlier copy, so each construction rewrites the
            // script from the assets.
            out = new FileOutputStream(new File(dir, SCRIPT_NAME));
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at the end of the asset.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The finally block still closes both streams before the caller gets the folder.
            return dir;
        } catch (IOException e) {
            Log.e(TAG, "copyScript " + assetDir + ": " + e);
            return null;
        } finally {
            // Close errors are only logged; the folder or null chosen above is still returned.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "copyScript: " + e);
            }
        }
    }

    @Override
    public ArrayList<Effect> InitialScript() {
        return mTheme.InitialScript();
    }

    @Override
    public ArrayList<Effect> InitialSlogan() {
        return mTheme.InitialSlogan();
    }

    @Override
    public ArrayList<Effect> InitialBoundary() {
        return mTheme.InitialBoundary();
    }

    @Override
    public ArrayList<WordCard> InitialWordCard() {
        return mTheme.InitialWordCard();
    }

    @Override
    public ArrayList<SubTitle> InitialSubTitle() {
        return mTheme.InitialSubTitle();
    }

    @Override
    public ArrayList<Sticker> InitialSticker() {
        return mTheme.InitialSticker();
    }

    @Override
    public ArrayList<Border> InitialBorder() {
        return mTheme.InitialBorder();
    }

    @Override
    public int getThemeFrame() {
        return mTheme.getThemeFrame();
    }

    @Override
    public long getThemeId() {
        return mTheme.getThemeId();
    }

    @Override
    public int getMusicId() {
        return mTheme.getMusicId();
    }

    @Override
    public String getThemeName(boolean IsEncode) {
        // IsEncode picks getENString over the localized string of the same resource.
        return IsEncode ? getENString(mNameResource) : mActivity.getString(mNameResource);
    }
}
