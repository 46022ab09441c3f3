package com.teltario.microfilm.contentmanager.app;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.contentmanager.util.ContentUtils;
import com.teltario.microfilm.youtube.ui.YouTubeVideoDetailActivity;

/**
 * Detail screen for one downloadable slideshow or video show: ThemeDetailActivity on the same
 * layout, titled by the item's type. A downloaded item is applied through the picker into the
 * slideshow editor (1002) or the video show editor (1003).
 */
public class SlideshowDetailActivity extends ThemeDetailActivity {
    private static final String TAG = "SlideshowDetailActivity";

    @Override
    protected void onResume() {
        super.onResume();
        if (getActionBar() != null && mContentInfo != null) {
            getActionBar().setTitle(ContentUtils.getStringByType(this, mContentInfo.getType()));
        }
    }

    @Override
    protected void setDownloadButtonEnabled(int status) {
        super.setDownloadButtonEnabled(status);
        if (status == 2 && mDownloadText != null && mDownloadButton != null) {
            mDownloadButton.setOnClickListener(mApplyClickListener);
            mDownloadText.setText(R.string.apply);
        }
    }

    /**
     * Opens the media picker in the slideshow (1002) or video show (1003) mode, carrying the item's
     * id forward to the editor. Any exception is only logged.
     */
    private View.OnClickListener mApplyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "click to apply");
            if (mContentInfo != null) {
                try {
                    long selectThemeID = YouTubeVideoDetailActivity.getSelectedThemeID(SlideshowDetailActivity.this, mContentInfo.getType(), mContentInfo.getContentDataItem().getID());

                    Intent mIntent = new Intent();
                    if (mContentInfo.getType().equals("VideoShow")) {
                        mIntent.putExtra("MaxLimit", ((MicroFilmImpl) getApplication()).mPickerPhotosNumberVideoshow);
                        mIntent.putExtra("AllowMultiSelect", false);
                        mIntent.putExtra("MiniMovieMode", 1003);
                        mIntent.putExtra("Videoshow", true);
                        mIntent.putExtra("ActivityName", "com.teltario.microfilm.preview.VideoShowActivity");
                    } else {
                        mIntent.putExtra("MaxLimit", ((MicroFilmImpl) getApplication()).mPickPhotosNumber);
                        mIntent.putExtra("AllowMultiSelect", true);
                        mIntent.putExtra("MiniMovieMode", 1002);
                        mIntent.putExtra("ActivityName", "com.teltario.microfilm.preview.MicroMovieActivity");
                    }
                    startPicker(SlideshowDetailActivity.this, mIntent, selectThemeID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
