/*
 * Keeps three bitmaps and a view-info object alive across configuration changes.
 * setRetainInstance(true) in onCreate keeps this same fragment instance, so whatever the setters
 * store survives an activity restart and can be read back through the getters. The fragment takes
 * over the bitmaps: each one still live is recycled when the fragment is finally destroyed, so
 * callers must stop using them after that.
 */
package com.teltario.microfilm.roi;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;

public class RetainedDataFragment extends Fragment {

    private Bitmap mThumbnail;
    private Bitmap mBGThumbnail;
    private Bitmap mBlurBitmap;
    private AdvRoiImageView.AdvRoiViewInfo mRoiViewInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        // The isRecycled check skips bitmaps already recycled elsewhere. Nulling the field stops
        // the getters from returning a dead bitmap.
        if (mThumbnail != null && !mThumbnail.isRecycled()) {
            mThumbnail.recycle();
            mThumbnail = null;
        }
        if (mBGThumbnail != null && !mBGThumbnail.isRecycled()) {
            mBGThumbnail.recycle();
            mBGThumbnail = null;
        }
        if (mBlurBitmap != null && !mBlurBitmap.isRecycled()) {
            mBlurBitmap.recycle();
            mBlurBitmap = null;
        }
        super.onDestroy();
    }

    public void setBGThumbnail(Bitmap thumbnail) {
        mBGThumbnail = thumbnail;
    }

    public void setBlurBitmap(Bitmap bitmap) {
        mBlurBitmap = bitmap;
    }

    public void setThumbnail(Bitmap thumbnail) {
        mThumbnail = thumbnail;
    }

    public void setRoiViewInfo(AdvRoiImageView.AdvRoiViewInfo roiViewInfo) {
        mRoiViewInfo = roiViewInfo;
    }

    public Bitmap getThumbnail() {
        return mThumbnail;
    }

    public Bitmap getBGThumbnail() {
        return mBGThumbnail;
    }

    public Bitmap getBlurBitmap() {
        return mBlurBitmap;
    }

    public AdvRoiImageView.AdvRoiViewInfo getRoiViewInfo() {
        return mRoiViewInfo;
    }
}
