/*
 * A placeholder theme entry with a fixed id, a white background, a resource thumbnail, the
 * localized "getmore" name and music id 3. Mixing is disabled, and both frame and ratio report 0.
 */
package com.teltario.microfilm.script.Theme;

import android.app.Activity;

import com.teltario.microfilm.R;
import com.teltario.microfilm.script.BasicScript;

public class GetMore extends BasicScript{

    private long mThemeId = 10000000000000L;
    private float mRed = 255.0f;
    private float mGreen = 255.0f;
    private float mBlue = 255.0f;

    public GetMore(Activity activity){
        super(activity);

        // The channels use a 0–255 scale. MuxTheme divides background colours by 255 to get filter
        // colours, so 255 becomes 1.0.
        mBGColor = new float[]{mRed, mGreen, mBlue};
        mCanMix = false;
        mThemeIcon.IsResources = true;
        mThemeIcon.ThumbNailResources = R.drawable.asus_micromovie_theme_more;
    }

    @Override
    public long getThemeId() {
        return mThemeId;
    }

    @Override
    public String getThemeName(boolean IsEncode) {
        // When IsEncode is true, the name comes from getENString; otherwise it comes from the
        // activity's current resources.
        return IsEncode ? getENString(R.string.getmore) : mActivity.getString(R.string.getmore);
    }
    @Override
    public int getThemeFrame(){
        return 0;
    }
    @Override
    public int getThemeRatio(){
        return 0;
    }
    @Override
    public int getMusicId() {
        return 3;
    }
}
