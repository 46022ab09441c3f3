/*
 * Shows a grid of saved "moment" drafts read from the myrecommend table, with ad placeholder rows
 * inserted at positions taken from GTMConfig. onCreate resolves a country code (kept in a static
 * field so later instances skip the lookup), then loads the GTM config, and its listener picks the
 * ad supplier and starts loading Facebook or Google ads. onResume, removeData and the
 * instant-finish broadcast rebuild mModelList through loadDataFromDb, and onResume and removeData
 * then re-insert ad rows; the same list object is handed to RecommendAdapter, so every change is
 * followed by notifyDataSetChanged. Each draft row is kept only if its describe.json matches the
 * stored SHA-1 checksum and still points at enough existing photos.
 */
package com.teltario.microfilm.tab;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.JsonReader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teltario.lib.cv.ContentVendor;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.config.ContentDB;
import com.teltario.microfilm.config.ContentLoader;
import com.teltario.microfilm.contentmanager.ad.ADUtils;
import com.teltario.microfilm.contentmanager.ad.FacebookADManager;
import com.teltario.microfilm.contentmanager.ad.GTMConfig;
import com.teltario.microfilm.contentmanager.ad.GoogleAdManager;
import com.teltario.microfilm.mydraft.DraftUtils;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.Slide.Graceful;
import com.teltario.microfilm.script.Slide.Happy;
import com.teltario.microfilm.script.Slide.Jazz;
import com.teltario.microfilm.script.Slide.Lyric;
import com.teltario.microfilm.script.Slide.SlideShow;
import com.teltario.microfilm.script.Theme.Kids;
import com.teltario.microfilm.script.Theme.Leisure;
import com.teltario.microfilm.script.Theme.Life;
import com.teltario.microfilm.script.Theme.Memory;
import com.teltario.microfilm.script.Theme.MuxTheme;
import com.teltario.microfilm.script.Theme.Romance;
import com.teltario.microfilm.script.ThemeIcon;
import com.teltario.microfilm.tab.recommend.RecommendAdapter;
import com.teltario.microfilm.tab.recommend.RecommendInfo;
import com.teltario.microfilm.tab.recommend.RecommendModel;
import com.teltario.microfilm.util.GeoInfo;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.util.SHA1;
import com.facebook.ads.NativeAdsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle matters here: receivers and the GTM listener are set up in onCreate and torn down in
 * onDestroy, and views are rebuilt inside a FrameLayout wrapper on configuration changes.
 */
public class ThreeFragment extends Fragment {
    /**
     * Screen size from DraftUtils; initView uses 7 or more, together with a tablet check, to
     * choose a wider grid.
     */
    private long deviceInch;
    private Activity mActivity;
    private GTMConfig mGtmConfig;
    private RecyclerView mRecyclerView;
    private TextView mRecommendText;
    private RecommendAdapter mRecommendAdapter;
    /**
     * Set from ADUtils.isShowAD when the GTM config arrives; both ad insertion methods do nothing
     * while it is false.
     */
    private boolean mIsShowAD = false;
    /**
     * Static, so it outlives this fragment; once it holds a non-empty code, later instances skip
     * the region lookup and load the GTM config at once.
     */
    private static String mCountryCode = "";
    /**
     * Indices in mModelList where ad placeholder rows are inserted, applied in array order; read
     * in onCreate and replaced when the GTM config updates.
     */
    private int[] mADPositions;
    private FrameLayout mFrameLayout;
    private View rootView;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Set to the number of ad positions when Facebook loading starts.
     */
    private int mFBAdMaxCount = -1;
    /**
     * Number of Facebook ad batches delivered; onDestroy recycles Facebook ads when this is above
     * zero.
     */
    private int adLoadCount = 0;
    /**
     * -1 until the GTM config update; 101 selects the Facebook path and 102 the Google path, and
     * any other value inserts no ads.
     */
    private int mAdSuppler = -1;
    private final String MINI_PREFERENCE = "MiniPreference";
    private final String SHOW_RED_DOT = "show_red_dot";
    private SharedPreferences miniPreference;
    /**
     * Rows shown by the grid (type 1 drafts, type 2 ad placeholders); passed to the adapter in
     * onCreate and later cleared, refilled and notified by this fragment.
     */
    private ArrayList<RecommendModel> mModelList = new ArrayList<RecommendModel>();
    /**
     * True after a Facebook batch succeeds or the ad-finished broadcast arrives; false after a
     * Facebook failure and in onDestroy, so ad rows are only inserted once something has loaded.
     */
    private boolean isAdFinishLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Moments","onCreate");
        // Activity and application context are cached because callbacks and receivers later use
        // them without checking attachment.
        mActivity = getActivity();
        mContext = getActivity().getApplicationContext();
        miniPreference = getActivity().getApplicationContext().getSharedPreferences(MINI_PREFERENCE,
                Context.MODE_PRIVATE);

        mGtmConfig = new GTMConfig(getActivity());
        // Read before the config update so the ad insertion loops always have an array to walk.
        mADPositions = mGtmConfig.getMomentADPositions();
        // May call the GTM listener before the adapter exists; the listener skips adapter setup
        // while mRecommendAdapter is null.
        checkCountryAndGetCacheData();

        // Must follow mModelList creation, since the adapter is built around that list.
        mRecommendAdapter = new RecommendAdapter(mActivity, mModelList, this);
        // Requires the host activity to be a TabMainActivity, or the cast in updateIcon throws.
        updateIcon();
        // Registered here and unregistered in onDestroy, so the receivers live as long as the
        // fragment instance, not its view.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver,
                new IntentFilter("AD_Loading_Finish"));
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mInstantFinishReceiver,
                new IntentFilter("Instant_Finish"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Moments","onCreateView");
        // Computed before initView because the column choice reads it.
        deviceInch = DraftUtils.getDeviceInch(getActivity());

        // The returned wrapper stays fixed; onConfigurationChanged empties it and inflates a fresh
        // layout into it without replacing the fragment's view.
        mFrameLayout = new FrameLayout(getActivity());
        mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initView();

        return mFrameLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("Moments","onActivityCreated");
    }

    /**
     * Inflates the layout into mFrameLayout and sets up the grid. Landscape uses 3 columns on a
     * tablet of 7 inches or more, 1 column when the multi-window ratio is 1 or 2, and 2 otherwise;
     * portrait uses 2 on such a tablet and 1 otherwise. For example, a phone in landscape outside
     * multi-window mode gets 2 columns.
     */
    public void initView() {
        // Inflated without a parent and added by hand, so a later call after removeAllViews
        // produces a new RecyclerView.
        rootView = mInflater.inflate(R.layout.activity_three_fragment, null, false);
        mFrameLayout.addView(rootView);

        mRecommendText = (TextView) rootView.findViewById(R.id.recommend_textview);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recommend_recycle_view);

        int columnCount;
        boolean isLand = DraftUtils.isLandscape(getContext());
        int isMulti = MultiWindowUtils.calculateMultiWindowRatio(getActivity());
        int dividerVertical;
        int dividerHorizontal;

        // Both orientations use the same divider sizes; only the column count differs.
        if (isLand) {
            dividerVertical = getResources().getDimensionPixelSize(R.dimen.myrecommend_cardView_bottom_margin);
            dividerHorizontal = getResources().getDimensionPixelSize(R.dimen.myrecommend_card_left_margin);
            if (DraftUtils.isTablet(getContext()) && deviceInch >= 7) {
                columnCount = 3;
            } else if (isMulti == 1 || isMulti == 2) {
                columnCount = 1;
            } else {
                columnCount = 2;
            }
        } else {
            dividerVertical = getResources().getDimensionPixelSize(R.dimen.myrecommend_cardView_bottom_margin);
            dividerHorizontal = getResources().getDimensionPixelSize(R.dimen.myrecommend_card_left_margin);
            if (DraftUtils.isTablet(getContext()) && deviceInch >= 7) {
                columnCount = 2;
            } else {
                columnCount = 1;
            }
        }

        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), columnCount);
        ((GridLayoutManager) layoutManager).setOrientation(GridLayoutManager.VERTICAL);
        RecyclerView.ItemDecoration spacesItemDecoration = new SpacesItemDecoration(dividerVertical, dividerHorizontal, columnCount);
        // A new decoration is added per call, but each call inflates a new RecyclerView, so
        // decorations do not pile up across rotations.
        mRecyclerView.addItemDecoration(spacesItemDecoration);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mRecommendAdapter);
        mRecyclerView.setHasFixedSize(true);
        // The list may already hold rows when views are rebuilt, so the new RecyclerView is told
        // to draw them.
        mRecommendAdapter.notifyDataSetChanged();
    }

    /**
     * Each resume rebuilds the list from the database, which drops earlier ad rows, then inserts
     * ad rows again for the active supplier.
     */
    @Override
    public void onResume() {
        Log.e("Moments", "onResume");
        super.onResume();
        loadDataFromDb();
        switch (mAdSuppler) {
            case 101:
                loadFbAd();
                break;
            case 102:
                loadGoogleAd();
                break;
        }

        // The empty-state label is shown only when no draft or ad row exists after the reload.
        if (mModelList.size() == 0) {
            mRecommendText.setVisibility(View.VISIBLE);
        } else {
            mRecommendText.setVisibility(View.GONE);
        }

        Log.e("Moments", "mRecommendInfoArrayList:"+mModelList.size());
    }

    /**
     * Reads the red-dot flag (false when never written) and passes it to the host activity's
     * Moments tab icon.
     */
    public void updateIcon() {
        boolean isShowRed = miniPreference.getBoolean(SHOW_RED_DOT, false);
        ((TabMainActivity) getActivity()).UpdateMomentsIcon(isShowRed);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("Moments", "onPause");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("Moments", "onDestroyView");
    }

    /**
     * Deletes one draft: its myrecommend row and its describe.json under Recommend/<ID>/, then
     * reloads the list and re-inserts ads. Nothing happens when the external files directory is
     * unavailable.
     */
    public void removeData(int ID) {
        Log.d("Moments", "ID: " + ID);
        File externalDir = mActivity.getExternalFilesDir(null);
        String mStoragePath = externalDir != null ? externalDir.toString() : null;
        if (mStoragePath != null) {
            ContentDB mContentDB = new ContentDB(mActivity);
            // Opens its own database helper and closes both the database and the helper before the
            // file work and reload.
            SQLiteDatabase db = mContentDB.getWritableDatabase();
            db.delete("myrecommend", "id = " + ID, null);
            db.close();
            mContentDB.close();

            try {
                File mFile = new File(mStoragePath + "/" + "Recommend" + "/" + ID + "/", "describe.json");
                Log.d("Moments", "file: " + mFile.toString());
                // A missing file is not an error; any exception from deletion is printed and the
                // reload still runs.
                if (mFile.exists()) {
                    mFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reloading clears mModelList, so ad rows must be inserted again below.
            loadDataFromDb();

            switch (mAdSuppler) {
                case 101:
                    loadFbAd();
                    break;
                case 102:
                    loadGoogleAd();
                    break;
            }
            if (mModelList.size() == 0) {
                mRecommendText.setVisibility(View.VISIBLE);
            } else {
                mRecommendText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unregisters both receivers, releases Facebook ads if any were delivered, detaches the GTM
     * listener and resets the loading flag.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("Moments", "onDestroy");

        // Unregister
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mInstantFinishReceiver);

        Log.d("Moments", "ADSupplier: " + mAdSuppler);
        switch (mAdSuppler) {
            case 101:
                // Recycling is done only on the Facebook path and only when a batch succeeded or
                // the flag was set.
                if (isAdFinishLoading || adLoadCount > 0)
                    mRecommendAdapter.recycleFBAD();
                break;
        }
        if (mGtmConfig != null) {
            mGtmConfig.removeGTMListener(mUpdateGTMConfigListener);
        }
        // Reset so a later instance does not insert ads before its own load finishes.
        isAdFinishLoading = false;

        // Clearing the adapter makes the GTM listener, the Facebook callback and loadGoogleAd skip
        // their work if they fire after destruction.
        mRecommendAdapter = null;
    }

    /**
     * Rebuilds the views so the column count and dividers match the new configuration; the list is
     * kept, not reloaded, and deviceInch keeps its earlier value.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("Moments", "onConfigurationChanged");
        mFrameLayout.removeAllViews();
        initView();
        if (mModelList.size() == 0) {
            mRecommendText.setVisibility(View.VISIBLE);
        } else {
            mRecommendText.setVisibility(View.GONE);
        }
    }

    /**
     * ContentVendor instance keyed by "MiniMovie", used only for the region lookup.
     */
    private ContentVendor getContentVendor() {
        return ContentVendor.getInstance(mActivity, "MiniMovie");
    }

    /**
     * Fills the static mCountryCode once, then loads the GTM config. On CN builds with CTA where
     * "CTA-Permission" is not granted, it uses the locale country and returns without loading the
     * GTM config, so mAdSuppler stays -1 and no ads load.
     */
    private void checkCountryAndGetCacheData() {
        Log.d("Moments", "checkCountryAndGetCacheData");
        // A null code is treated like an empty one; the region callback below can store null when
        // it runs detached.
        if (mCountryCode == null || mCountryCode.equals("")) {
            if (GeoInfo.isCNSku() && GeoInfo.isCTA()) {
                try {
                    SharedPreferences sharedPreferences = getContext().getSharedPreferences("CTA-shareprefs", 0);
                    boolean isCTAPermission = sharedPreferences.getBoolean("CTA-Permission", false);
                    if (isCTAPermission == false) {
                        mCountryCode = getCountry();
                        return;
                    }
                } catch (Exception exception) {
                    Log.e("Moments", "Exception: ", exception);
                }
            }

            // The region arrives in a callback; the GTM config is loaded from inside it, after the
            // country code is set, because ad visibility depends on the code.
            getContentVendor().getRegion(new com.teltario.lib.cv.ContentVendor.OnRegionCallback() {
                @Override
                public void onResult(String s) {
                    String countryCodeStr = s;
                    // getContext is checked because the callback may run after the fragment has
                    // detached.
                    if ((countryCodeStr == null || countryCodeStr.equals("")) && getContext() != null) {
                        countryCodeStr = getCountry();
                    }
                    mCountryCode = countryCodeStr;
                    Log.d("Moments", "CountryCode=" + countryCodeStr);

                    mGtmConfig.loadGTMConfig(mUpdateGTMConfigListener);
                }
            });
        } else {
            mGtmConfig.loadGTMConfig(mUpdateGTMConfigListener);
        }
    }

    /**
     * Runs after each GTM config load; it refreshes supplier, Google request cap, ad positions and
     * the show-ads flag before telling the adapter and starting the matching ad load.
     */
    private GTMConfig.UpdateGTMConfigListener mUpdateGTMConfigListener = new GTMConfig.UpdateGTMConfigListener() {
        @Override
        public void onUpdateDone() {
            mAdSuppler = mGtmConfig.getMomentADSupplier();

            //update GoogleAD request maximum
            GoogleAdManager.getInstance_Recommend(getContext()).setGoogleAdMaxNum(mGtmConfig.getGoogleADMaxReqNum());

            // The old array is dropped and replaced; later insertions use only the new positions.
            mADPositions = null;
            mADPositions = mGtmConfig.getMomentADPositions();

            mIsShowAD = ADUtils.isShowAD(mContext, mGtmConfig, mCountryCode, "moment");

            if (mRecommendAdapter != null) {
                // The adapter is told how many ad slots exist so it can size its ad handling.
                mRecommendAdapter.setAdSupplier(mAdSuppler, mADPositions.length);
                Log.d("Moments", "ADSupplier: " + mAdSuppler);
                if (mAdSuppler == 102) {
                    startToLoadGoogleAd();
                } else if (mAdSuppler == 101) {
                    startToLoadFBAd();
                }
            }
        }

        @Override
        public void onUpdateFail() {
        }
    };

    /**
     * Handles "AD_Loading_Finish": marks ads as loaded and inserts Google ad rows into the current
     * list, whatever the supplier; loadGoogleAd itself checks mIsShowAD and the adapter.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("AdFinish");
            Log.e("Moments", "onReceive: " + message);

            isAdFinishLoading = true;
            loadGoogleAd();
        }
    };

    /**
     * Handles "Instant_Finish": refreshes the red-dot icon and reloads the list; unlike onResume,
     * it does not re-insert ad rows.
     */
    private BroadcastReceiver mInstantFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("InstantFinish");
            Log.e("Moments", "onReceive: " + message);

            updateIcon();
            loadDataFromDb();
            if (mModelList.size() == 0) {
                mRecommendText.setVisibility(View.VISIBLE);
            } else {
                mRecommendText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Asks the shared Google manager to load; rows are placed later by loadGoogleAd when the
     * ad-finished broadcast arrives.
     */
    private void startToLoadGoogleAd() {
        Log.e("Moments", "startToLoadGoogleAd");
        GoogleAdManager.getInstance_Recommend(getContext()).loadAd_Recommend();
    }

    private void startToLoadFBAd() {
        Log.e("Moments", "startToLoadFBAd");
        // Cap taken from the number of configured ad positions.
        mFBAdMaxCount = mGtmConfig.getMomentADPositions().length;
        Log.e("Moments", "mFBAdMaxCount: " + mFBAdMaxCount);
        Log.e("Moments", "mGtmConfig.getFBADMaxReqNum(): " + mGtmConfig.getFBADMaxReqNum());
        // The request cap must be set on manager 4 before the load starts, since the load uses it.
        MicroFilmImpl.getFacebookADManager(4).setMaxRequestAdNumber(mContext, mGtmConfig.getFBADMaxReqNum());
        MicroFilmImpl.getFacebookADManager(4).loadFacebookAD(mFacebookADListener);
    }

    /**
     * Callbacks from the Facebook manager; both may arrive after onDestroy, which is why success
     * checks the adapter first.
     */
    private FacebookADManager.FacebookADListener mFacebookADListener = new FacebookADManager.FacebookADListener() {
        @Override
        public void onADLoadedSuccess(NativeAdsManager ADMgr) {
            if (mRecommendAdapter != null) {
                // The delivered ads go to the adapter, then placeholder rows are added so it has
                // slots to fill.
                mRecommendAdapter.addFBad(ADMgr);

                adLoadCount++;
                Log.d("Moments", "FB ADLoadedSuccess #" + adLoadCount + ": " + toString());

                isAdFinishLoading = true;
                loadFbAd();
            }
        }

        @Override
        public void onADLoadedFail() {
            // Cleared so later resumes insert no Facebook placeholders until a batch succeeds.
            isAdFinishLoading = false;
            Log.e("Moments", "FB ADLoadedFail  #" + adLoadCount + ": " + toString());
        }
    };

    /**
     * Inserts a type 2 placeholder at each configured index the list can reach. Insertions shift
     * later rows, so each index applies to the list as already grown: with positions {2, 6} and 5
     * draft rows, a row goes in at 2 (size 6), then at 6, which appends.
     */
    private void loadFbAd() {
        Log.d("Moments", "loadFbAd");
        if (mIsShowAD && isAdFinishLoading) {
            for (int i = 0; i < mADPositions.length; i++) {
                if (mADPositions.length == 0) {
                    break;
                }
                // An index equal to the size appends; a larger index is skipped so List.add does
                // not throw.
                if (mModelList.size() >= mADPositions[i]) {
                    RecommendModel recommendModel = new RecommendModel();
                    recommendModel.setType(2);
                    mModelList.add(mADPositions[i], recommendModel);
                }
            }

            mRecommendAdapter.notifyDataSetChanged();
        } else {
            return;
        }
    }

    /**
     * Same insertion as loadFbAd, but a position also needs the Google manager to report its slot
     * as loaded, with slots reused in turn; for example with a maximum of 2 ads and 3 positions,
     * positions use slots 0, 1, 0.
     */
    private void loadGoogleAd() {
        if (mRecommendAdapter != null) {
            if (mIsShowAD && isAdFinishLoading) {
                for (int i = 0; i < mADPositions.length; i++) {
                    boolean isLoadStatus = GoogleAdManager.getInstance_Recommend(getContext()).getAdLoadStatus(i % GoogleAdManager.getInstance_Recommend(mContext).getMaxAdCount());
                    if (mADPositions.length == 0) {
                        break;
                    }
                    // Both the reachable-index rule and the slot's load status must hold; a
                    // skipped position does not shift later ones.
                    if (mModelList.size() >= mADPositions[i] && isLoadStatus) {
                        RecommendModel recommendModel = new RecommendModel();
                        recommendModel.setType(2);
                        mModelList.add(mADPositions[i], recommendModel);
                    }
                }

                mRecommendAdapter.notifyDataSetChanged();
            } else {
                return;
            }
        }
    }

    /**
     * Rebuilds mModelList from myrecommend rows of type 1001 (theme drafts) and 1002 (slideshow
     * drafts). Rows come oldest first and each kept row is inserted at index 0, so the grid ends
     * up newest first. A row is kept only if its describe.json exists, matches the stored
     * checksum, and lists at least 5 existing photos; any exception while handling a row is
     * printed and that row is dropped.
     */
    private void loadDataFromDb() {
        if (StorageStateCheck()) {
            // StorageStateCheck has just confirmed the external files directory is non-null.
            String mStoragePath = getActivity().getExternalFilesDir(null).toString();
            Log.d("Moments", "mStoragePath: " + mStoragePath);
            if (mStoragePath != null) {
                // The list is emptied before querying, so earlier ad rows are discarded too.
                mModelList.clear();
                ContentLoader mContent = new ContentLoader(getActivity());
                ContentDB mContentDB = new ContentDB(getActivity());
                SQLiteDatabase db = mContentDB.getWritableDatabase();

                String sql = "SELECT * FROM myrecommend WHERE type = 1001 OR type = 1002 ORDER BY lmdfytime ASC";
                Cursor mCursor = db.rawQuery(sql, null);
                Log.d("Moments", "mCursor.getCount: " + mCursor.getCount());
                if (mCursor == null) {
                    Log.e("Moments", "mCursor == null!!");
                } else {
                    if (mCursor.getCount() == 0) {
                        // With no rows the adapter is still notified, so the cleared list is
                        // drawn.
                        mRecommendAdapter.notifyDataSetChanged();
                    } else {
                        while (mCursor.moveToNext()) {
                            int mID = mCursor.getInt(mCursor.getColumnIndex("id"));
                            long mDate = mCursor.getLong(mCursor.getColumnIndex("lmdfytime"));

                            ThemeIcon mThemeIcon = new ThemeIcon();
                            String mName = null;
                            String mScriptFile = null;

                            String mCheckSum = mCursor.getString(mCursor.getColumnIndex("checksum"));
                            // Same Recommend/<id>/describe.json layout that removeData deletes.
                            File mFile = new File(mStoragePath + "/" + "Recommend" + "/" + mID + "/", "describe.json");

                            if (mFile.exists()) {
                                try {
                                    // A mismatched checksum leaves the row out but keeps the file
                                    // on disk.
                                    if (SHA1.CheckSum(mFile).equals(mCheckSum)) {
                                        int mCategory = mCursor.getInt(mCursor.getColumnIndex("type"));
                                        long mSelectID = mCursor.getLong(mCursor.getColumnIndex("selectid"));

                                        if (mCategory == 1001) {
                                            // Built-in themes are resolved by fixed ID; anything
                                            // else is looked up in the content tables.
                                            Script mScript = getScript(mSelectID);
                                            if (mScript != null) {
                                                mThemeIcon = mScript.getThemeIcon();
                                                mName = mScript.getThemeName(false);
                                            } else {    // Content script
                                                Log.e("Moments", "Content_Theme Woops...mSelectID:" + mSelectID);
                                                // Looks for the downloaded theme's elements: type 1
                                                // gives the script file, 2 the thumbnail and 10 the
                                                // localized name map.
                                                String ContentSQL = "SELECT * FROM contentelement WHERE refid"
                                                        + " = '" + mSelectID + "' AND (" + "type" + " = '" + 1
                                                        + "' OR " + "type" + " = '" + 2 + "' OR "
                                                        + "type" + " = '" + 10 + "')";
                                                Cursor ContentCursor = db.rawQuery(ContentSQL, null);
                                                if (ContentCursor.getCount() == 0) {
                                                    // With no elements, the first content box of type 1
                                                    // is used instead: a downloaded box is queried
                                                    // again, a preloaded one is resolved as a built-in
                                                    // theme.
                                                    ScriptInfo mScriptInfo = getDefaultID(1);
                                                    if (!mScriptInfo.mIsPreload) {
                                                        ContentCursor.close();
                                                        ContentSQL = "SELECT * FROM contentelement WHERE refid"
                                                                + " = '" + mScriptInfo.mScriptID + "' AND (" + "type" + " = '" + 1
                                                                + "' OR " + "type" + " = '" + 2 + "' OR "
                                                                + "type" + " = '" + 10 + "')";
                                                        ContentCursor = db.rawQuery(ContentSQL, null);
                                                        if (ContentCursor.getCount() == 0) {
                                                            ContentCursor.close();
                                                            // The row is dropped when the fallback theme has no
                                                            // elements either; its cursor is closed first.
                                                            continue;
                                                        }
                                                    } else {
                                                        Script mScript1 = getScript(mScriptInfo.mScriptID);
                                                        if (mScript1 != null) {
                                                            mThemeIcon = mScript1.getThemeIcon();
                                                            mName = mScript1.getThemeName(false);
                                                        }
                                                    }
                                                }
                                                // On the preloaded fallback path the cursor is still
                                                // the empty first one, so this loop is skipped and
                                                // the cursor is just closed below.
                                                if (ContentCursor.getCount() > 0) {
                                                    while (ContentCursor.moveToNext()) {
                                                        int type = ContentCursor.getInt(ContentCursor.getColumnIndex("type"));
                                                        Log.d("Moments" ,"ContentCursor type: " + type);
                                                        switch (type) {
                                                            case 1:
                                                                mScriptFile = mStoragePath + "/" + "Content" + "/"
                                                                        + "a797e30923ac1be590300ce6b08e63b4e6dc6688" + "/" + ContentCursor.getString(ContentCursor.getColumnIndex("path"));
                                                                break;
                                                            case 2:
                                                                mThemeIcon.ThumbNailPath = mStoragePath + "/" + "Content" + "/"
                                                                        + "070155a2fd405231d1faeaa4afb906e882792d98" + "/" + ContentCursor.getString(ContentCursor.getColumnIndex("path"));
                                                                break;
                                                            case 10:
                                                                // The map file holds names keyed by locale;
                                                                // getMultiName picks the best match for the device
                                                                // locale.
                                                                HashMap<String, String> mMulti = mContent.readMapFile(mStoragePath + "/" + "Content" + "/"
                                                                        + "01ea98a62f2de21f5b3db72ab7ef97798ad63161" + "/", ContentCursor.getString(ContentCursor.getColumnIndex("path")));
                                                                mName = getMultiName(mMulti);
                                                                break;
                                                            default:
                                                        }
                                                    }
                                                }
                                                ContentCursor.close();
                                            }
                                        } else if (mCategory == 1002) {
                                            Log.e("Moments","Content_Instant_SlideShow");
                                            SlideShow mSlideShow = getSlideShow(mSelectID);
                                            if (mSlideShow != null) {
                                                mThemeIcon = mSlideShow.getSlideIcon();
                                                mName = mSlideShow.getSlideName(false);
                                            } else {
                                                Log.e("Moments", "Content_SlideShow Woops...mSelectID:" + mSelectID);
                                                String ContentSQL = "SELECT * FROM contentelement WHERE refid"
                                                        + " = '" + mSelectID + "' AND (" + "type" + " = '" + 13
                                                        + "' OR " + "type" + " = '" + 2 + "' OR "
                                                        + "type" + " = '" + 10 + "')";
                                                Cursor ContentCursor = db.rawQuery(ContentSQL, null);
                                                if (ContentCursor.getCount() == 0) {
                                                    ScriptInfo mScriptInfo = getDefaultID(13);
                                                    if (!mScriptInfo.mIsPreload) {
                                                        ContentCursor.close();
                                                        ContentSQL = "SELECT * FROM contentelement WHERE refid"
                                                                + " = '" + mScriptInfo.mScriptID + "' AND (" + "type" + " = '" + 13
                                                                + "' OR " + "type" + " = '" + 2 + "' OR "
                                                                + "type" + " = '" + 10 + "')";
                                                        ContentCursor = db.rawQuery(ContentSQL, null);
                                                        if (ContentCursor.getCount() == 0) {
                                                            ContentCursor.close();
                                                            continue;
                                                        }
                                                    } else {
                                                        SlideShow mSlide = getSlideShow(mScriptInfo.mScriptID);
                                                        if (mSlide != null) {
                                                            mThemeIcon = mSlide.getSlideIcon();
                                                            mName = mSlide.getSlideName(false);
                                                        }
                                                    }
                                                }
                                                if (ContentCursor.getCount() > 0) {
                                                    while (ContentCursor.moveToNext()) {
                                                        switch (ContentCursor.getInt(ContentCursor.getColumnIndex("type"))) {
                                                            case 13:
                                                                mScriptFile = mStoragePath + "/" + "Content" + "/"
                                                                        + "76bd5c92727c584ad99c75747f6136d34ad3d1e0" + "/" + ContentCursor.getString(ContentCursor.getColumnIndex("path"));
                                                                break;
                                                            case 2:
                                                                mThemeIcon.ThumbNailPath = mStoragePath + "/" + "Content" + "/"
                                                                        + "070155a2fd405231d1faeaa4afb906e882792d98" + "/" + ContentCursor.getString(ContentCursor.getColumnIndex("path"));
                                                                break;
                                                            case 10:
                                                                HashMap<String, String> mMulti = mContent.readMapFile(mStoragePath + "/" + "Content" + "/"
                                                                        + "01ea98a62f2de21f5b3db72ab7ef97798ad63161" + "/", ContentCursor.getString(ContentCursor.getColumnIndex("path")));
                                                                mName = getMultiName(mMulti);
                                                                break;
                                                            default:
                                                        }
                                                    }
                                                }
                                                ContentCursor.close();
                                            }
                                        }

                                        // When no name was found, it is read from the script file;
                                        // if no script file was found either, new File(null)
                                        // throws and the catch below drops the row.
                                        if (mName == null) {
                                            mName = getName(new File(mScriptFile));
                                        }

                                        RecommendInfo mRecommendInfo = new RecommendInfo(mID, mCategory, mName, mDate, mThemeIcon);

                                        if (mCategory == 1001 || mCategory == 1002) {
                                            // parseJson returns null on read or JSON errors, which
                                            // throws here and drops the row through the catch.
                                            PhotoInfo photoInfo = parseJson(mFile);

                                            // Fewer than 5 existing photos means the draft is
                                            // removed: its describe.json is deleted, so the
                                            // checksum check fails it on every later load while
                                            // the database row stays.
                                            if (photoInfo.photoCount >= 5) {
                                                // The first existing photo becomes the thumbnail;
                                                // with none, a built-in drawable is used and the
                                                // path is cleared.
                                                if (photoInfo.getFilepath() != null) {
                                                    mRecommendInfo.getThumbnail().IsResources = false;
                                                    mRecommendInfo.getThumbnail().ThumbNailResources = -1;
                                                    mRecommendInfo.getThumbnail().ThumbNailPath = photoInfo.getFilepath();
                                                } else {
                                                    mRecommendInfo.getThumbnail().IsResources = true;
                                                    mRecommendInfo.getThumbnail().ThumbNailResources = R.drawable.asus_micromovie_instantdraft;
                                                    mRecommendInfo.getThumbnail().ThumbNailPath = null;
                                                }
                                                mRecommendInfo.setDayType(photoInfo.dayType);

                                                RecommendModel recommendModel = new RecommendModel();
                                                recommendModel.setInfo(mRecommendInfo);
                                                recommendModel.setType(1);
                                                // Inserting at the front reverses the ascending time
                                                // order, so the newest draft is first.
                                                mModelList.add(0, recommendModel);
                                            } else {
                                                Log.e("Moments", "Delete file: " + mFile);
                                                mFile.delete();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The adapter is notified after every row, including rows that were
                            // skipped.
                            mRecommendAdapter.notifyDataSetChanged();
                        }
                    }
                    mCursor.close();
                    db.close();
                    mContentDB.close();
                }
            }
        }
    }

    /**
     * Result of parseJson: the chosen thumbnail photo, the count of listed photos that still
     * exist, and the draft's day type.
     */
    class PhotoInfo {
        String filepath;
        int photoCount;
        String dayType;

        public PhotoInfo(String filepath, int photoCount, String dayType) {
            this.filepath = filepath;
            this.photoCount = photoCount;
            this.dayType = dayType;
        }

        public String getFilepath() {
            return filepath;
        }
    }

    /**
     * Reads describe.json whole and counts the paths in "FilePath" that still exist. "Type"
     * defaults to Daily when absent; Daily scans the array forward and Weekly backward, and the
     * thumbnail is the first existing path met. For example, Weekly with ["a","b","c"] where b and
     * c exist gives count 2 and thumbnail c. Any other Type leaves the count at 0, so the caller
     * deletes the draft.
     */
    private PhotoInfo parseJson(File mFile) {
        String filepath = null;
        int photoCount = 0;
        String dayType = "Daily";
        try {
            InputStream mInput = new FileInputStream(mFile);
            // The file size is taken from available() and read in one call into a buffer of that
            // size.
            int size = mInput.available();
            byte[] buffer = new byte[size];
            mInput.read(buffer);
            mInput.close();

            JSONObject jsonObject = new JSONObject(new String(buffer));
            try {
                // A missing Type key is ignored so the Daily default stands.
                dayType = jsonObject.getString("Type");
            } catch (JSONException e) {
            }
            JSONArray jsonArray = jsonObject.getJSONArray("FilePath");
            switch (dayType) {
                case "Daily":
                    for (int i = 0; i < jsonArray.length(); i++) {
                        File file = new File(jsonArray.getString(i));
                        if (file.exists()) {
                            photoCount++;
                            if (filepath == null) {
                                filepath = jsonArray.getString(i);
                            }
                        }
                    }
                    break;
                case "Weekly":
                    for (int i = jsonArray.length() - 1; i >= 0; i--) {
                        File file = new File(jsonArray.getString(i));
                        if (file.exists()) {
                            photoCount++;
                            if (filepath == null) {
                                filepath = jsonArray.getString(i);
                            }
                        }
                    }
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return new PhotoInfo(filepath, photoCount, dayType);
    }

    /**
     * Maps fixed theme IDs to built-in theme classes; any other ID returns null, which sends the
     * caller to the content tables.
     */
    private Script getScript(long mID) {
        Script mScript = null;

        if (mID == 115030001L) {
            mScript = new Kids(mActivity);
        } else if (mID == 114090003L) {
            mScript = new Memory(mActivity);
        } else if (mID == 114090005L) {
            mScript = new Life(mActivity);
        } else if (mID == 115010001L) {
            mScript = new Leisure(mActivity);
        } else if (mID == 115020001L) {
            mScript = new Romance(mActivity);
        } else if (mID == 9999999999999L) {
            mScript = new MuxTheme(mActivity);
        }

        return mScript;
    }

    /**
     * Maps fixed slideshow IDs to built-in slideshow classes; any other ID returns null.
     */
    private SlideShow getSlideShow(long mID) {
        SlideShow mSlideShow = null;
        if (mID == 615110001L) {
            mSlideShow = new com.teltario.microfilm.script.Slide.Romance(mActivity);
        } else if (mID == 615110002L) {
            mSlideShow = new Lyric(mActivity);
        } else if (mID == 615110003L) {
            mSlideShow = new Jazz(mActivity);
        } else if (mID == 615110004L) {
            mSlideShow = new Happy(mActivity);
        } else if (mID == 615110005L) {
            mSlideShow = new Graceful(mActivity);
        }
        return mSlideShow;
    }

    /**
     * Streams the script JSON and returns the first top-level ThemeName or SlideName string, or
     * null when neither appears. After a match, the remaining entries are skipped so endObject
     * succeeds; any exception is printed and whatever name was already read is returned.
     */
    private String getName(File script) {
        String name = null;
        try {
            InputStream in = new FileInputStream(script);
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String n = reader.nextName();
                if (n.equals("ThemeName")) {
                    name = reader.nextString();
                    break;
                } else if (n.equals("SlideName")) {
                    name = reader.nextString();
                    break;
                } else {
                    reader.skipValue();
                }
            }
            while (reader.hasNext()) {
                reader.nextName();
                reader.skipValue();
            }
            reader.endObject();
            reader.close();

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Picks a name from a locale-keyed map: first the full locale string (such as "zh_TW"), then
     * its language ("zh"), then "en". For example, with a zh_TW locale and a map holding only "zh"
     * and "en", the "zh" value is returned. A null map gives null.
     */
    private String getMultiName(HashMap<String, String> mMulti) {
        String mName = null;
        Locale mLocale = Locale.getDefault();

        if (mMulti != null && mMulti.containsKey(mLocale.toString())) {
            mName = mMulti.get(mLocale.toString());
        } else if (mMulti != null && mMulti.containsKey(mLocale.getLanguage())) {
            mName = mMulti.get(mLocale.getLanguage());
        } else if (mMulti != null && mMulti.containsKey(Locale.ENGLISH.toString()) == true) {
            mName = mMulti.get(Locale.ENGLISH.toString());
        } else if (mMulti != null) {
            mName = mMulti.get(Locale.ENGLISH.getLanguage());
        }
        return mName;
    }

    /**
     * Default content box found by getDefaultID; the ID stays -1 when no box of the requested type
     * exists.
     */
    private class ScriptInfo {
        public long mScriptID = -1;
        public boolean mIsPreload = false;
    }

    /**
     * Returns the first content box of the given type, ordered by showindex, then newest adddate,
     * then highest id, with ispreload 1 meaning preloaded.
     */
    private ScriptInfo getDefaultID(int type) {
        ScriptInfo mScriptInfo = new ScriptInfo();
        ContentDB mContentDB = new ContentDB(mActivity);
        SQLiteDatabase db = mContentDB.getWritableDatabase();
        String sql = "SELECT * FROM contentbox WHERE type = '" + type +
                "' ORDER BY showindex ASC, adddate DESC, id DESC";
        Cursor mCursor = db.rawQuery(sql, null);
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            mScriptInfo.mScriptID = mCursor.getLong(mCursor.getColumnIndex("id"));
            mScriptInfo.mIsPreload = mCursor.getInt(mCursor.getColumnIndex("ispreload")) == 1 ? true : false;
        }
        mCursor.close();
        db.close();
        mContentDB.close();
        Log.e("Moments", "getDefaultID:" + mScriptInfo.mScriptID);
        return mScriptInfo;
    }

    /**
     * Adds a bottom gap to every cell and, with more than one column, splits the horizontal gap so
     * adjacent cells are a full divider apart.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int dividerVertical=0;
        private int dividerHorizontal=0;
        private int columnCount=0;

        public SpacesItemDecoration(int dividerVertical,int dividerHorizontal,int columnCount){
            this.dividerVertical=dividerVertical;
            this.dividerHorizontal=dividerHorizontal;
            this.columnCount=columnCount;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = dividerVertical;
            try {
                if (columnCount > 1) {
                    int position = parent.getChildAdapterPosition(view);
                    // With 3 columns and a divider of 20: column 0 gets right 10, column 1 gets
                    // left and right 10, column 2 gets left 10. A position of -1 gives -1 in Java,
                    // so it takes the middle-column case.
                    if (position % columnCount == 0) {
                        outRect.right = dividerHorizontal / 2;
                    } else if (position % columnCount == columnCount - 1) {
                        outRect.left = dividerHorizontal / 2;
                    } else {
                        outRect.left = dividerHorizontal / 2;
                        outRect.right = dividerHorizontal / 2;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when external storage is mounted and the app's external files directory exists; an
     * exception counts as not mounted.
     */
    private boolean StorageStateCheck() {
        boolean isMount = false;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && mContext.getExternalFilesDir(null) != null) {
                isMount = true;
            } else {
                Log.e("Moments", "External Storage get failed, State:" + Environment.getExternalStorageState());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isMount;
    }

    /**
     * Country from the current configuration locale (for example "US" for en_US), or an empty
     * string when the activity is missing, finishing or destroyed.
     */
    private String getCountry() {
        String countryCodeStr = "";
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            countryCodeStr = getContext().getResources().getConfiguration().locale.getCountry();
        }

        return countryCodeStr;
    }
}
