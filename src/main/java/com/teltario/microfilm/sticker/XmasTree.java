/*
 * Defines a sticker with ID 100000001 that shows the xmas_treeicon drawable for one time range
 * spanning all progress, centered at {50, 50}.
 */
package com.teltario.microfilm.sticker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teltario.microfilm.R;
import com.teltario.microfilm.preview.MicroMovieActivity;

public class XmasTree extends BasicSticker{
    private int ID = 100000001;
    private int[] mStickerRes = {R.drawable.xmas_treeicon};

    public XmasTree(MicroMovieActivity activity) {
        super(activity);
        mStickerID = ID;
        mTimeInfo = new float[] {100};
        mStickerInfo = new int[] {0};
        mMoveInfo = 0;
        mCenterPos = new float[] {50,50};
    }

    @Override
    public Bitmap getStickerBitmap(int _count) {
        // A missing key triggers one decode into mBitmapCache, and later calls reuse it.
        // mStickerRes holds only index 0.
        if (mBitmapCache.indexOfKey(_count) < 0){
            mBitmapCache.put(_count,BitmapFactory.decodeResource(mActivity.getResources(), mStickerRes[_count]));
        }
        return mBitmapCache.get(_count);
    }

}
