/*
 * Loads native app-install ads through the Mobile Ads AdLoader and caches them per screen, using
 * three lazily created singletons that each read their own placement id string resource. Every
 * cache key is the instance name plus a slot index, for example "Moments:0". A load request finds
 * the first empty slot, sets the loading flag and starts a worker thread for it. Each success or
 * failure callback notifies the registered listeners, then posts a delayed handler message that
 * loads the next empty slot, so slots fill one at a time. Failures are counted, and a later
 * attempt stops once the count reaches the limit.
 */
package com.teltario.microfilm.contentmanager.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.util.GeoInfo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Responsible to load and manage Google ads
 */

@SuppressWarnings("deprecation")
public class GoogleAdManager {

    private Context mContext;
    /**
     * Filled from the ad callbacks and read by getAds, getAdLoadStatus and the load requests; a
     * slot counts as loaded only when its key maps to a non-null ad.
     */
    private HashMap<String, NativeAppInstallAd> mCache = new HashMap<String, NativeAppInstallAd>();

    /**
     * Reset to 0 by each load request and incremented on every failed load. With the limit of 3, a
     * failing slot is tried three times, and the fourth runnable stops and calls sendMessage
     * instead.
     */
    private int mAdLoadFailedTime;
    private int mAdLoadFailedLimit = 3;

    private static GoogleAdManager mRecommend;
    private static GoogleAdManager mInspiration;
    private static GoogleAdManager mMyWork;

    /**
     * Number of ad slots, indices 0 to mMaxAdCount - 1. Every factory passes 1.
     */
    private int mMaxAdCount;
    protected String mPlacementIds;
    private ArrayList<GoogleADListener> mListeners = new ArrayList<>();
    private static final Object mListenerLock = new Object();

    /**
     * Set only by the two load requests, and cleared in the callbacks or when building the loader
     * throws. While it is true, a second request only logs and does not start another thread.
     */
    private boolean mIsLaodingAD = false;
    /**
     * Counts listener callbacks. Once it reaches mMaxAdCount the listener list is cleared, so each
     * listener hears about one batch only.
     */
    private int adLoadedNumber = 0;
    /**
     * Counts successful loads. When it reaches mMaxAdCount it resets and sendMessage fires.
     */
    private int adloadCount;


    // Message 1 starts loading the ad at index msg.arg1
    private final Handler mHandler = new Handler(){
        // The handler is built without a Looper argument, so it runs on the looper of the thread
        // that creates the instance. The 1000 ms delayed loads are posted to it from the ad
        // callbacks.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    new Thread(new loadAdRunnable(msg.arg1)).start();
                    break;
            }
        }
    };

    /**
     * The style argument becomes the slot count. If reading the string resource throws, the
     * exception is printed and mPlacementIds stays null.
     */
    private GoogleAdManager(Context context, int style, int placementIdsArrId) {
        this.mMaxAdCount = style;
        try {
            mContext = context.getApplicationContext();
            mPlacementIds = mContext.getResources().getString(placementIdsArrId);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    public interface GoogleADListener{
        void onGoogleAdLoadedFail();
        void onGoogleAdLoadedSuccess();
    }

    /**
     * Loads one ad into slot mIndex. It only builds the loader and starts the request, and the
     * work that follows happens in the ad callbacks.
     */
    class loadAdRunnable implements Runnable{
        int mIndex;
        public loadAdRunnable(int index) {
            mIndex = index;
        }

        @Override
        public void run() {
            if (mAdLoadFailedTime >= mAdLoadFailedLimit){
                Log.e("GoogleAdManager", getName() + " loadAdRunnable#" + mIndex +" has loaded failed " + mAdLoadFailedTime + "times, stop it!!" );
                sendMessage();
            }else {
                try {
                    AdLoader.Builder builder = new AdLoader.Builder(mContext, mPlacementIds);
                    builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                            Log.e("GoogleAdManager", getName() + " onAppInstallAdLoaded: #" + mIndex);

                            // Example with one slot: this stores "Moments:0", adloadCount goes 0
                            // to 1, which meets the limit of 1, so it is reset and sendMessage
                            // runs. Next, adLoadedNumber also reaches 1 and the listeners are
                            // cleared. Finally the loop finds slot 0 cached and schedules nothing.
                            mCache.put(getName() + ":" + mIndex, nativeAppInstallAd);
                            adloadCount++;
                            if (adloadCount >= mMaxAdCount) {
                                adloadCount = 0;
                                sendMessage();
                            }

                            synchronized (mListenerLock) {
                                for (int i = 0; i < mListeners.size(); i++) {
                                    mListeners.get(i).onGoogleAdLoadedSuccess();
                                }
                                adLoadedNumber++;
                                if (adLoadedNumber >= mMaxAdCount) {
                                    mListeners.clear();
                                    adLoadedNumber = 0;
                                }
                            }

                            mIsLaodingAD = false;
                            // Schedule loading of the first ad that is not cached yet
                            for (int i = 0; i < mMaxAdCount; i++){
                                if (mCache.get(getName() + ":" + i) != null){
                                    continue;
                                }else {
                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.arg1 = i;
                                    // Dropping pending what=1 messages keeps at most one follow-up
                                    // load queued.
                                    mHandler.removeMessages(1);
                                    mHandler.sendMessageDelayed(msg, 1000);
                                    break;
                                }
                            }
                        }
                    });

                    AdLoader adLoader = builder.withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            Log.e("GoogleAdManager", getName() + " onAdFailedToLoad: #" + mIndex +", errorCode = " + errorCode);


                            synchronized (mListenerLock){
                                for (int i=0; i < mListeners.size(); i++){
                                    mListeners.get(i).onGoogleAdLoadedFail();
                                }
                                // With one slot, the first failure already clears the listeners,
                                // so the retries that follow notify no one.
                                adLoadedNumber++;
                                if (adLoadedNumber >= mMaxAdCount) {
                                    mListeners.clear();
                                    adLoadedNumber = 0;
                                }
                            }

                            mIsLaodingAD = false;
                            // The loop below finds the same empty slot again, so a failure retries
                            // that slot after one second until the failure limit stops it.
                            mAdLoadFailedTime ++;
                            for (int i = 0; i < mMaxAdCount; i++){
                                if (mCache.get(getName() + ":" + i) != null){
                                    continue;
                                }else {
                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.arg1 = i;
                                    mHandler.removeMessages(1);
                                    mHandler.sendMessageDelayed(msg, 1000);
                                    break;
                                }
                            }

                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            // The name-index label sent to the tracker matches the cache key
                            // without the colon.
                            Log.d("GoogleAdManager", "onAdClicked type: " + getName() + ", position: " + mIndex);
                            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Native ADs", "Tap Google ADs", getName() + "-" + mIndex, null);
                        }
                    }).build();
                    adLoader.loadAd(new AdRequest.Builder().build());
                } catch (Exception e) {
                    e.printStackTrace();
                    mIsLaodingAD = false;
                    adLoadedNumber = 0;
                    adloadCount = 0;
                }
            }
        }
    }

    /**
     * Only the recommend instance broadcasts the local "AD_Loading_Finish" intent. For the other
     * instances this call does nothing.
     */
    private void sendMessage() {

        if (this == mRecommend) {
            try {
                Log.d("GoogleAdManager", "Broadcasting message");
                Intent intent = new Intent("AD_Loading_Finish");
                intent.putExtra("AdFinish","Google ad manager has finish loading ads.");

                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            } catch (Exception e){
                Log.e("GoogleAdManager", "Broadcasting message has something wrong.");
                e.printStackTrace();
            }


        }
    }

    /**
     * Works like loadGoogleAd but takes no listener and skips the preference check. When every
     * slot is already cached it calls sendMessage straight away.
     */
    public void loadAd_Recommend(){
        mAdLoadFailedTime = 0;

        boolean isALLStyleLaoded = true;
        int indexNotLoad = 0;
        for (int i = 0; i < mMaxAdCount; i++){
            if (mCache.get(getName() + ":" + i) == null){
                Log.d("GoogleAdManager", getName() + " Google Ads isn't cached.");
                isALLStyleLaoded = false;
                indexNotLoad = i;
                break;
            }
        }

        if (isALLStyleLaoded){
            sendMessage();
            Log.d("GoogleAdManager", getName() + " Google Ads has been cached");
        }else {
            if (mIsLaodingAD == false){
                mIsLaodingAD = true;
                new Thread(new loadAdRunnable(indexNotLoad)).start();
                Log.d("GoogleAdManager", "Start load Recommend Google Ad " + "mIsLaodingAD =" + mIsLaodingAD + " : " + GoogleAdManager.this.toString());
            }else {
                Log.d("GoogleAdManager", "Recommend AD is loading...");
            }
        }
    }

    /**
     * Returns null for an empty or out-of-range slot.
     */
    public NativeAd getAds(int index){
        Log.d("GoogleAdManager", getName() + " getAds[" + index + "]");
        NativeAd rtn = null;
        try {
            rtn = mCache.get(getName() + ":" + index);
        }catch (Exception e){
            e.printStackTrace();
        }
        return rtn;
    }

    public boolean getAdLoadStatus(int index){
        boolean rtn = false;
        try {
            if (mCache.get(getName() + ":" + index) == null){
                rtn = false;
            }else {
                rtn = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return rtn;
    }

    /**
     * Gives the per-instance prefix used in cache keys and logs, found by comparing this with the
     * three static instances.
     */
    private String getName(){
        String rtn = "null";
        if (this == mRecommend){
            rtn = "Moments";
        }else if (this == mInspiration){
            rtn = "Inspiration";
        }else if (this == mMyWork){
            rtn = "MyWork";
        }
        return rtn;
    }

    public int getMaxAdCount() {
        return mMaxAdCount;
    }

    /**
     * Raising the count leaves the new indices empty, so the next load request starts filling
     * them. Lowering it leaves the higher cached ads in the map.
     */
    public void setGoogleAdMaxNum(int num){
        this.mMaxAdCount = num;
        Log.d("GoogleAdManager", getName() + " setGoogleAdMaxNum: " + mMaxAdCount);
    }

    /**
     * Each factory creates its instance on the first call with one slot and a placement id chosen
     * by ADUtils.isASUSDevice. Later calls return the same object and ignore the context.
     */
    public static GoogleAdManager getInstance_Recommend(Context context){
        if (mRecommend == null){
            Log.e("GoogleAdManager", "getInstance_Recommend");
            int resId = ADUtils.isASUSDevice() ? R.string.ad_google_id_recommend_asus : R.string.ad_google_id_recommend;
            mRecommend = new GoogleAdManager(context, 1, resId);
        }
        return mRecommend;
    }
    
    public static GoogleAdManager getInstance_Inspiration(Context context){
        if (mInspiration == null){
            Log.e("GoogleAdManager", "getInstance_Inspiration");
            int resId = ADUtils.isASUSDevice() ? R.string.ad_google_id_inspiration_asus : R.string.ad_google_id_inspiration;
            mInspiration = new GoogleAdManager(context, 1, resId);
        }
        return mInspiration;
    }

    public static GoogleAdManager getInstance_MyWork(Context context){
        if (mMyWork == null){
            Log.e("GoogleAdManager", "getInstance_MyWork");
            int resId = ADUtils.isASUSDevice() ? R.string.ad_google_id_mywork_asus : R.string.ad_google_id_mywork;
            mMyWork = new GoogleAdManager(context, 1, resId);
        }
        return mMyWork;
    }

    private void addListener(GoogleADListener listener){
        synchronized (mListenerLock){
            // A listener already in the list is not added again, so it gets one callback per load.
            if (!mListeners.contains(listener)){
                mListeners.add(listener);
                Log.d("GoogleAdManager", "addListener: " + listener.toString());
            }
        }
    }

    public void loadGoogleAd(GoogleADListener listener){

        // Under this geo condition, loading needs the stored "CTA-Permission" flag to be true, and
        // otherwise the request returns without any callback. If reading the preference throws,
        // loading goes on.
        if (GeoInfo.isCNSku() && GeoInfo.isCTA()) {
            try {
                boolean isAgree = mContext.getSharedPreferences("CTA-shareprefs", 0).getBoolean(
                        "CTA-Permission", false);

                if (!isAgree) {
                    return;
                }
            } catch (Exception e) {
                Log.e("GoogleAdManager", "Exception: ", e);
            }
        }
        mAdLoadFailedTime = 0;

        boolean isALLStyleLaoded = true;
        int indexNotLoad = 0;
        for (int i = 0; i < mMaxAdCount; i++){
            if (mCache.get(getName() + ":" + i) == null){
                isALLStyleLaoded = false;
                indexNotLoad = i;
                break;
            }
        }

        if (isALLStyleLaoded){
            // When every slot is already cached, the listener is called at once and is never
            // registered.
            listener.onGoogleAdLoadedSuccess();
            Log.d("GoogleAdManager", getName() + " Google Ads has been cached");
        }else {
            addListener(listener);
            if (mIsLaodingAD == false){
                mIsLaodingAD = true;
                new Thread(new loadAdRunnable(indexNotLoad)).start();
                Log.d("GoogleAdManager", "Start load Google Ad " + "mIsLaodingAD =" + mIsLaodingAD + " : " + GoogleAdManager.this.toString());
            }else {
                Log.d("GoogleAdManager", "AD is loading...");
            }
        }
    }

}
