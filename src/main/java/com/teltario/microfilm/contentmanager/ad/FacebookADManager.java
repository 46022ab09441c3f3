/*
 * Loads Facebook native ads for one page and shares each result with every caller waiting on it.
 * The constructor builds a NativeAdsManager whose placement is chosen by page id and by
 * isASUSDevice(), and registers this object as its listener. loadFacebookAD answers from a cached
 * manager younger than five minutes. Otherwise it queues the caller and starts at most one load.
 * onAdsLoaded caches the result and notifies the queue, onAdError reports failure to it, and both
 * clear the queue and the loading flag.
 */
package com.teltario.microfilm.contentmanager.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.teltario.microfilm.util.GeoInfo;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.HashMap;

public class FacebookADManager implements NativeAdsManager.Listener {
    private NativeAdsManager mListNativeAdsManager;
    private static final int mDefaltMaxRequestADNumber = 4;
    /**
     * Number of ads each request asks for, starting at 4; changing it through
     * setMaxRequestAdNumber rebuilds the manager.
     */
    private int mMaxRequestADNumber = mDefaltMaxRequestADNumber;
    private Context mContext;
    private int mPageId;

    /**
     * pageId must be 0 to 6: any other value leaves mListNativeAdsManager null, and the
     * setListener call below then throws a NullPointerException.
     */
    public FacebookADManager(Context context, int pageId) {
        mContext = context;
        mPageId = pageId;
        initADManager(context, mPageId);
        mListNativeAdsManager.setListener(this);
    }

    /**
     * Rebuilds only when the number actually changes, replacing mListNativeAdsManager and
     * reattaching this listener to the new instance; a load already running keeps its own
     * reference in mLoadingAdsManager.
     */
    public void setMaxRequestAdNumber(Context context, int requestNum) {
        if (mMaxRequestADNumber != requestNum) {
            mMaxRequestADNumber = requestNum;
            initADManager(context, mPageId);
            mListNativeAdsManager.setListener(this);
        }
    }

    /**
     * Picks one of seven placements per device type and passes mMaxRequestADNumber as the ad
     * count; an unknown page id leaves the field as it was.
     */
    private synchronized void initADManager(Context context, int pageId) {
        if (ADUtils.isASUSDevice()) {
            switch (pageId) {
                case 0:
                    Log.d("FacebookADManager", "ASUS Device init FBAdsManager: FB_PLACEMENT_ID_ASUS_PAGE_0");
                    mListNativeAdsManager = new NativeAdsManager(context,
                            "FB_PLACEMENT_ID_ASUS_PAGE_0",
                            mMaxRequestADNumber);
                    break;
                case 1:
                    Log.d("FacebookADManager", "ASUS Device init FBAdsManager: FB_PLACEMENT_ID_ASUS_PAGE_1");
                    mListNativeAdsManager = new NativeAdsManager(context,
                            "FB_PLACEMENT_ID_ASUS_PAGE_1",
                            mMaxRequestADNumber);
                    break;
                case 2:
                    Log.d("FacebookADManager", "ASUS Device init FBAdsManager: FB_PLACEMENT_ID_ASUS_PAGE_2");
                    mListNativeAdsManager = new NativeAdsManager(context,
                                     "FB_PLACEMENT_ID_ASUS_PAGE_2",
                            mMaxRequestADNumber);
                    break;
                case 3:
                    Log.d("FacebookADManager", "ASUS Device init FBAdsManager: FB_PLACEMENT_ID_ASUS_PAGE_3");
                    mListNativeAdsManager = new NativeAdsManager(context,
                            "FB_PLACEMENT_ID_ASUS_PAGE_3",
                            mMaxRequestADNumber);
                    break;
                case 4:
                    Log.d("FacebookADManager", "ASUS Device init FBAdsManager: FB_PLACEMENT_ID_ASUS_PAGE_4");
                    mListNativeAdsManager = new NativeAdsManager(context,
                                     "FB_PLACEMENT_ID_ASUS_PAGE_4",
                            mMaxRequestADNumber);
                    break;
                case 5:
                    Log.d("FacebookADManager", "ASUS Device init FBAdsManager: FB_PLACEMENT_ID_ASUS_PAGE_5");
                    mListNativeAdsManager = new NativeAdsManager(context,
                                     "FB_PLACEMENT_ID_ASUS_PAGE_5",
                            mMaxRequestADNumber);
                    break;
                case 6:
                    Log.d("FacebookADManager", "ASUS Device init FBAdsManager: FB_PLACEMENT_ID_ASUS_PAGE_6");
                    mListNativeAdsManager = new NativeAdsManager(context,
                                     "FB_PLACEMENT_ID_ASUS_PAGE_6",
                            mMaxRequestADNumber);
                    break;
                default:
                    break;
            }
        } else {
            switch (pageId) {
                case 0:
                    Log.d("FacebookADManager", "NON-ASUS Device init FBAdsManager: FB_PLACEMENT_ID_NON_ASUS_PAGE_0");
                    mListNativeAdsManager = new NativeAdsManager(context,
                            "FB_PLACEMENT_ID_NON_ASUS_PAGE_0",
                            mMaxRequestADNumber);
                    break;
                case 1:
                    Log.d("FacebookADManager", "NON-ASUS Device init FBAdsManager: FB_PLACEMENT_ID_NON_ASUS_PAGE_1");
                    mListNativeAdsManager = new NativeAdsManager(context,
                            "FB_PLACEMENT_ID_NON_ASUS_PAGE_1",
                            mMaxRequestADNumber);
                    break;
                case 2:
                    Log.d("FacebookADManager", "NON-ASUS Device init FBAdsManager: FB_PLACEMENT_ID_NON_ASUS_PAGE_2");
                    mListNativeAdsManager = new NativeAdsManager(context,
                                     "FB_PLACEMENT_ID_NON_ASUS_PAGE_2",
                            mMaxRequestADNumber);
                    break;
                case 3:
                    Log.d("FacebookADManager", "NON-ASUS Device init FBAdsManager: FB_PLACEMENT_ID_NON_ASUS_PAGE_3");
                    mListNativeAdsManager = new NativeAdsManager(context,
                            "FB_PLACEMENT_ID_NON_ASUS_PAGE_3",
                            mMaxRequestADNumber);
                    break;
                case 4:
                    Log.d("FacebookADManager", "NON-ASUS Device init FBAdsManager: FB_PLACEMENT_ID_NON_ASUS_PAGE_4");
                    mListNativeAdsManager = new NativeAdsManager(context,
                                     "FB_PLACEMENT_ID_NON_ASUS_PAGE_4",
                            mMaxRequestADNumber);
                    break;
                case 5:
                    Log.d("FacebookADManager", "NON-ASUS Device init FBAdsManager: FB_PLACEMENT_ID_NON_ASUS_PAGE_5");
                    mListNativeAdsManager = new NativeAdsManager(context,
                                     "FB_PLACEMENT_ID_NON_ASUS_PAGE_5",
                            mMaxRequestADNumber);
                    break;
                case 6:
                    Log.d("FacebookADManager", "NON-ASUS Device init FBAdsManager: FB_PLACEMENT_ID_NON_ASUS_PAGE_6");
                    mListNativeAdsManager = new NativeAdsManager(context,
                                     "FB_PLACEMENT_ID_NON_ASUS_PAGE_6",
                            mMaxRequestADNumber);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Static, so one lock guards the listener lists of all instances.
     */
    private final static Object mListenerLock = new Object();
    /**
     * Callers waiting for the current load; emptied after every success or error callback.
     */
    private ArrayList<FacebookADListener> mListeners = new ArrayList<FacebookADListener>();

    public interface FacebookADListener {
        public void onADLoadedSuccess(NativeAdsManager ads);
        public void onADLoadedFail();
    }

    /**
     * Duplicates are skipped through contains, which relies on the listener's equals.
     */
    public void addListener(FacebookADListener Listener) {
        synchronized (mListenerLock) {
            if (!mListeners.contains(Listener)) {
                mListeners.add(Listener);
                Log.d("FacebookADManager", "addListener " + Listener.toString());
            }
        }
    }

    /**
     * Cached result per key; loadFacebookAD and onAdsLoaded both use the key FacebookADManager, so
     * through them each instance holds one entry.
     */
    private HashMap<String, FacebookADCache> mADCache = new HashMap<String, FacebookADCache>();

    /**
     * Returns the entry the key held before, or null, as HashMap.put does.
     */
    public synchronized FacebookADCache setFacebookADCache(String extra, FacebookADCache fbADCache) {
        return mADCache.put(extra, fbADCache);
    }

    public synchronized FacebookADCache getFacebookADCache(String extra) {
        return mADCache.get(extra);
    }

    /**
     * Set while a loadAds call awaits its callback, so overlapping calls share one request.
     */
    private boolean mIsLaodingAD = false;
    private NativeAdsManager mLoadingAdsManager;
    public void loadFacebookAD(FacebookADListener Listener) {
        // When both GeoInfo checks are true, the load goes on only if the CTA-Permission
        // preference is true; otherwise the listener is never called. An exception while reading
        // the preference is logged and the load continues.
        if (GeoInfo.isCNSku() && GeoInfo.isCTA()) {
            boolean CTAPermission = false;
            try {
                SharedPreferences ctaPreference = mContext.getSharedPreferences("CTA-shareprefs", Context.MODE_PRIVATE);
                CTAPermission = ctaPreference.getBoolean("CTA-Permission", false);
                if (!CTAPermission) {
                    return;
                }
            } catch (Exception e) {
                Log.e("FacebookADManager", "Exception: ", e);
            }
        }
        FacebookADCache fbADCache = getFacebookADCache("FacebookADManager");

        // A fresh cache entry is handed to the listener at once, on the calling thread, and the
        // listener is not queued; an expired one falls through to a new load.
        if (fbADCache != null) {
            boolean isADCacheExpired = fbADCache.isExpired();
            if (!isADCacheExpired) {
                Log.d("FacebookADManager", "FB AD cache is not expired");
                Listener.onADLoadedSuccess(fbADCache.getFacebookADFromCache());
                return;
            }
        }

        // With no manager the listener is neither queued nor called.
        if (mListNativeAdsManager == null) {
            Log.d("FacebookADManager", "ListNativeAdsManager is null");
        } else {
            // The listener is queued before the flag is checked, so a caller arriving during a
            // load is notified by that load's callback.
            addListener(Listener);
            // Request an ad
            if (!mIsLaodingAD) {
                mIsLaodingAD = true;
                // Keeps the manager that started loading, so the callbacks report it even if
                // setMaxRequestAdNumber has replaced mListNativeAdsManager meanwhile.
                mLoadingAdsManager = mListNativeAdsManager;
                mLoadingAdsManager.loadAds(NativeAd.MediaCacheFlag.ALL);
                Log.d("FacebookADManager", "Start load AD mIsLaodingAD=" + mIsLaodingAD + " : " + this.toString());
            } else {
                Log.d("FacebookADManager", "AD is loading...");
            }
        }
    }

    @Override
    public void onAdsLoaded() {
        Log.d("FacebookADManager", "onAdsLoaded");
        // The cache is stored before listeners run, so a listener that calls loadFacebookAD again
        // is served from it instead of starting a second load.
        long cacheTime = System.currentTimeMillis();
        FacebookADCache fbADCache = new FacebookADCache(cacheTime, mLoadingAdsManager);
        setFacebookADCache("FacebookADManager", fbADCache);

        // The count is only logged.
        int count = mLoadingAdsManager.getUniqueNativeAdCount();
        Log.i("FacebookADManager", "UniqueNativeAdCount=" + count);
        synchronized (mListenerLock) {
            for (int i = 0; i < mListeners.size(); i++) {
                mListeners.get(i).onADLoadedSuccess(mLoadingAdsManager);
            }
            mListeners.clear();
        }
        mIsLaodingAD = false;
    }

    @Override
    public void onAdError(AdError error) {
        Log.e("FacebookADManager", "Native ads manager failed to load: " + error.getErrorMessage());
        synchronized (mListenerLock) {
            for (int i = 0; i < mListeners.size(); i++) {
                mListeners.get(i).onADLoadedFail();
            }
            mListeners.clear();
        }
        // Reset after the queue is cleared so the next call can start a new request.
        mIsLaodingAD = false;
    }
}
