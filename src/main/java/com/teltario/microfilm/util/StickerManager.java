/*
 * Keeps a fixed set of four built-in stickers, each tied to a drawable, in a map by id plus an id
 * list in insertion order. PrepareSticker registers them through addSticker, and getSticker and
 * getStickerIdList read them back. destroy frees every bitmap and empties the map but leaves the
 * id list, so ids read from the list afterwards resolve to null.
 */
package com.teltario.microfilm.util;

import android.app.Activity;
import android.util.LongSparseArray;

import com.teltario.microfilm.R;
import com.teltario.microfilm.item.StickerItem;

import java.util.ArrayList;

public class StickerManager {

    private LongSparseArray<StickerItem> mSticker = new LongSparseArray<StickerItem>();
    private LongSparseArray<Object> mStickerCategory = new LongSparseArray<Object>();
    private ArrayList<Long> mNonCategory = new ArrayList<Long>();
    private Activity mActivity;

    private boolean mIsPrepared = false;

    public StickerManager(Activity activity){
        mActivity = activity;
    }

    public void PrepareSticker(){
        // This local shadows the map field of the same name; addSticker writes to the field.
        StickerItem mSticker;

        mSticker = new StickerItem(mActivity, 100000003L,
                R.drawable.romance_heart, false);
        addSticker(mSticker.getStickerID(), mSticker);

        mSticker = new StickerItem(mActivity, 100000004L,
                R.drawable.romance_sun, false);
        addSticker(mSticker.getStickerID(), mSticker);

        mSticker = new StickerItem(mActivity, 100000039L,
                R.drawable.romance_smileface, false);
        addSticker(mSticker.getStickerID(), mSticker);

        mSticker = new StickerItem(mActivity, 100000040L,
                R.drawable.romance_flower, false);
        addSticker(mSticker.getStickerID(), mSticker);


        mIsPrepared = true;
    }

    public void addSticker(long ID, StickerItem sticker){

        // A repeated id keeps its first list position, but its map entry is replaced by the new
        // item.
        if (!mNonCategory.contains(ID)) mNonCategory.add(ID);

        this.mSticker.put(ID, sticker);
    }

    /**
     * The ids in the order they were added, for the pro editor's sticker grid.
     */
    public ArrayList<Long> getStickerIdList(){
        // Returns the list itself, so changes made by a caller alter this manager's order.
        return mNonCategory;
    }

    public StickerItem getSticker(long ID){
        if (mSticker.indexOfKey(ID) >= 0)
            return mSticker.get(ID);
        else
            return null;
    }

    public void destroy(){

        for(int i = 0; i < mSticker.size(); i++){
            mSticker.valueAt(i).destroyBitmap();
        }
        mSticker.clear();
    }
}
