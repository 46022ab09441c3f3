/*
 * Defines a sticker with ID 100000004 that shows the romance_sun drawable through its whole single
 * time range, centered at {82, 15}.
 */
package com.teltario.microfilm.sticker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teltario.microfilm.R;
import com.teltario.microfilm.preview.MicroMovieActivity;

public class RomanceSun extends BasicSticker{
    private int ID = 100000004;
    private int[] mStickerRes = {R.drawable.romance_sun};

    public RomanceSun(MicroMovieActivity activity) {
        super(activity);
        mStickerID = ID;
        mTimeInfo = new float[] {100};
        mStickerInfo = new int[] {0};
        mMoveInfo = 0;
        mCenterPos = new float[] {82,15};
    }

    @Override
    public Bitmap getStickerBitmap (int _count) {
        // Lazy decode: the first call for an index reads the resource, and later calls return the
        // cached bitmap. mStickerRes only has index 0.
        if(mBitmapCache.indexOfKey(_count) < 0){
            mBitmapCache.put(_count,BitmapFactory.decodeResource(mActivity.getResources(), mStickerRes[_count]));
        }
        return mBitmapCache.get(_count);
    }
}
