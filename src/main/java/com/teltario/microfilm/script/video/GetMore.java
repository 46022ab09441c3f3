/*
 * Builds a fixed entry with a bundled drawable thumbnail, no music (id -1) and no textures or
 * layers; its name comes from the getmore string, in English or localized.
 */
package com.teltario.microfilm.script.video;

import android.app.Activity;

import com.teltario.microfilm.R;

public class GetMore extends VideoShow {
    public GetMore(Activity context) {
        super(context, 10000000000000L);

        this.mThemeIcon.IsResources = true;
        this.mThemeIcon.ThumbNailResources = R.drawable.asus_micromovie_theme_more;
    }

    @Override
    public int getMusicId() {
        return -1;
    }

    @Override
    public String getVideoShowName(boolean defaultNameEn) {
        return defaultNameEn ? getENString(R.string.getmore) : mContext.getString(R.string.getmore);
    }

    @Override
    public void initSrcTexture() {
    }

    @Override
    public void initVideoLayer() {

    }

}
