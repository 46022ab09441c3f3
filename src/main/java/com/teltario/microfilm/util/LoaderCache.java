/*
 * Keeps one bitmap for each integer type key, shared across the whole process. The sized get
 * creates a bitmap the first time a type is asked for, and later calls hand that same bitmap back.
 * The destroy methods recycle the bitmaps and drop them from the map.
 */
package com.teltario.microfilm.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;

public class LoaderCache {
    /**
     * Both get methods lock on this map, so creating and looking up a bitmap never interleave.
     */
    private static final SparseArray<Bitmap> cache = new SparseArray<Bitmap>();

    /**
     * Width and height only matter the first time a type is requested; later calls return the
     * cached bitmap whatever size they pass. If creation throws, it returns null and caches
     * nothing, so the next call tries again.
     */
    public static Bitmap get (int mWidth, int mHeight, int BitmapType) {
        synchronized (cache) {
            if (cache.indexOfKey(BitmapType) < 0) {
                try {
                    Bitmap mBitmap;
                    // An odd width is rounded up to even, e.g. 7 becomes 8.
                    if (Util.isOdd(mWidth)) {
                        mBitmap = Bitmap.createBitmap(mWidth + 1, mHeight, Bitmap.Config.ARGB_8888);
                    }
                    else {
                        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                    }

                    switch (BitmapType) {
                        // Type 3 starts filled with white; other types keep the transparent pixels
                        // of a new ARGB_8888 bitmap.
                        case 3:
                            Canvas mCanvas = new Canvas(mBitmap);
                            mCanvas.drawColor(Color.WHITE);
                            break;
                    }

                    cache.put(BitmapType, mBitmap);
                } catch (Exception e) {
                    Log.e("LoaderCache","SomeThing error about Bitmap initial, "+e.getMessage());
                    return null;
                }
            }

            return cache.get(BitmapType);
        }
    }

    /**
     * Only looks up; it returns null for a type that has not been created yet.
     */
    public static Bitmap get (int BitmapType) {
        synchronized (cache) {
            Bitmap mBitmap = null;
            if (cache.indexOfKey(BitmapType) > -1) {
                mBitmap = cache.get(BitmapType);
            }
            return mBitmap;
        }
    }

    /**
     * Recycles every cached bitmap, so callers must stop using the ones they already got; a later
     * sized get creates fresh bitmaps.
     */
    public static void destroy() {
        for (int x=0; x< cache.size(); x++) {
            cache.valueAt(x).recycle();
        }
        cache.clear();
    }

    /**
     * Releases only the bitmap under key 5, and expects it to be present.
     */
    public static void destroyBlendingBitmap() {
        cache.get(5).recycle();
        cache.remove(5);
    }
}
