package com.teltario.microfilm.contentmanager.app;

import com.teltario.microfilm.contentmanager.util.ContentUtils;

/**
 * Detail screen for one downloadable music: ThemeDetailActivity on the same layout, titled by the
 * item's type. Downloaded music is not applied from here: the editors pick it in their music
 * selector, so the downloaded state shows the grey, disabled "downloaded" button.
 */
public class MusicDetailActivity extends ThemeDetailActivity {

    @Override
    protected void onResume() {
        super.onResume();
        if (getActionBar() != null && mContentInfo != null) {
            getActionBar().setTitle(ContentUtils.getStringByType(this, mContentInfo.getType()));
        }
    }

    @Override
    protected boolean showsDownloadedOnly() {
        return true;
    }
}
