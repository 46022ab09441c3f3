/*
 * Serves as the public entry point for fetching content lists, thumbnails, banners and content
 * items for a topic. getInstance builds one shared instance. Its constructor picks the server URLs
 * and wires a dispatcher, CDN controller, purchase manager and CVComponentManager together.
 * getList either looks up the country code on a background thread and asks the controller to
 * update, or reads the saved country code and asks for the cached list. Results come back through
 * the component manager's per-request inner callback. deinit releases the controller and purchase
 * manager and clears the shared instance; after that, calls on the old object log a warning and do
 * nothing.
 */
package com.teltario.lib.cv;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;
import com.teltario.lib.purchase.PurchaseManager;

/**
 * This class support to get content list, image thumbanil, banner, and content items.
 *
 */
public class ContentVendor {
    private final static String TAG = ContentVendor.class.getSimpleName();

    private PurchaseManager mPurchaseManager;
    private ServerDispatcher mServer;
    private CDNController mCDNcontroller;
    /**
     * Shared instance; cleared by deinit so the next getInstance builds a fresh one.
     */
    private static volatile ContentVendor mVendor;
    private Context mContext;
    private CVComponentManager mComponetManager;

    /**
     * The context and topic take effect only when no instance exists; until deinit, later calls
     * return the first instance even with a different topic. Instances built here always prefer
     * the cache.
     */
    public static synchronized ContentVendor getInstance(Context context, String topic) {
        if(mVendor == null) {
            mVendor = new ContentVendor(context, topic, true);
        }
        return mVendor;
    }

    /**
     * Chains to the full constructor with no server option, which selects the default endpoints,
     * and with no public key or IAB setup listener.
     */
    private ContentVendor(Context context, String topic, boolean isPreferCache) {
        this(context, topic, null, isPreferCache);
    }

    private ContentVendor(Context context, final String topic, ServerOption option, boolean isPreferCache) {
        this(context, topic, option, null, null, isPreferCache);
    }

    private ContentVendor(Context context, final String topic, ServerOption option, String base64EncodedPublicKey,
                          PurchaseManager.OnIabSetupListener onIabSetupListener, boolean isPreferCache) {
        // Default endpoints come from topic. Each index URL is its service URL plus "/index.json".
        // For topic "x", the release index is ".../Rel/App/x/index.json". The system property
        // "cv.cdn", when set, replaces the part before the topic in all three.
        if (option == null) {
            option = new ServerOption() {
                @Override
                public String getIndexUrl() {
                    return getServiceUrl() + "/index.json";
                }

                @Override
                public String getServiceUrl() {
                    return System.getProperty("cv.cdn", "https://content-cdn.example/Rel/App/") + topic;
                }

                @Override
                public String getTestIndexUrl() {
                    return getTestServiceUrl() + "/index.json";
                }

                @Override
                public String getTestServiceUrl() {
                    return System.getProperty("cv.cdn", "http://content-cdn-test.example/") + topic;
                }

                @Override
                public String getStandbyIndexUrl() {
                    return getStandbyServiceUrl() + "/index.json";
                }

                @Override
                public String getStandbyServiceUrl() {
                    return System.getProperty("cv.cdn", "https://content-cdn.example/Dev/App/") + topic;
                }
            };
        }
        this.mContext = context;
        // The dispatcher reads the test and standby flags once here, so the server choice is fixed
        // for this instance's lifetime.
        this.mServer = new ServerDispatcher(option);
        this.mCDNcontroller = new CDNController(context, mServer);
        this.mPurchaseManager = PurchaseManager.getInstance(
                context, null, base64EncodedPublicKey, onIabSetupListener);
        this.mComponetManager = new CVComponentManager(
                context, this.mCDNcontroller, new PurchaseInterface(mPurchaseManager));
        // The branch order matches ServerDispatcher: standby wins over test, and release is used
        // only when neither flag is set.
        LogUtils.i(TAG, "Content vendor version:20160128 | "
                + (mServer.isStandby() ? "Use Dev official server." :
                mServer.isTest() ? "Use Test server." : "Use Rel official server."));
        CVUtils.setCacheEnabled(isPreferCache);
    }

    /**
     * Must remember call deinit when you don't use content vendor in your activity, service or other component.
     */
    public void deinit() {
        // The controller and purchase manager are shut down before being dropped. Clearing mVendor
        // lets getInstance build a new instance, while any old reference now finds null fields and
        // logs warnings.
        if (mCDNcontroller != null) {
            mCDNcontroller.deinit();
        }
        mCDNcontroller = null;

        if (mPurchaseManager != null) {
            mPurchaseManager.release();
        }
        mPurchaseManager = null;

        mServer = null;
        mVendor = null;
        mContext = null;
    }

    /**
     * The service URL of the chosen server (release, test or standby) for this topic, where
     * other files of the topic lie beside index.json.
     */
    public String getCDNUrl() {
        // Returns null once deinit has run.
        return mServer == null ? null : mServer.getServiceUrl();
    }

    /**
     * Same as the four-argument form with no download callback, so thumbnail source is not
     * reported.
     */
    public void getList(String type, OnVendorCallback vendorCallback, boolean update) {
        getList(type, vendorCallback, null, update);
    }

    public void getList(final String type, final OnVendorCallback vendorCallback,
                        final OnDownloadCallback onDownloadCallback, boolean update) {
        LogUtils.d(TAG, "Get list type:" + type + (update ? " by udpate. " : " by exist."));
        // In the update path the country code comes from a network lookup whose result is handed
        // back on the main thread. The cache path reads the saved code directly on the calling
        // thread.
        if (update) {
            getRegion(new OnRegionCallback() {
                @Override
                public void onResult(String countryCode) {
                    // A failed or empty lookup falls back to the last saved code; a successful one
                    // is saved so later cache reads and failed lookups reuse it.
                    if (TextUtils.isEmpty(countryCode)) {
                        LogUtils.e(TAG, "The country code get fail.");
                        countryCode = CVUtils.readCountryCode(mContext);
                    } else {
                        CVUtils.saveCountryCode(countryCode, mContext);
                    }
                    LogUtils.i(TAG, "country code:" + countryCode);
                    // Checked inside the callback because deinit can run while the lookup is still
                    // in flight.
                    if (mCDNcontroller == null) {
                        LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
                    } else {
                        mCDNcontroller.updateList(
                                type, countryCode,
                                mComponetManager.getInnerCallback(vendorCallback, onDownloadCallback),
                                true);
                    }
                }
            });
        } else {
            String countryCode = CVUtils.readCountryCode(mContext);
            if (mCDNcontroller == null) {
                LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
            } else {
                mCDNcontroller.getCacheList(
                        type, countryCode,
                        mComponetManager.getInnerCallback(vendorCallback, onDownloadCallback),
                        true);
            }
        }
    }

    public void getContent(ContentDataItem cacheContentDataItem, OnContentCallback contentCallback) {
        if (mCDNcontroller == null) {
            LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
        } else {
            mCDNcontroller.getContent(cacheContentDataItem, contentCallback);
        }
    }

    public boolean isContentDownloading(ContentDataItem contentDataItem) {
        if (mCDNcontroller == null) {
            LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
            return false;
        } else {
            return mCDNcontroller.isContentDownloading(contentDataItem);
        }
    }

    public void cancelContentDownload(ContentDataItem contentDataItem) {
        if (mCDNcontroller == null) {
            LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
        } else {
            mCDNcontroller.cancelContentDownload(contentDataItem);
        }
    }

    /**
     * Get country code.
     */
    public void getRegion(final OnRegionCallback callback) {
        // Starts a new thread on every call for the blocking lookup, then posts the result to the
        // main looper so the callback runs on the UI thread; with a null callback the result is
        // dropped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String countryCode = CVUtils.getIpGeoLocation();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(countryCode);
                        }
                    }
                });
            }
        }).start();

    }

    public interface OnContentCallback {
        void onUpdateContent(ContentDataItem contentDataItem);
        void onError(ContentDataItem contentDataItem, Bundle data);
        void onDownloadProgress(ContentDataItem contentDataItem, int progress);
    }

    public interface OnVendorCallback {
        void onUpdateThumbnail(ContentDataItem contentDataItem);
        void onUpdateBanner(ContentDataBanner contentDataItemBanner);
        void onUpdateIndexFinish();
        void onUpdateContentList(Bundle contentBundle);

        void onErrorOfList(Bundle data);
        void onErrorOfThumbnail(ContentDataItem contentDataItem, Bundle data);
        void onErrorOfBanner(ContentDataBanner contentDataItemBanner, Bundle data);
    }

    public interface OnDownloadCallback {
        /**
         * downloadFrom is a Constants.DOWNLOAD_TYPE value: 0 from cache, 1 from network.
         */
        void onUpdateThumbnail(ContentDataItem contentDataItem, int downloadFrom);
    }

    public interface OnRegionCallback {
        void onResult(String countryCode);
    }

    public interface ServerOption {
        String getTestIndexUrl();
        String getIndexUrl();
        String getTestServiceUrl();
        String getServiceUrl();

        String getStandbyServiceUrl();
        String getStandbyIndexUrl();
    }

    /**
     * Picks which of the option's three URL sets to use from flags read once at construction.
     * Standby takes precedence, then test, then release; for example, with both flags true the
     * standby URLs are returned.
     */
    public class ServerDispatcher {
        private final ServerOption mOption;
        private final boolean FLAG_TEST;
        private final boolean FLAG_STANDBY;

        public ServerDispatcher(ServerOption option) {
            this.mOption = option;
            this.FLAG_TEST = CVUtils.isTest();
            this.FLAG_STANDBY = CVUtils.isStandby();
        }

        public boolean isTest() {
            return FLAG_TEST;
        }

        public boolean isStandby() {
            return FLAG_STANDBY;
        }

        public String getIndexUrl() {
            return FLAG_STANDBY ? mOption.getStandbyIndexUrl() :
                    FLAG_TEST ? mOption.getTestIndexUrl() : mOption.getIndexUrl();
        }

        public String getServiceUrl() {
            return FLAG_STANDBY ? mOption.getStandbyServiceUrl() :
                    FLAG_TEST ? mOption.getTestServiceUrl() : mOption.getServiceUrl();
        }
    }
}
