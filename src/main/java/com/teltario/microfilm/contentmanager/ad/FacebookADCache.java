/*
 * Pairs a loaded NativeAdsManager with the millisecond time it was stored; isExpired turns true
 * once more than five minutes have passed.
 */
package com.teltario.microfilm.contentmanager.ad;

import com.facebook.ads.NativeAdsManager;

public class FacebookADCache {
    private NativeAdsManager mFacebookADManager;
    private long mCacheTime = 0;

    private static final long CACHE_TIME = 5 * 60 * 1000; // 5 minutes

    public FacebookADCache(long cacheTime, NativeAdsManager ADMgr) {
        mCacheTime = cacheTime;
        mFacebookADManager = ADMgr;
    }

    public boolean isExpired() {
        // The comparison is strict: 300000 ms after the stored time is still fresh, 300001 ms is
        // expired.
        if ((System.currentTimeMillis() - mCacheTime) > CACHE_TIME) {
            return true;
        }
        return false;
    }

    public NativeAdsManager getFacebookADFromCache() {
        return mFacebookADManager;
    }
}
