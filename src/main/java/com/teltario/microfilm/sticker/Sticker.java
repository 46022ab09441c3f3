package com.teltario.microfilm.sticker;

import android.graphics.Bitmap;

/**
 * In BasicSticker, getStickerTimeCount returns the index that getStickerBitmapInfo and
 * getStickerBitmap take; -1 means no range matched.
 */
public abstract class Sticker {
    //sticker unique ID
    public abstract int getStickerID();
    //sticker bitmap info
    public abstract int getStickerBitmapInfo(int _count);
    //get sticker bitmap
    public abstract Bitmap getStickerBitmap(int _count);
    //control sticker moving ways
    public abstract int getMovingType();
    //get center position
    public abstract float getCenterPosX();
    public abstract float getCenterPosY();
    //get easing mode
    public abstract int getEasingMode();
    //get time count
    public abstract int getStickerTimeCount(float _progress);
    //bitmap recycle
    public abstract void destoryBitmap();
}
