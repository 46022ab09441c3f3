/*
 * Defines a sticker with ID 100000002, one time range covering all progress, bitmap index 0 and
 * center {19, 87}, drawn with the newyear_dot drawable.
 */
package com.teltario.microfilm.sticker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teltario.microfilm.R;
import com.teltario.microfilm.preview.MicroMovieActivity;

public class NewYearDot extends BasicSticker{
    private int ID = 100000002;
    private int[] mStickerRes = {R.drawable.newyear_dot};

    public NewYearDot(MicroMovieActivity activity) {
        super(activity);
        mStickerID = ID;
        mTimeInfo = new float[] {100};
        mStickerInfo = new int[] {0};
        mMoveInfo = 0;
        mCenterPos = new float[] {19,87};
    }

    @Override
    public Bitmap getStickerBitmap (int _count) {
        // Decodes on the first request for an index and reuses the cached bitmap afterwards; only
        // index 0 exists in mStickerRes.
        if(mBitmapCache.indexOfKey(_count) < 0){
            mBitmapCache.put(_count,BitmapFactory.decodeResource(mActivity.getResources(), mStickerRes[_count]));
        }
        return mBitmapCache.get(_count);
    }
}
