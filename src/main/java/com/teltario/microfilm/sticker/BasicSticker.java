/*
 * Base sticker whose behaviour comes from fields that subclasses overwrite in their constructor.
 * getStickerTimeCount maps playback progress to a time-range index, getStickerBitmapInfo maps that
 * index to a bitmap index, and subclasses fill mBitmapCache, which destoryBitmap empties.
 */
package com.teltario.microfilm.sticker;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.util.Easing;

public class BasicSticker extends Sticker{
    private final String TAG = "BasicSticker";
    protected MicroMovieActivity mActivity;
    protected int mStickerID = -1;
    protected int mDuration = 1000;
    //   upper bound of each sticker's time range, in percent of progress
    protected float[] mTimeInfo = {100};
    //   sticker bitmap ID
    protected int[] mStickerInfo = {-1};
    //   control moving sticker ways
    protected int mMoveInfo = 0;
    protected int mEasingMode = Easing.easeNone;
    //   sticker center position
    protected float[] mCenterPos = {50, 50};
    protected SparseArray<Bitmap> mBitmapCache = new SparseArray<Bitmap>();

    public BasicSticker(MicroMovieActivity activity){
        mActivity = activity;
    }

    public int getStickerID(){
        return mStickerID;
    }

    public int getStickerBitmapInfo(int _count){
        return mStickerInfo[_count];
    }

    public Bitmap getStickerBitmap(int _count) {
        // Subclasses override this to decode and cache their bitmaps.
        return null;
    }

    public int getMovingType(){
        return mMoveInfo;
    }

    public float getCenterPosX(){
        return mCenterPos[0];
    }

    public float getCenterPosY(){
        return mCenterPos[1];
    }

    public int getEasingMode(){
        return mEasingMode;
    }

    public int getStickerTimeCount(float _progress) {
        for (int i = 0; i< mTimeInfo.length ; i++){
            // Progress is scaled by 100 and checked in order against the upper bounds. With {30,
            // 100}, progress 0.5 gives 50, which is over 30 but within 100, so the result is 1.
            // Progress past the last bound gives -1.
            if ((100 * _progress) <= mTimeInfo[i]) {
                return i;
            }
        }
        return -1;
    }

    public void destoryBitmap(){
        for (int i = 0; i < mBitmapCache.size(); i++){
            mBitmapCache.valueAt(i).recycle();
        }
        // Clearing after recycling means a later getStickerBitmap call decodes the bitmap again
        // instead of returning a recycled one.
        mBitmapCache.clear();
    }
}
