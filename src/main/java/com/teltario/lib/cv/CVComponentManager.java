/*
 * Runs the content-list pipeline and spreads its results to listeners. A list request first goes
 * through the purchase interface's IAB step and then its purchase step. Both steps are
 * asynchronous and chained by listeners. The purchase step ends in returnList. returnList may
 * check files, reports the list, and for updates starts thumbnail and banner downloads. Each event
 * is delivered first to the callback of the request that caused it. It then goes to every listener
 * stored in mTypeCallbackMap under the content type, and null listeners are pruned as they are
 * met. CVInnerCallback binds one request's callbacks to this manager so CDN code can report
 * results by calling only the wrapper.
 */
package com.teltario.lib.cv;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.lib.cv.Constants.DOWNLOAD_TYPE;
import com.teltario.lib.cv.ContentVendor.OnDownloadCallback;
import com.teltario.lib.cv.ContentVendor.OnVendorCallback;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.parse.model.ContentSetIndex;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Used to manager all components that content vendor need and have.
 *
 */
public class CVComponentManager {
    private static String TAG = CVComponentManager.class.getSimpleName();
    /**
     * Maps a content type string to the listeners told about every list, thumbnail, banner and
     * error event of that type, on top of the per-request callback; a missing or empty entry
     * simply means no extra listeners.
     */
    private Map <String, Vector<OnVendorCallback>> mTypeCallbackMap = new HashMap<>();
    /**
     * Used here only to ask the purchase interface whether restore has finished.
     */
    private Context mContext;

    // Components.
    private final CDNController mCDNController;
    /**
     * Wraps the purchase manager; its IAB and purchase steps report back asynchronously through
     * listeners, which drive the rest of the pipeline.
     */
    private final PurchaseInterface mPurchaseInterface;

    private Object mListenerLock = new Object();

    /**
     * Constructor
     * @param context Context
     * @param cdnController The main controller of update CDN
     * @param purchaseInterface The interface to the purchase manager
     */
    public CVComponentManager(Context context, CDNController cdnController, PurchaseInterface purchaseInterface) {
        this.mCDNController = cdnController;
        this.mPurchaseInterface = purchaseInterface;
        this.mContext = context;
    }

    // Components
    public void setPurchaseManagerHost(String host) {
        // Reached from CVInnerCallback.onUpdateIndexFinish with a server URL taken from the
        // downloaded index.
        this.mPurchaseInterface.setHost(host);
    }

    /**
     * Process the IAB list and then the purchase list, adding information in content data.
     * @param type The string of the type that what ui get.
     */
    public void proccessPurchaseAndIAB(final String type, final CVInnerCallback cVInnerCallback,
                                       final Bundle cdnResult, final boolean update) {
        // Delegates to proccessIAB, which in turn starts the purchase step, so the order is always
        // IAB first, then purchase, then returnList.
        proccessIAB(type, cVInnerCallback, cdnResult, update);
    }

    /**
     * IAB list get and add information in content data, then process the purchase list.
     */
    public void proccessIAB(final String type, final CVInnerCallback cVInnerCallback,
                            final Bundle cdnResult, final boolean update) {
        // The listener's resultIAB bundle is not passed on; the purchase step is started with the
        // same cdnResult that came in here.
        mPurchaseInterface.proccessIAB(
                cdnResult,
                new PurchaseInterface.OnIabListUpdateListener() {
                    @Override
                    public void onListGet(Bundle resultIAB) {
                        proccessPurchase(type, cVInnerCallback, cdnResult, update);
                    }
                });
    }

    public void proccessPurchase(final String type, final CVInnerCallback cVInnerCallback,
                                 final Bundle cdnResult, final boolean update) {
        mPurchaseInterface.proccessPurchase(
                cdnResult,
                new PurchaseInterface.OnPurchasedListGetListener() {
                    @Override
                    public void onListGet(Bundle resultPurchase) {
                        // The purchase step's output bundle, not cdnResult, is what every later
                        // stage and callback receives.
                        returnList(type, cVInnerCallback, resultPurchase, update);
                    }
                });
    }

    public void returnList(String type, CVInnerCallback cVInnerCallback, Bundle resultPurchase, boolean update) {
        // File validity is checked only after restore has completed; before that the list is
        // reported without this check.
        if (mPurchaseInterface.isRestoreDone(mContext)) {
            LogUtils.i(TAG, "Restore has been done.");
            mCDNController.checkFileValid(type, resultPurchase);
        } else {
            LogUtils.i(TAG, "Restore has been not done.");
        }

        // The list is reported before image and banner downloads begin, so callers see the list
        // first and thumbnails and banners later through callbackThumbnail and callbackBanner.
        callbackUpdateList(type, cVInnerCallback.getVendorCallback(), resultPurchase, update);

        // A cache read (update false) reports the list but starts no downloads.
        if (update) {
            proccessImageAndBanner(resultPurchase, cVInnerCallback);
        }
    }

    /**
     * Download image into cache.
     * @param resultPurchase The bundle with the purchase result.
     * @param cVInnerCallback Component callback.
     */
    public void proccessImageAndBanner(Bundle resultPurchase, CVInnerCallback cVInnerCallback) {
        if (mCDNController == null) {
            LogUtils.e(TAG, "Check purchase error, CDNController is null and stop updating.");
        } else {
            ArrayList<ContentDataItem> listData;
            // Item images are started before banners are read, and a missing banner list only
            // skips banners. A missing item list skips both, since the banner lookup sits inside
            // this branch.
            listData = resultPurchase.getParcelableArrayList("KEY_ITEMS_DATA");

            if(listData == null) {
                LogUtils.e(TAG, "ContentDataItem is empty and stop updating.");
            } else {
                mCDNController.updateImage(listData, cVInnerCallback);

                ArrayList<ContentDataBanner> listDataBanner;
                listDataBanner = resultPurchase.getParcelableArrayList("KEY_BANNERS_DATA");

                if(listDataBanner == null) {
                    LogUtils.e(TAG, "ContentDataBanner is empty, and stop updating.");
                } else {
                    mCDNController.updateBanners(listDataBanner, cVInnerCallback);
                }
            }
        }
    }

    /**
     * Tells the request's own callback first, then each listener registered for the type; a null
     * or empty listener list means only the direct callback hears the error.
     */
    public void callbackError(String type, OnVendorCallback vendorCallback, Bundle resultPurchase) {
        LogUtils.i(TAG, "callback error of get list");
        Vector<OnVendorCallback> tempCallbackList;

        if (vendorCallback != null) {
            vendorCallback.onErrorOfList(resultPurchase);
        }

        tempCallbackList = mTypeCallbackMap.get(type);
        if (tempCallbackList == null || tempCallbackList.isEmpty()) {
            //ignore
        } else {
            Iterator<OnVendorCallback> iterator = tempCallbackList.iterator();
            while (iterator.hasNext()) {
                OnVendorCallback callback = iterator.next();
                if (callback != null) {
                    callback.onErrorOfList(resultPurchase);
                } else {
                    // Removal must go through the iterator; removing from the Vector directly
                    // during this loop would throw ConcurrentModificationException on the next
                    // call to next().
                    iterator.remove();
                }
            }
        }
    }

    /**
     * contentDataItem must not be null, since its getType is called unconditionally. A null or
     * empty type still lets the direct callback hear the error but skips the type listeners and
     * logs instead.
     */
    public void callbackThumbnailError (OnVendorCallback vendorCallback, ContentDataItem contentDataItem, Bundle data) {
        LogUtils.i(TAG, "callback error of get thumb");
        Vector<OnVendorCallback> tempCallbackList;

        if (vendorCallback != null) {
            vendorCallback.onErrorOfThumbnail(contentDataItem, data);
        }

        String type = contentDataItem.getType();
        if (TextUtils.isEmpty(type)) {
            LogUtils.e(TAG, "Miss the type of item.");
        } else {
            tempCallbackList = mTypeCallbackMap.get(type);
            if (tempCallbackList == null || tempCallbackList.isEmpty()) {
                //ignore
            } else {
                Iterator<OnVendorCallback> iterator = tempCallbackList.iterator();
                while (iterator.hasNext()) {
                    OnVendorCallback callback = iterator.next();
                    if (callback != null) {
                        callback.onErrorOfThumbnail(contentDataItem, data);
                    } else {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Same delivery order and empty-type handling as callbackThumbnailError, applied to banners.
     */
    public void callbackBannerError(OnVendorCallback vendorCallback, ContentDataBanner contentDataItemBanner, Bundle data) {
        LogUtils.i(TAG, "callback error of get banners");
        Vector<OnVendorCallback> tempCallbackList;

        if (vendorCallback != null) {
            vendorCallback.onErrorOfBanner(contentDataItemBanner, data);
        }

        String type = contentDataItemBanner.getType();
        if (TextUtils.isEmpty(type)) {
            LogUtils.e(TAG, "Miss the type of item.");
        } else {
            tempCallbackList = mTypeCallbackMap.get(type);
            if (tempCallbackList == null || tempCallbackList.isEmpty()) {
                //ignore
            } else {
                Iterator<OnVendorCallback> iterator = tempCallbackList.iterator();
                while (iterator.hasNext()) {
                    OnVendorCallback callback = iterator.next();
                    if (callback != null) {
                        callback.onErrorOfBanner(contentDataItemBanner, data);
                    } else {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Only the per-request callback hears that the index finished; type listeners are not notified
     * of this event.
     */
    public void callbackUpdateIndex(OnVendorCallback vendorCallback) {
        LogUtils.d(TAG, "Callback update list");
        if (vendorCallback != null) {
            vendorCallback.onUpdateIndexFinish();
        }
    }

    /**
     * Both the direct callback and every non-null listener for the type receive the same
     * resultPurchase bundle object.
     */
    public void callbackUpdateList(String type, OnVendorCallback vendorCallback,  Bundle resultPurchase, boolean update) {
        LogUtils.d(TAG, "Callback update list");
        Vector<OnVendorCallback> tempCallbackList;

        if (vendorCallback != null) {
            vendorCallback.onUpdateContentList(resultPurchase);
        }

        tempCallbackList = mTypeCallbackMap.get(type);
        if (tempCallbackList == null || tempCallbackList.isEmpty()) {
            //ignore
        } else {
            Iterator<OnVendorCallback> iterator = tempCallbackList.iterator();
            while (iterator.hasNext()) {
                OnVendorCallback callback = iterator.next();
                if (callback != null) {
                    callback.onUpdateContentList(resultPurchase);
                } else {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Delivery order is the vendor callback, then the download callback, which alone also gets
     * downloadFrom (a DOWNLOAD_TYPE value, 0 for cache or 1 for network), then the type listeners.
     * A null or empty item type stops after the first two.
     */
    public void callbackThumbnail(
            OnVendorCallback vendorCallback, OnDownloadCallback onDownloadCallback,
            int downloadFrom,  ContentDataItem contentDataItem) {
        LogUtils.d(TAG, "Callback update thumb.");
        Vector<OnVendorCallback> tempCallbackList;

        if (vendorCallback != null) {
            vendorCallback.onUpdateThumbnail(contentDataItem);
        }

        if (onDownloadCallback != null) {
            onDownloadCallback.onUpdateThumbnail(contentDataItem, downloadFrom);
        }

        String type = contentDataItem.getType();
        if (TextUtils.isEmpty(type)) {
            LogUtils.e(TAG, "Miss the type of item.");
        } else {
            tempCallbackList = mTypeCallbackMap.get(type);
            if (tempCallbackList == null || tempCallbackList.isEmpty()) {
                //ignore
            } else {
                Iterator<OnVendorCallback> iterator = tempCallbackList.iterator();
                while (iterator.hasNext()) {
                    OnVendorCallback callback = iterator.next();
                    if (callback != null) {
                        callback.onUpdateThumbnail(contentDataItem);
                    } else {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Same pattern as callbackThumbnail without a download callback; contentDataItemBanner must be
     * non-null.
     */
    public void callbackBanner(OnVendorCallback vendorCallback, ContentDataBanner contentDataItemBanner) {
        LogUtils.i(TAG, "Callback update banner.");
        Vector<OnVendorCallback> tempCallbackList;

        if (vendorCallback != null) {
            vendorCallback.onUpdateBanner(contentDataItemBanner);
        }

        String type = contentDataItemBanner.getType();
        if (TextUtils.isEmpty(type)) {
            LogUtils.e(TAG, "Miss the type of item.");
        } else {
            tempCallbackList = mTypeCallbackMap.get(type);
            if (tempCallbackList == null || tempCallbackList.isEmpty()) {
                //ignore
            } else {
                Iterator<OnVendorCallback> iterator = tempCallbackList.iterator();
                while (iterator.hasNext()) {
                    OnVendorCallback callback = iterator.next();
                    if (callback != null) {
                        callback.onUpdateBanner(contentDataItemBanner);
                    } else {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * A new wrapper is made for each request, so callbacks from two concurrent getList calls never
     * mix.
     */
    public CVInnerCallback getInnerCallback(OnVendorCallback callback, OnDownloadCallback downloadCallback) {
        return new CVInnerCallback(callback, downloadCallback, this);
    }

    /**
     * Binds one request's vendor and download callbacks to a manager, so code holding only this
     * object can report list, thumbnail, banner and error results to the right places.
     */
    public class CVInnerCallback {
        private final OnVendorCallback mVendorCallback;
        private final OnDownloadCallback mOnDownloadCallback;
        private final CVComponentManager mManager;

        public CVInnerCallback(OnVendorCallback vendorCallback, OnDownloadCallback downloadCallback, CVComponentManager componentManager) {
            this.mVendorCallback = vendorCallback;
            this.mManager = componentManager;
            this.mOnDownloadCallback = downloadCallback;
        }

        /**
         * The purchase host is changed only when an index arrived and isUseCarrier is true, using
         * a URL picked by CVUtils.getServerUrlByRandow from the index's server list. The
         * index-finished callback fires in every case.
         */
        public void onUpdateIndexFinish(ContentSetIndex contentSetIndex, boolean isUseCarrier) {
            if (contentSetIndex != null && isUseCarrier) {
                LogUtils.i(TAG, "Set host url.");
                String serverUrl = CVUtils.getServerUrlByRandow(contentSetIndex.getServerList());
                mManager.setPurchaseManagerHost(serverUrl);
            }

            mManager.callbackUpdateIndex(mVendorCallback);
        }

        public OnVendorCallback getVendorCallback() {
            return mVendorCallback;
        }

        public void returnList(String type, Bundle resultPurchase, boolean update) {
            mManager.returnList(type, this, resultPurchase, update);
        }

        public void proccessPurchaseAndIAB(String type, Bundle resultPurchase, boolean update) {
            mManager.proccessPurchaseAndIAB(type, this, resultPurchase, update);
        }

        /**
         * This overload passes FROM_CACHE and no download callback, so the request's
         * OnDownloadCallback is not told; the two-argument overload below forwards both.
         */
        public void onUpdateThumbnail (ContentDataItem contentDataItem) {
            mManager.callbackThumbnail(mVendorCallback, null, DOWNLOAD_TYPE.FROM_CACHE, contentDataItem);
        }

        public void onUpdateThumbnail (ContentDataItem contentDataItem, int downloadFrom) {
            mManager.callbackThumbnail(mVendorCallback, mOnDownloadCallback,downloadFrom, contentDataItem);
        }

        public void onUpdateBanner(ContentDataBanner contentDataItemBanner) {
            mManager.callbackBanner(mVendorCallback, contentDataItemBanner);
        }

        public void onErrorOfList(String type, Bundle resultPurchase) {
            mManager.callbackError(type, mVendorCallback, resultPurchase);
        }

        public void onErrorOfThumbnail(ContentDataItem contentDataItem, Bundle data) {
            mManager.callbackThumbnailError(mVendorCallback, contentDataItem, data);
        }

        public void onErrorOfBanner(ContentDataBanner contentDataItemBanner, Bundle data) {
            mManager.callbackBannerError(mVendorCallback, contentDataItemBanner, data);
        }
    }
}
