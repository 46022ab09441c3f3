/*
 * Holds border items in a LongSparseArray keyed by a long ID, so callers can register borders,
 * look them up and free them. PrepareBorder only sets a flag. destroy frees each stored item's
 * bitmap and then empties the map.
 */
package com.teltario.microfilm.util;

import android.app.Activity;
import android.util.LongSparseArray;

import com.teltario.microfilm.item.BorderItem;

public class BorderManager {
    private final String TAG = "BorderManager";
    private Activity mActivity;
    private LongSparseArray<BorderItem> mBorder = new LongSparseArray<BorderItem>();
    private boolean mIsPrepared = false;

    public BorderManager(Activity activity) {
        mActivity = activity;
    }

    public void PrepareBorder(){
        mIsPrepared = true;
    }

    public void addBorder(long ID, BorderItem border){
        mBorder.put(ID, border);
    }

    public BorderItem getBorder(long ID){
        // Returns null when no border was registered under ID, so callers must handle a missing
        // border.
        if (mBorder.indexOfKey(ID) >= 0)
            return mBorder.get(ID);
        else
            return null;
    }

    public void destroy(){
        for (int i = 0; i < mBorder.size(); i++){
            // Bitmaps are freed before the map is cleared, because after clear() the items can no
            // longer be reached here.
            mBorder.valueAt(i).destroyBitmap();
        }
        mBorder.clear();
    }

}
