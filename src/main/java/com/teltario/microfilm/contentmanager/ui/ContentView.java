/*
 * Base fragment for a content list screen that pairs an online content grid with a list of
 * downloaded items. Layout, fetching and the empty-state check are left to subclasses through the
 * abstract hooks. Loading starts in checkCountryAndGetCacheData, which resolves a country code if
 * none is stored, requests the cached list, then loads the ad config. The cache callback always
 * goes on to getCDNContentList, and the update callback rebuilds the shared content list,
 * refreshes the grid and stops the refresh animation. Ads load only through loadFBAD, after a
 * config update or a swipe refresh, and are handed to the content adapter.
 */
package com.teltario.microfilm.contentmanager.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.teltario.lib.cv.CVResult;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.contentmanager.ad.ADUtils;
import com.teltario.microfilm.contentmanager.ad.FacebookADManager;
import com.teltario.microfilm.contentmanager.ad.GTMConfig;
import com.teltario.microfilm.contentmanager.app.ContentCenterActivity;
import com.teltario.microfilm.contentmanager.data.ContentInfo;
import com.teltario.microfilm.contentmanager.data.DownloadedInfo;
import com.teltario.microfilm.contentmanager.util.ContentUtils;
import com.teltario.microfilm.util.GeoInfo;
import com.facebook.ads.NativeAdsManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Subclasses start loading by calling checkCountryAndGetCacheData, and onCreate must have run
 * first because the adapters and the config object are built there.
 */
abstract public class ContentView extends Fragment {
    private static final String TAG = "ContentView";
    /**
     * Set to the host activity in onCreate and cleared in onDestroyView, so callbacks that arrive
     * after the view is gone see null; the null checks and instanceof tests in the callbacks
     * depend on that.
     */
    private Context mContext;
    protected LayoutInflater mInflater;
    protected ContentAdapter mRecyclerViewContentAdapter;
    protected DownloadedAdapter mRecyclerViewDownloadedAdapter;
    protected ContentViewCallback mCallback;
    /**
     * Read only when the two adapters are built in onCreate; the int is passed by value, so
     * changing the field later does not reach adapters that already exist.
     */
    protected int mViewCount = 2; // one or two columns grid

    protected GTMConfig mGtmConfig;
    protected boolean mIsShowAD = false;
    /**
     * Ad slots read from the config in onCreate; loadFBAD later gives the adapter the positions
     * from the current config instead.
     */
    protected int[] mADPositions;
    /**
     * Selects which ad manager loadFBAD uses; it stays 0 unless setPageId is called before ads
     * load.
     */
    private int mPageId;

    abstract protected void setLocalLayout();

    abstract protected void setServerLayout();

    abstract protected void getCacheContentList();

    abstract protected void getCDNContentList();

    abstract protected void updateDownloadedList();

    abstract protected void stopRefreshAnimation();

    abstract protected void checkNoItems();

    abstract protected void initView();

    /**
     * Used to refresh the lists after an HTTP request has finished.
     * 
     */
    public interface ContentViewCallback {
        public void notifyHttpFinish();
    }

    /**
     * Shared with both adapters: the content adapter shows it and the downloaded adapter also
     * receives it, so setContentInfoArray clears and refills it in place rather than replacing the
     * reference.
     */
    protected ArrayList<ContentInfo> contentInfoArrayList = new ArrayList<ContentInfo>();
    protected ArrayList<DownloadedInfo> downloadedInfoArrayList = new ArrayList<DownloadedInfo>();

    /**
     * mNotifyUpdateListener: Re-checks for an empty list when the downloaded
     * list reports an update.
     * 
     * mServerModeOnClickListener: Sets up the layout for Server Mode
     * 
     * mLocalModeOnClickListener: Sets up the layout for Local Mode
     */

    protected DownloadedAdapter.NotifyUpdateListener mNotifyUpdateListener = new DownloadedAdapter.NotifyUpdateListener() {

        @Override
        public void onNotifyUpdate() {

            checkNoItems();
        }
    };

    protected View.OnClickListener mServerModeOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            setServerLayout();
        }
    };

    protected View.OnClickListener mLocalModeOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            setLocalLayout();
        }
    };
    /**
     * mSwipeOnRefreshListener: For Swipe-to-Refresh
     */
    protected SwipeRefreshLayout.OnRefreshListener mSwipeOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        // Pulls the list straight from the CDN, skipping the cache, and re-evaluates ads in the
        // same pass.
        @Override
        public void onRefresh() {
            getCDNContentList();
            loadFBAD();
        }
    };

    /**
     * Cleared together with the content list, but nothing in this class adds entries to it.
     */
    protected LinkedHashMap<String, ArrayList<ContentInfo>> contentMap = new LinkedHashMap<String, ArrayList<ContentInfo>>();
    /**
     * Kept as a field so onDestroyView can unregister the same instance that was passed to
     * loadGTMConfig.
     */
    private GTMConfig.UpdateGTMConfigListener mUpdateGTMConfigListener = new MyUpdateGTMConfigListener(this);

    /**
     * Static and holding only a weak reference, so a pending config load does not keep a destroyed
     * fragment reachable.
     */
    private static class MyUpdateGTMConfigListener implements GTMConfig.UpdateGTMConfigListener {
        private final WeakReference<ContentView> mContentView;

        public MyUpdateGTMConfigListener(ContentView contentView) {
            mContentView = new WeakReference<ContentView>(contentView);
        }

        @Override
        public void onUpdateDone() {
            // Ads are loaded only after the config update, so placement and request limits come
            // from the fresh config. A fragment already collected has no ads to load.
            ContentView contentView = mContentView.get();
            if (contentView != null) {
                contentView.loadFBAD();
            }
        }

        /**
         * A failed config update loads no ads, and the grid keeps whatever it already shows.
         */
        @Override
        public void onUpdateFail() {
        }
    }

    private FacebookADManager.FacebookADListener mFacebookADListener = new FacebookADManager.FacebookADListener() {
        @Override
        public void onADLoadedSuccess(NativeAdsManager ADMgr) {
            if (null != mRecyclerViewContentAdapter) {
                mRecyclerViewContentAdapter.addNativeAd(ADMgr);
            }
            Log.d(TAG, "onADLoadedSuccess: " + this.toString());
        }

        @Override
        public void onADLoadedFail() {
            Log.e(TAG, "onADLoadedFail: " + this.toString());
        }
    };

    /**
     * CVLib OnVendorCallback: Listener for CVLib Callback. When CVLib success
     * onUpdateThumbnail will be called. If error occurs onErrorOfThumbnail
     * will be called.
     * 
     */
    protected ContentVendor.OnVendorCallback mGetCacheListCallback = new ContentVendor.OnVendorCallback() {

        @Override
        public void onUpdateThumbnail(ContentDataItem item) {
            Log.d(TAG, "GetCacheList onUpdateThumbnail itme=(" + item.getID() + ", "
                    + item.getName() + ")");
        }

        @Override
        public void onUpdateBanner(ContentDataBanner banner) {
            Log.d(TAG, "onUpdateBanner");
        }

        @Override
        public void onUpdateIndexFinish() {
            Log.d(TAG, "GetCacheList onUpdateIndexFinish");
        }

        @Override
        public void onUpdateContentList(Bundle result) {
            Log.d(TAG, "onUpdateContentList");
            // A missing or empty cached list leaves the current content untouched instead of
            // clearing it.
            ArrayList<ContentDataItem> items = result.getParcelableArrayList("KEY_ITEMS_DATA");
            if (items != null && items.size() > 0) {
                setContentInfoArray(items);
                mRecyclerViewContentAdapter.notifyDataSetChanged();
                Log.d(TAG, "items != null && items.size() > 0");
            }
            // Runs whether or not the cache had items, and onErrorOfList calls it too, so the
            // network fetch always follows the cache read.
            getCDNContentList();

        }

        @Override
        public void onErrorOfList(Bundle error) {
            int errorCode = error.getInt("KEY_ERROR_CODE");
            Log.e(TAG, "GetCacheList onErrorOfList errorCode=" + errorCode);
            getCDNContentList();
        }

        @Override
        public void onErrorOfThumbnail(ContentDataItem item, Bundle error) {
            int errorCode = error.getInt("KEY_ERROR_CODE");
            String errorMsg = CVResult.ERROR.MSG[errorCode];
            Log.e(TAG, "GetCacheList onErrorOfThumbnail itme=(" + item.getID() + ", "
                    + item.getName() + ") errorCode=" + errorCode + ", errorMsg=" + errorMsg);
        }

        @Override
        public void onErrorOfBanner(ContentDataBanner banner, Bundle error) {
            int errorCode = error.getInt("KEY_ERROR_CODE");
            Log.e(TAG, "GetCacheList onErrorOfBanner errorCode=" + errorCode);
        }
    };

    /**
     * mUpdateListCallback: Listener for CVLib Callback. When CVLib success
     * onUpdateThumbnail will be called. If error occurs onErrorOfThumbnail
     * will be called.
     * 
     */
    protected ContentVendor.OnVendorCallback mUpdateListCallback = new ContentVendor.OnVendorCallback() {
        @Override
        public void onUpdateBanner(ContentDataBanner banner) {

        }

        @Override
        public void onUpdateIndexFinish() {
            Log.d(TAG, "UpdateList onUpdateIndexFinish");

        }

        @Override
        public void onUpdateContentList(Bundle result) {
            // Unlike the cache path, this result replaces the list even when it holds no items,
            // and the checkNoItems call inside setContentInfoArray then reports the empty state.
            final ArrayList<ContentDataItem> items = result
                    .getParcelableArrayList("KEY_ITEMS_DATA");
            Log.d(TAG, "UpdateList onUpdateContentList");
            setContentInfoArray(items);
            mRecyclerViewContentAdapter.notifyDataSetChanged();

            // Tell the activity the list is ready so local data icons can be marked.
            Log.e(TAG, "mGetCacheListCallback: LIST_OK");
            ContentCenterActivity ccAActivity = null;
            // instanceof is false once mContext is null, so no message is sent after
            // onDestroyView.
            if (mContext instanceof ContentCenterActivity) {
                ccAActivity = (ContentCenterActivity) mContext;
            }
            if (null != ccAActivity) {
                ccAActivity.mHandler.sendEmptyMessage(1);
            }

            // Ends the swipe spinner here on success and in onErrorOfList on failure, so each
            // network fetch clears it.
            stopRefreshAnimation();
        }

        @Override
        public void onUpdateThumbnail(ContentDataItem item) {
            Log.d(TAG, "UpdateList onUpdateThumbnail itme=(" + item.getID() + ", " + item.getName()
                    + ")");
            // Each arriving thumbnail redraws the whole grid so the new image appears.
            if (contentInfoArrayList != null) {
                mRecyclerViewContentAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onErrorOfList(Bundle error) {
            int errorCode = error.getInt("KEY_ERROR_CODE");
            String errorMsg = CVResult.ERROR.MSG[errorCode];
            Log.e(TAG, "UpdateList onErrorOfList errorCode=" + errorCode + ", errorMsg="
                    + errorMsg);

            // Tell the activity the list is ready so local data icons can be marked.
            Log.e(TAG, "mGetCacheListCallback: LIST_OK");
            ContentCenterActivity ccAActivity = null;
            if (mContext instanceof ContentCenterActivity) {
                ccAActivity = (ContentCenterActivity) mContext;
            }
            if (null != ccAActivity) {
                ccAActivity.mHandler.sendEmptyMessage(1);
            }

            stopRefreshAnimation();
            // The list is left as it was, so the empty state is re-checked against whatever the
            // cache or an earlier fetch put there.
            checkNoItems();
            // The toast needs a live context; after onDestroyView the failure is only logged.
            if(mContext!= null)
            Toast.makeText(mContext.getApplicationContext(),
                    mContext.getString(R.string.item_list_get_fail),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onErrorOfBanner(ContentDataBanner banner, Bundle error) {
        }

        @Override
        public void onErrorOfThumbnail(ContentDataItem item, Bundle error) {
            int errorCode = error.getInt("KEY_ERROR_CODE");
            String errorMsg = CVResult.ERROR.MSG[errorCode];
            Log.e(TAG, "UpdateList onErrorOfThumbnail itme=(" + item.getID() + ", "
                    + item.getName() + ") errorCode=" + errorCode + ", errorMsg=" + errorMsg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the fragment is attached at this point; the activity is held until
        // onDestroyView.
        mContext = getActivity();

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mGtmConfig = new GTMConfig(getActivity());
        mADPositions = mGtmConfig.getADPositions();
        /**
         * mRecyclerViewContentAdapter mRecyclerViewContentAdapter for show list
         */
        mRecyclerViewContentAdapter = new ContentAdapter(mContext, contentInfoArrayList, mViewCount,
                mADPositions, this);

        /**
         * mRecyclerViewDownloadedAdapter mRecyclerViewDownloadedAdapter for
         * show local media list
         */
        mRecyclerViewDownloadedAdapter = new DownloadedAdapter(mContext, downloadedInfoArrayList,
                mViewCount, contentInfoArrayList);

        // Every update of the downloaded list re-runs checkNoItems.
        mRecyclerViewDownloadedAdapter.setNotifyUpdateListener(mNotifyUpdateListener);

        mCallback = new ContentViewCallback() {

            @Override
            public void notifyHttpFinish() {
                // Outside these two regions, HTTP completion does not refresh the lists. The
                // refresh is posted to the UI thread because adapters must be notified there, and
                // mContext must be an Activity for the cast.
                if (GeoInfo.isCNSku() || GeoInfo.isCTA()) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (mRecyclerViewContentAdapter != null) {
                                mRecyclerViewContentAdapter.notifyDataSetChanged();
                            }
                            if (mRecyclerViewDownloadedAdapter != null) {
                                mRecyclerViewDownloadedAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

            }
        };

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter objects themselves are kept, since onCreate does not run again when only the
        // view is rebuilt.
        if (mRecyclerViewContentAdapter != null) {
            mRecyclerViewContentAdapter.recycleFBAD();
            mRecyclerViewContentAdapter.onDestroy();
        }
        if (null != mRecyclerViewDownloadedAdapter) {
            mRecyclerViewDownloadedAdapter.onDestroy();
        }
        if (null != contentInfoArrayList) {
            contentInfoArrayList.clear();
        }
        if (null != contentMap) {
            contentMap.clear();
        }
        if (null != mGtmConfig) {
            // Unregisters so that a config update finishing later does not trigger an ad load for
            // this fragment.
            mGtmConfig.removeGTMListener(mUpdateGTMConfigListener);
        }
        mContext = null;
    }

    /**
     * synchronized keeps the clear-and-refill of the shared list from interleaving with another
     * call to this method. Example: five items, two of which ContentUtils.isContentAvailable
     * rejects, leave three entries in input order.
     */
    protected synchronized void setContentInfoArray(ArrayList<ContentDataItem> items) {
        contentInfoArrayList.clear();
        contentMap.clear();
        for (ContentDataItem ci : items) {
            ContentInfo cInfo = new ContentInfo(ci);
            if (ContentUtils.isContentAvailable(cInfo)) {
                contentInfoArrayList.add(cInfo);
            }
        }
        checkNoItems();
    }

    protected void checkCountryAndGetCacheData() {
        // if countryCode is empty, query the region first, then get cache data

        if (ContentCenterActivity.getCountryCode() == null
                || ContentCenterActivity.getCountryCode().equals("")) {
            ContentCenterActivity.getContentVendor().getRegion(new ContentVendor.OnRegionCallback() {
                @Override
                public void onResult(String countryCode) {
                    // A view destroyed in the meantime starts its own lookup when it is built again.
                    if (getView() == null) {
                        return;
                    }
                    String rltCountryCode = countryCode;
                    // Falls back to the device locale's country; for example, a locale of en_US
                    // gives US.
                    if (rltCountryCode == null || rltCountryCode.equals("")) {
                        Resources res = getResources();
                        Configuration conf = res.getConfiguration();
                        rltCountryCode = conf.locale.getCountry();
                    }
                    // Stored statically on the activity, so later calls take the else branch.
                    ContentCenterActivity.setCountryCode(rltCountryCode);
                    Log.d(TAG, "CountryCode=" + rltCountryCode);
                    getCacheContentList();
                    // Runs after getCacheContentList in both branches, so ads are requested only
                    // once the config has loaded, through mUpdateGTMConfigListener.
                    mGtmConfig.loadGTMConfig(mUpdateGTMConfigListener);
                }
            });
        } else {
            getCacheContentList();
            mGtmConfig.loadGTMConfig(mUpdateGTMConfigListener);
        }

    }

    private void loadFBAD() {
        // Recomputed on every call, so a config change can turn ads on or off between refreshes.
        mIsShowAD = ADUtils.isShowAD(mContext, mGtmConfig, ContentCenterActivity.getCountryCode(),
                "treasure_box");
        if (mIsShowAD) {
            // Positions come from the current config, which may differ from those given to the
            // adapter in onCreate.
            mRecyclerViewContentAdapter.setADPositions(mGtmConfig.getADPositions());
            // Both calls go to the manager for mPageId, and the request cap is set before the load
            // starts.
            MicroFilmImpl.getFacebookADManager(mPageId).setMaxRequestAdNumber(mContext, mGtmConfig.getFBADMaxReqNum());
            MicroFilmImpl.getFacebookADManager(mPageId).loadFacebookAD(mFacebookADListener);
        }
    }

    public void getMaxVisibleItemPosition() {
    }

    /**
     * Must be called before any ad load for the fragment to use a manager other than page 0's.
     */
    public void setPageId(int pageId) {
        mPageId = pageId;
    }
}
