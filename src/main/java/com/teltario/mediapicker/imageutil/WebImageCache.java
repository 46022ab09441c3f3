package com.teltario.mediapicker.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.teltario.mediapicker.Tool;

/**
 * The memory level of the image cache, an LRU of bitmaps by source sized from the device's
 * memory, in front of the files of ExternalCacheUtil.
 */
public class WebImageCache {
    private LruCache<String, Bitmap> mMemoryCache;
    private Context mContext;

    public WebImageCache(Context context) {
        mContext = context.getApplicationContext();
        // An eighth of the heap the app may use, or of a sixteenth of the device's memory when
        // that is smaller.
        long limit = Runtime.getRuntime().maxMemory() / 8;
        long total = Tool.getTotalMemory();
        if (total > 0 && total / 16 < limit) {
            limit = total / 16;
        }
        mMemoryCache = new LruCache<String, Bitmap>((int) Math.max(limit, 1024 * 1024)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        ExternalCacheUtil.getCacheDir(mContext);
    }

    /** The bitmap held in memory, or null. */
    public Bitmap get(String url) {
        return getFromLRUCache(url);
    }

    public void put(String url, Bitmap bitmap) {
        if (url != null && bitmap != null) {
            mMemoryCache.put(url, bitmap);
        }
    }

    public Bitmap getFromLRUCache(String url) {
        Bitmap bitmap = mMemoryCache.get(url);
        if (bitmap != null && bitmap.isRecycled()) {
            mMemoryCache.remove(url);
            return null;
        }
        return bitmap;
    }

    /** The bitmap from the cache file, which is also put in memory; null when there is none. */
    public Bitmap getFromExternalCache(String url) {
        Bitmap bitmap = ExternalCacheUtil.getBitmapExternalCache(mContext, url);
        if (bitmap != null) {
            put(url, bitmap);
        }
        return bitmap;
    }

    public void clearMemoryCache() {
        mMemoryCache.evictAll();
    }
}
