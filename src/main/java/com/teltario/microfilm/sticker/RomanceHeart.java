/*
 * Defines a sticker with ID 100000003 that uses the romance_heart drawable for its single
 * full-progress time range, centered at {25, 40}.
 */
package com.teltario.microfilm.sticker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teltario.microfilm.R;
import com.teltario.microfilm.preview.MicroMovieActivity;

public class RomanceHeart extends BasicSticker{
    private int ID = 100000003;
    private int[] mStickerRes = {R.drawable.romance_heart};
    public RomanceHeart(MicroMovieActivity activity) {
        super(activity);
        mStickerID = ID;
        mTimeInfo = new float[] {100};
        mStickerInfo = new int[] {0};
        mMoveInfo = 0;
        mCenterPos = new float[] {25,40};
    }
    @Override
    public Bitmap getStickerBitmap (int _count) {
        // The bitmap is decoded once per index and then served from mBitmapCache until
        // destoryBitmap empties it. Index 0 is the only valid one.
        if(mBitmapCache.indexOfKey(_count) < 0){
            mBitmapCache.put(_count,BitmapFactory.decodeResource(mActivity.getResources(), mStickerRes[_count]));
        }
        return mBitmapCache.get(_count);
    }
}
