/*
 * Shows the user's saved works from a local SQLite table as a grid and mixes in native ads from
 * one of two suppliers. onCreate builds the adapter around the myWorkInfoList field. onCreateView
 * lays out the grid and starts a chain: resolve a country code, load remote config, then request
 * ads. onResume and removeData refill that same list in place from the database and toggle the
 * empty-state text. A row is listed only when its describe.json file still matches the stored
 * checksum. Its thumbnail comes from a theme or slide class, from content tables, or from the
 * photo or video paths recorded in that file.
 */
package com.teltario.microfilm.tab.mywork;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.teltario.microfilm.contentmanager.ad.ADUtils;
import com.teltario.microfilm.contentmanager.ad.FacebookADManager;
import com.teltario.microfilm.contentmanager.ad.GTMConfig;
import com.teltario.microfilm.contentmanager.ad.GoogleAdManager;
import com.teltario.microfilm.contentmanager.util.ContentManagerUtils;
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
import com.teltario.microfilm.util.GeoInfo;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.util.SHA1;
import com.facebook.ads.NativeAdsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps its adapter, list and config for its whole life, while the view inside
 * frameLayout may be rebuilt several times.
 */
public class MyWorkFragment extends Fragment {

    private RecyclerView recyclerView;
    private TextView tvNoItem;

    private MyWorkAdapter myWorkAdapter;

    /**
     * The list object handed to the adapter in onCreate. loadDataFromDB clears and refills it and
     * it is never reassigned, so the adapter keeps holding the same object.
     */
    private ArrayList<MyWorkInfo> myWorkInfoList = new ArrayList<>();

    /**
     * Taken from the system service in onCreate and used by initView. The inflater passed to
     * onCreateView is not used.
     */
    private LayoutInflater inflater;
    /**
     * Returned as the fragment's view. initView adds the inflated layout to it, and
     * onConfigurationChanged empties it and inflates again, so the new orientation's resources
     * apply without recreating the fragment.
     */
    private FrameLayout frameLayout;
    private GTMConfig gtmConfig;

    /**
     * Recomputed by ADUtils.isShowAD on every loadGoogleAd or loadFBAd call.
     */
    private boolean isShowAd;
    /**
     * Stays -1 until the config listener's onUpdateDone sets it, so a removeData call made before
     * the config has loaded matches no case and requests no ads.
     */
    private int mAdSupplier = -1;
    /**
     * Static, so it is shared by every instance in the process. Once it holds a non-empty code,
     * later instances skip the region lookup and load the config at once.
     */
    private static String mCountryCode = "";
    /**
     * Set once in onCreate. initView compares it with 7 to decide whether a tablet gets the wider
     * grid.
     */
    private long deviceInch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MyWorkFragment", "onCreate");
        Activity activity = getActivity();
        Context context = getContext();

        deviceInch = DraftUtils.getDeviceInch(context);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        gtmConfig = new GTMConfig(activity);

        myWorkAdapter = new MyWorkAdapter(this, myWorkInfoList);

        // Uses the config's Google request limit as known at creation. onUpdateDone sets it again
        // when the refreshed config picks the Google supplier.
        GoogleAdManager.getInstance_MyWork(context).setGoogleAdMaxNum(gtmConfig.getGoogleADMaxReqNum());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        frameLayout = new FrameLayout(getContext());
        initView();
        checkCountryAndGetCacheData();
        return frameLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("MyWorkFragment", "onActivityCreated");
    }

    @Override
    public void onResume() {
        Log.d("MyWorkFragment", "onResume");
        super.onResume();
        loadDataFromDB();
        if (myWorkInfoList.size() == 0) {
            tvNoItem.setVisibility(View.VISIBLE);
        } else {
            tvNoItem.setVisibility(View.GONE);
        }
        if (myWorkAdapter != null){
            myWorkAdapter.notifyDataSetChanged();
        }
        Log.d("MyWorkFragment", "myWorkInfoList:" + myWorkInfoList.size());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MyWorkFragment", "onPause");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("MyWorkFragment", "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MyWorkFragment", "onDestroy");
        getContentVendor().deinit();
        myWorkAdapter.recycleFBAD();
        if (myWorkAdapter != null) {
            myWorkAdapter.recycleFBAD();
        }
        if (myWorkInfoList != null) {
            myWorkInfoList.clear();
        }

        if (gtmConfig != null) {
            gtmConfig.removeGTMListener(updateGTMConfigListener);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("MyWorkFragment", "onConfigurationChanged");
        frameLayout.removeAllViews();
        initView();
        if (myWorkInfoList.size() == 0) {
            tvNoItem.setVisibility(View.VISIBLE);
        } else {
            tvNoItem.setVisibility(View.GONE);
        }
        if (recyclerView != null && myWorkAdapter != null) {
            recyclerView.setAdapter(myWorkAdapter);
            myWorkAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Chooses the column count. Landscape: a tablet of at least 7 inches gets 3; otherwise a
     * multi-window ratio of 1 or 2 gets 1, and anything else gets 2. Portrait: a tablet of at
     * least 7 inches gets 2, everything else 1. For example, a 6-inch phone in landscape that is
     * not split gets 2 columns.
     */
    private void initView() {
        View rootView = inflater.inflate(R.layout.activity_mywork_fragment, null, false);
        frameLayout.addView(rootView);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.mywork_recycler_view);
        tvNoItem = (TextView) rootView.findViewById(R.id.mywork_no_item_text);
        int spanCount;
        int verticalDivider;
        int horizontalDivider;
        boolean isLandscape = DraftUtils.isLandscape(getContext());
        // Only the values 1 and 2 returned by MultiWindowUtils.calculateMultiWindowRatio are
        // tested, and only in landscape on devices that fail the tablet test.
        int isMultiWindow = MultiWindowUtils.calculateMultiWindowRatio(getActivity());
        if (isLandscape) {
            verticalDivider = getResources().getDimensionPixelSize(R.dimen.mywork_recyclerview_divider_vertical_landscape);
            horizontalDivider = getResources().getDimensionPixelSize(R.dimen.mywork_recyclerview_divider_horizontal_landscape);

            if (DraftUtils.isTablet(getContext()) && (deviceInch >= 7)){
                spanCount = 3;
            } else {
                if ( (isMultiWindow == 2) || ( isMultiWindow == 1 ) ){
                    spanCount = 1;
                } else {
                    spanCount = 2;
                }
            }
        } else {
            verticalDivider = getResources().getDimensionPixelSize(R.dimen.mywork_recyclerview_divider_vertical);
            horizontalDivider = getResources().getDimensionPixelSize(R.dimen.mywork_recyclerview_divider_horizontal);

            if (DraftUtils.isTablet(getContext())&&(deviceInch>=7)) {
                spanCount = 2;
            } else {
                spanCount = 1;
            }
        }
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
        ((GridLayoutManager) layoutManager).setOrientation(GridLayoutManager.VERTICAL);
        // initView inflates a new RecyclerView each time it runs, so this decoration is added once
        // per view and does not pile up across configuration changes.
        recyclerView.addItemDecoration(new SpacesItemDecoration(verticalDivider, horizontalDivider, spanCount));
        recyclerView.setLayoutManager(layoutManager);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself on updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(myWorkAdapter);
        myWorkAdapter.notifyDataSetChanged();
    }

    /**
     * Gives every cell a bottom gap and splits the horizontal gap between neighbouring columns, so
     * inner gaps are one full divider wide and the outer edges get none.
     */
    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int mDividerVertical = 0;
        private int mDividerHorizontal = 0;
        private int mColumnCount = 0;

        public SpacesItemDecoration(int dividerVertical, int dividerHorizontal, int columnCount) {
            mDividerVertical = dividerVertical;
            mDividerHorizontal = dividerHorizontal;
            mColumnCount = columnCount;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The bottom gap applies to every cell, including in the single-column layout.
            outRect.bottom = mDividerVertical;
            try {
                // With one column no side offsets are set, so the cells span the full width.
                if (mColumnCount > 1) {
                    // getChildLayoutPosition returns RecyclerView.NO_POSITION (-1) for a view
                    // without a layout position. In Java, -1 % 3 is -1, which matches neither test
                    // below, so such a view takes the middle branch.
                    int position = parent.getChildLayoutPosition(view);

                    // Example with 3 columns and a divider of 20: position 0 gets right 10,
                    // position 2 gets left 10, and position 1 gets 10 on both sides, giving 20
                    // between adjacent cells. With an odd divider of 21, integer division gives 10
                    // per side, so the gap is 20.
                    if ((position % mColumnCount) == 0) {
                        outRect.right = mDividerHorizontal / 2;
                    } else if ((position % mColumnCount) == (mColumnCount - 1)) {
                        outRect.left = mDividerHorizontal / 2;
                    } else {
                        outRect.right = mDividerHorizontal / 2;
                        outRect.left = mDividerHorizontal / 2;
                    }
                }
            } catch (Exception e) {
                Log.e("MyWorkFragment", "Exception: ", e);
            }
        }
    }

    /**
     * Removes one work by id: deletes its row from myrecommend and its Recommend/<id>/ folder,
     * rebuilds the list, requests ads again and refreshes the empty text. When the storage check
     * fails, nothing is deleted or reloaded.
     */
    public void removeData(int myWorkId) {
        Log.d("MyWorkFragment", "ID: " + myWorkId);
        if (storageStateCheck()) {
            String storagePath = getContext().getExternalFilesDir(null).toString();
            ContentDB contentDB = new ContentDB(getContext());
            SQLiteDatabase db = contentDB.getWritableDatabase();
            db.delete("myrecommend", "id = " + myWorkId, null);
            try {
                // Only the direct entries of the folder are deleted before the folder itself.
                // File.delete reports failure through its return value rather than by throwing.
                File dir = new File(storagePath + "/Recommend/" + myWorkId + "/");
                if (dir.isDirectory()) {
                    String[] children = dir.list();
                    for (String aChildren : children) {
                        new File(dir, aChildren).delete();
                    }
                }
                dir.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The reload drops the removed work from the list. The switch then asks again for ads
            // from whichever supplier the config chose, 101 or 102.
            loadDataFromDB();

            switch (mAdSupplier) {
                case 101:
                    loadFBAd(mAdSupplier);
                    break;
                case 102:
                    loadGoogleAd(mAdSupplier);
                    break;
            }

            if (myWorkInfoList.size() == 0) {
                tvNoItem.setVisibility(View.VISIBLE);
            } else {
                tvNoItem.setVisibility(View.GONE);
            }
            // loadDataFromDB opened and closed its own ContentDB, so this connection is closed
            // only after that reload.
            db.close();
            contentDB.close();
        }
    }

    /**
     * Receives the result of gtmConfig.loadGTMConfig. Success reads the supplier and starts the
     * matching ad load. Failure does nothing, so the list stays without ads and mAdSupplier keeps
     * its value.
     */
    private GTMConfig.UpdateGTMConfigListener updateGTMConfigListener = new GTMConfig.UpdateGTMConfigListener() {
        @Override
        public void onUpdateDone() {
            mAdSupplier = gtmConfig.getMyWorkADSupplier();
            Log.d("MyWorkFragment", "ADSupplier: " + mAdSupplier);
            // 102: Google ads, 101: Facebook ads
            if (mAdSupplier == 102) {
                GoogleAdManager.getInstance_MyWork(getContext()).setGoogleAdMaxNum(gtmConfig.getGoogleADMaxReqNum());
                loadGoogleAd(mAdSupplier);
            } else if (mAdSupplier == 101) {
                loadFBAd(mAdSupplier);
            }
        }

        @Override
        public void onUpdateFail() {
        }
    };

    /**
     * Resolves the country before loading config. A cached static code goes straight to the config
     * load. When GeoInfo.isCNSku() and GeoInfo.isCTA() both hold and the stored CTA-Permission
     * flag is false, the locale country is cached and the method returns without loading config,
     * so no ads are requested. In every other case the content vendor is asked for the region
     * asynchronously.
     */
    private void checkCountryAndGetCacheData() {
        Log.d("MyWorkFragment", "checkCountryAndGetCacheData");
        if (mCountryCode != null && !mCountryCode.equals("")) {
            gtmConfig.loadGTMConfig(updateGTMConfigListener);
        } else {
            if (GeoInfo.isCNSku() && GeoInfo.isCTA()){
                try {
                    SharedPreferences spf = getContext().getSharedPreferences("CTA-shareprefs", Context.MODE_PRIVATE);
                    boolean bCTAPermission = spf.getBoolean("CTA-Permission", false);

                    if(!bCTAPermission) {
                        mCountryCode = getCountry();
                        return;
                    }
                }catch(Exception e) {
                    Log.e("MyWorkFragment", "Exception: ", e);
                }
            }

            getContentVendor().getRegion(new ContentVendor.OnRegionCallback() {
                @Override
                public void onResult(String newCountryCode) {
                    String rltCountryCode = newCountryCode;
                    if (rltCountryCode == null || rltCountryCode.equals("")) {
                        rltCountryCode = getCountry();
                    }
                    mCountryCode = rltCountryCode;
                    Log.d("MyWorkFragment", "CountryCode=" + rltCountryCode);
                    gtmConfig.loadGTMConfig(updateGTMConfigListener);
                }
            });
        }
    }

    /**
     * Returns the shared ContentVendor for this context and tag. onDestroy calls deinit on the
     * instance this returns.
     */
    private ContentVendor getContentVendor() {
        return ContentVendor.getInstance(getContext(), "MiniMovie");
    }

    /**
     * Ad positions are handed to the adapter whenever ads are allowed, even offline. The Google
     * request itself is made only while a connection exists.
     */
    private void loadGoogleAd(int adSupplier) {
        Log.d("MyWorkFragment", "loadGoogleAd()");
        isShowAd = ADUtils.isShowAD(getContext(), gtmConfig, mCountryCode, "my_work");
        Log.d("MyWorkFragment", "isShowAD: " + isShowAd);

        if (isShowAd) {
            myWorkAdapter.setADPositions(gtmConfig.getMyWorkADPositions(), adSupplier);
            if (ContentManagerUtils.isConnected(getContext())) {
                GoogleAdManager.getInstance_MyWork(getContext()).loadGoogleAd(googleADListener);
            }
        }
    }

    /**
     * Each success asks the adapter to add one Google native ad. Failures are only logged, so the
     * positions set earlier stay without an ad.
     */
    private GoogleAdManager.GoogleADListener googleADListener = new GoogleAdManager.GoogleADListener() {
        @Override
        public void onGoogleAdLoadedSuccess() {
            Log.d("MyWorkFragment", "onGoogleAdLoadedSuccess: "  + this.toString());
            if (myWorkAdapter != null) {
                myWorkAdapter.addGoogleNativeAd();
            }
        }

        @Override
        public void onGoogleAdLoadedFail() {
            Log.e("MyWorkFragment", "onGoogleAdLoadedFail: " + this.toString());
        }
    };

    /**
     * On success the loaded NativeAdsManager is passed to the adapter, which takes the ads from
     * it. Failures are only logged.
     */
    private FacebookADManager.FacebookADListener facebookADListener = new FacebookADManager.FacebookADListener() {
        @Override
        public void onADLoadedSuccess(NativeAdsManager ADMgr) {
            if (myWorkAdapter != null) {
                myWorkAdapter.addFBNativeAd(ADMgr);
            }
            Log.d("MyWorkFragment", "onADLoadedSuccess: " + this.toString());
        }

        @Override
        public void onADLoadedFail() {
            Log.e("MyWorkFragment", "onADLoadedFail: " + this.toString());
        }
    };

    /**
     * Unlike loadGoogleAd there is no connectivity check here. The request limit from config is
     * applied to the manager, obtained with argument 6, before the load starts.
     */
    private void loadFBAd(int adSupplier) {
        isShowAd = ADUtils.isShowAD(getContext(), gtmConfig, mCountryCode, "my_work");
        if (isShowAd) {
            myWorkAdapter.setADPositions(gtmConfig.getMyWorkADPositions(), adSupplier);
            MicroFilmImpl.getFacebookADManager(6).setMaxRequestAdNumber(getContext(), gtmConfig.getFBADMaxReqNum());
            MicroFilmImpl.getFacebookADManager(6).loadFacebookAD(facebookADListener);
        }
    }

    /**
     * Rebuilds myWorkInfoList from myrecommend rows of type 1, 13 or 14 with selectid above 0,
     * newest lmdfytime first. A row is listed only if its describe.json exists and its SHA-1
     * matches the stored checksum. Types 1 and 13 take an icon from a theme or slide class or from
     * content tables, and a title is generated for rows without one. An exception inside a row is
     * logged and that row is skipped.
     */
    private void loadDataFromDB() {
        if (storageStateCheck()) {
            String storagePath = getActivity().getExternalFilesDir(null).toString();
            Log.d("MyWorkFragment", "storagePath: " + storagePath);
            if (storagePath != null) {
                // The list is cleared only after the storage check passes, so a failed check
                // leaves the previous contents in place.
                myWorkInfoList.clear();
                ContentDB contentDB = new ContentDB(getContext());
                SQLiteDatabase db = contentDB.getWritableDatabase();
                String sql = "SELECT * FROM myrecommend"
                        + " WHERE (type = " + 1
                        + " OR type = " + 13
                        + " OR type = " + 14 + " )"
                        + " AND selectid > 0 "
                        + "ORDER BY lmdfytime DESC";
                Cursor cursor = db.rawQuery(sql, null);
                Log.d("MyWorkFragment", "mCursor.getCount: " + cursor.getCount());
                if (cursor == null) {
                    Log.e("MyWorkFragment", "cursor == null!!");
                } else {
                    // With no rows the list is already empty from clear() above, and the adapter
                    // is told that position 0 was removed.
                    if (cursor.getCount() == 0) {
                        myWorkAdapter.notifyItemRemoved(0);
                    } else {
                        while (cursor.moveToNext()) {
                            int id = cursor.getInt(cursor.getColumnIndex("id"));
                            long date = cursor.getLong(cursor.getColumnIndex("lmdfytime"));
                            String checkSum = cursor.getString(cursor.getColumnIndex("checksum"));
                            // Each work keeps its metadata in Recommend/<id>/describe.json, which
                            // is checksummed below and then parsed for photo or video paths.
                            File file = new File(storagePath + "/Recommend/" + id + "/", "describe.json");
                            String description = cursor.getString(cursor.getColumnIndex("description"));
                            String videoUri = cursor.getString(cursor.getColumnIndex("videouri"));
                            int category;
                            String name;
                            if (file.exists()) {
                                try {
                                    // A row whose describe.json no longer matches the checksum
                                    // stored with it is left out of the list without any log line.
                                    if (SHA1.CheckSum(file).equals(checkSum)) {
                                        category = cursor.getInt(cursor.getColumnIndex("type"));
                                        long selectID = cursor.getLong(cursor.getColumnIndex("selectid"));
                                        // This default icon is what type 14 rows keep, and what
                                        // type 1 and 13 rows keep when none of the lookups below
                                        // yields one.
                                        ThemeIcon themeIcon = new ThemeIcon();
                                        if (category == 1) {
                                            // getScript knows only a fixed set of ids. Any other
                                            // selectid returns null and falls back to the
                                            // contentelement table.
                                            Script script = getScript(selectID);
                                            if (script != null) {
                                                themeIcon = script.getThemeIcon();
                                            } else {
                                                Log.d("MyWorkFragment", "Content_Theme Woops...selectID:" + selectID);
                                                // Looks for content elements with this selectid as
                                                // refid and type 1, 2 or 10. Only type-2 rows set
                                                // the thumbnail path, and when several exist the
                                                // last one read wins.
                                                String contentSQL = "SELECT * FROM contentelement WHERE refid = '" + selectID +
                                                        "' AND (" + "type" + " = '" + 1 +
                                                        "' OR " + "type" + " = '" + 2 +
                                                        "' OR " + "type" + " = '" + 10 + "')";
                                                Cursor contentCursor = db.rawQuery(contentSQL, null);
                                                if (contentCursor.getCount() == 0) {
                                                    // With no elements, the default type-1 content box
                                                    // from contentbox is used. If it is not preloaded
                                                    // and also has no elements, continue drops this work
                                                    // from the list. If it has elements, the work stays
                                                    // with the default icon.
                                                    ScriptInfo scriptInfo = new ScriptInfo();
                                                    scriptInfo.getDefaultID(1);
                                                    if (!scriptInfo.isPreload) {
                                                        contentSQL = "SELECT * FROM contentelement WHERE refid = '" +
                                                                scriptInfo.scriptID +
                                                                "' AND " +
                                                                "(type = '1' " +
                                                                "OR type = '2' " +
                                                                "OR type = '10')";
                                                        contentCursor.close();
                                                        contentCursor = db.rawQuery(contentSQL, null);
                                                        if (contentCursor.getCount() == 0) {
                                                            contentCursor.close();
                                                            continue;
                                                        }
                                                    } else {
                                                        // A preloaded default takes its icon from the
                                                        // matching theme class, if getScript knows its id.
                                                        Script mScript = getScript(scriptInfo.scriptID);
                                                        if (mScript != null) {
                                                            themeIcon = mScript.getThemeIcon();
                                                        }
                                                    }
                                                } else {
                                                    if (contentCursor.getCount() > 0) {
                                                        while (contentCursor.moveToNext()) {
                                                            int mType = contentCursor.getInt(contentCursor.getColumnIndex("type"));
                                                            Log.d("MyWorkFragment", "ContentCursor type: " + mType);
                                                            switch (mType) {
                                                                case 2:
                                                                    // The thumbnail path is built from storagePath, a
                                                                    // Content folder, a fixed folder name and the
                                                                    // element's path column.
                                                                    themeIcon.ThumbNailPath = storagePath + "/Content/" + "070155a2fd405231d1faeaa4afb906e882792d98" + "/" + contentCursor.getString(contentCursor.getColumnIndex("path"));
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                    }
                                                }
                                                contentCursor.close();
                                            }
                                        } else if (category == 13) {
                                            Log.d("MyWorkFragment", "Content_SlideShow");
                                            SlideShow slideShow = getSlideShow(selectID);
                                            if (slideShow != null) {
                                                themeIcon = slideShow.getSlideIcon();
                                            } else {
                                                Log.d("MyWorkFragment", "Content_SlideShow Woops...selectID:" + selectID);
                                                String contentSQL = "SELECT * FROM contentelement WHERE refid = '" + selectID +
                                                        "' AND (" + "type" + " = '" + 13 +
                                                        "' OR " + "type" + " = '" + 2 +
                                                        "' OR " + "type" + " = '" + 10 + "')";
                                                Cursor contentCursor = db.rawQuery(contentSQL, null);
                                                if (contentCursor.getCount() == 0) {
                                                    ScriptInfo scriptInfo = new ScriptInfo();
                                                    scriptInfo.getDefaultID(13);
                                                    if (!scriptInfo.isPreload) {
                                                        contentSQL = "SELECT * FROM contentelement WHERE refid = '" +
                                                                scriptInfo.scriptID +
                                                                "' AND " +
                                                                "(type = '13' " +
                                                                "OR type = '2' " +
                                                                "OR type = '10')";
                                                        contentCursor.close();
                                                        contentCursor = db.rawQuery(contentSQL, null);
                                                        if (contentCursor.getCount() == 0) {
                                                            contentCursor.close();
                                                            continue;
                                                        }
                                                    } else {
                                                        SlideShow mSlideShow = getSlideShow(scriptInfo.scriptID);
                                                        if (mSlideShow != null) {
                                                            themeIcon = mSlideShow.getSlideIcon();
                                                        }
                                                    }
                                                } else {
                                                    if (contentCursor.getCount() > 0) {
                                                        while (contentCursor.moveToNext()) {
                                                            int mType = contentCursor.getInt(contentCursor.getColumnIndex("type"));
                                                            switch (mType) {
                                                                case 2:
                                                                    themeIcon.ThumbNailPath = storagePath + "/Content/" + "070155a2fd405231d1faeaa4afb906e882792d98" + "/" + contentCursor.getString(contentCursor.getColumnIndex("path"));
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                    }
                                                }
                                                contentCursor.close();
                                            }
                                        }

                                        // A work with no title gets one from draftTitleByDate,
                                        // which is written back to myrecommend so the same name
                                        // appears next time. The update matches the row by the
                                        // value of its first column.
                                        if (cursor.getString(cursor.getColumnIndex("title")) == null) {
                                            ContentValues values = new ContentValues();
                                            name = draftTitleByDate(date);
                                            values.put("title", name);
                                            db.update("myrecommend", values, "id = " + cursor.getString(0), null);
                                        } else {
                                            name = cursor.getString(cursor.getColumnIndex("title"));
                                        }

                                        MyWorkInfo myWorkInfo = new MyWorkInfo(id, category, name, date, themeIcon, description, videoUri);
                                        // Theme and slide works are always listed. Their thumbnail
                                        // is the first photo listed in describe.json that still
                                        // exists. When none exists, or the file fails to parse,
                                        // the thumbnail is left empty.
                                        if (category == 1 || category == 13) {
                                            PhotoInfo photoInfo = parsePhotoJson(file);
                                            if (photoInfo != null) {
                                                if (photoInfo.getPhotoCount() > 0) {
                                                    if (photoInfo.getFilepath() != null) {
                                                        myWorkInfo.getThumbnail().IsResources = false;
                                                        myWorkInfo.getThumbnail().ThumbNailResources = -1;
                                                        myWorkInfo.getThumbnail().ThumbNailPath = photoInfo.getFilepath();
                                                    } else {
                                                        myWorkInfo.getThumbnail().IsResources = true;
                                                        myWorkInfo.getThumbnail().ThumbNailResources = R.drawable.asus_micromovie_instantdraft;
                                                        myWorkInfo.getThumbnail().ThumbNailPath = null;
                                                    }
                                                } else {
                                                    myWorkInfo.getThumbnail().IsResources = false;
                                                    myWorkInfo.getThumbnail().ThumbNailResources = -1;
                                                    myWorkInfo.getThumbnail().ThumbNailPath = null;
                                                }
                                            } else {
                                                myWorkInfo.getThumbnail().IsResources = false;
                                                myWorkInfo.getThumbnail().ThumbNailResources = -1;
                                                myWorkInfo.getThumbnail().ThumbNailPath = null;
                                            }

                                            myWorkInfoList.add(myWorkInfo);
                                        } else if (category == 14) {
                                            VideoInfo videoInfo = parseVideoJson(file);
                                            if (videoInfo != null){
                                                File thumbnail = new File(storagePath + "/Recommend/" + id + "/", "thumbnail.jpg");
                                                if (thumbnail.exists()) {
                                                    myWorkInfo.getThumbnail().IsResources = false;
                                                    myWorkInfo.getThumbnail().ThumbNailResources = -1;
                                                    myWorkInfo.getThumbnail().ThumbNailPath = thumbnail.getPath();
                                                    myWorkInfoList.add(myWorkInfo);
                                                }
                                            } else {
                                                myWorkInfo.getThumbnail().IsResources = false;
                                                myWorkInfo.getThumbnail().ThumbNailResources = -1;
                                                myWorkInfo.getThumbnail().ThumbNailPath = null;
                                                myWorkInfoList.add(myWorkInfo);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("MyWorkFragment", "Exception: " + e);
                                }
                            }
                            // The adapter is notified once for each row, including rows that were
                            // skipped.
                            myWorkAdapter.notifyDataSetChanged();
                        }
                    }
                    // The cursor and connection are closed after every row has been read.
                    cursor.close();
                    db.close();
                    contentDB.close();
                }
            }
        }
    }

    /**
     * Maps a fixed set of selectid values to theme script classes and builds a new instance on
     * each call. Any other id returns null, which sends loadDataFromDB to the contentelement
     * fallback.
     */
    private Script getScript(long mID) {
        Script mScript = null;
        if (mID == 115030001) {
            mScript = new Kids(getActivity());
        } else if (mID == 114090003) {
            mScript = new Memory(getActivity());
        } else if (mID == 114090005) {
            mScript = new Life(getActivity());
        } else if (mID == 115010001) {
            mScript = new Leisure(getActivity());
        } else if (mID == 115020001) {
            mScript = new Romance(getActivity());
        } else if (mID == 9999999999999L) {
            mScript = new MuxTheme(getActivity());
        }
        return mScript;
    }

    /**
     * Same mapping for slide shows. Slide.Romance is written out in full because the imported
     * Theme.Romance already takes the simple name Romance in this file.
     */
    private SlideShow getSlideShow(long mID) {
        SlideShow mSlideshow = null;
        if (mID == 615110001) {
            mSlideshow = new com.teltario.microfilm.script.Slide.Romance(getActivity());
        } else if (mID == 615110002) {
            mSlideshow = new Lyric(getActivity());
        } else if (mID == 615110003) {
            mSlideshow = new Jazz(getActivity());
        } else if (mID == 615110004) {
            mSlideshow = new Happy(getActivity());
        } else if (mID == 615110005) {
            mSlideshow = new Graceful(getActivity());
        }
        return mSlideshow;
    }

    /**
     * Result of parsePhotoJson: filepath is the first listed photo that exists, or null if none
     * does, and photoCount is how many listed photos exist.
     */
    class PhotoInfo {

        private String filepath;
        private int photoCount;

        public PhotoInfo(String filepath, int photoCount) {
            this.filepath = filepath;
            this.photoCount = photoCount;
        }

        public int getPhotoCount() {
            return photoCount;
        }

        public String getFilepath() {
            return filepath;
        }
    }

    /**
     * Result of parseVideoJson. This file only checks whether one was returned; filepath is not
     * read here.
     */
    class VideoInfo {
        private String filepath;

        public VideoInfo(String filepath) {
            this.filepath = filepath;
        }
    }

    /**
     * Expects describe.json to hold a UserVideoInfo object whose keys run "0", "1" and so on, each
     * with a path. Returns the first path whose file exists. For example, if "0" names a missing
     * file and "1" an existing one, the "1" path is returned. A missing key, unreadable file or
     * bad JSON is logged and gives null, as does a list with no existing file.
     */
    private VideoInfo parseVideoJson(File mFile) {
        String videoFilePath;
        try {
            InputStream is = new FileInputStream(mFile);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            JSONObject fileJson = new JSONObject(new String(buffer));
            JSONObject jObj = fileJson.getJSONObject("UserVideoInfo");
            for (int i = 0; i < jObj.length(); i++) {
                String tempFile = jObj.getJSONObject(String.valueOf(i)).getString("path");
                File tempfile = new File(tempFile);
                if (tempfile.exists()) {
                    videoFilePath = tempFile;
                    return new VideoInfo(videoFilePath);
                }

            }
        } catch (IOException ex) {
            Log.e("MyWorkFragment", "IOException: ", ex);
        } catch (JSONException e) {
            Log.e("MyWorkFragment", "JSONException: ", e);
        }
        return null;
    }

    /**
     * Reads the FilePath array from describe.json and counts entries whose files exist, keeping
     * the first existing path. Example: ["a", "b", "c"] where only b and c exist gives count 2 and
     * path b. An empty array gives PhotoInfo(null, 0). Read or JSON errors are logged and give
     * null.
     */
    private PhotoInfo parsePhotoJson(File mFile) {
        int photoCount = 0;
        String path = null;
        try {
            InputStream is = new FileInputStream(mFile);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            JSONObject fileJson = new JSONObject(new String(buffer));
            JSONArray jsonArray = fileJson.getJSONArray("FilePath");
            for (int i = 0; i < jsonArray.length(); i++) {
                File file = new File(jsonArray.getString(i));
                if (file.exists()) {
                    photoCount++;
                    if (path == null) {
                        path = jsonArray.getString(i);
                    }
                }
            }
            return new PhotoInfo(path, photoCount);
        } catch (IOException ex) {
            Log.e("MyWorkFragment", "IOException: ", ex);
        } catch (JSONException e) {
            Log.e("MyWorkFragment", "JSONException: ", e);
        }
        return null;
    }

    /**
     * True only when external storage is mounted and the app's external files directory is
     * available. Any exception, such as getContext() returning null after the fragment detaches,
     * is caught and gives false.
     */
    private boolean storageStateCheck() {
        boolean stateOk = false;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && getContext().getExternalFilesDir(null) != null) {
                stateOk = true;
            } else {
                Log.e("MyWorkFragment", "External Storage get failed, State:" + Environment.getExternalStorageState());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stateOk;
    }

    /**
     * Names a work after its last-modified day in yyyy-MM-dd form, using the device's default time
     * zone. If titles starting with that text already exist, their count is appended. Example:
     * with existing titles for that day of the bare date and date_1, the count is 2 and the new
     * title is date_2. Because LIKE matches prefixes, any title beginning with that text is
     * counted.
     */
    private String draftTitleByDate(long lastModify) {
        Date StampDate = new Date(lastModify);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String strTitle = formatter.format(StampDate);
        ContentDB contentDB = new ContentDB(getContext());
        SQLiteDatabase db = contentDB.getWritableDatabase();
        String TitleCountSQL = "SELECT * FROM myrecommend WHERE title LIKE '" + strTitle + "%'";
        Cursor TitleCursor = db.rawQuery(TitleCountSQL, null);
        int TitleCount = TitleCursor.getCount();
        if (TitleCount != 0) {
            strTitle += "_" + TitleCount;
        }
        TitleCursor.close();
        db.close();
        contentDB.close();
        return strTitle;
    }

    /**
     * Returns the country of the current resources locale, or an empty string when the activity is
     * null, finishing or destroyed. It serves as the fallback when no region code is available.
     */
    private String getCountry() {
        String rltCountryCode = "";
        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() ) {
            rltCountryCode = getContext().getResources().getConfiguration().locale.getCountry();
        }
        return rltCountryCode;
    }

    /**
     * Holds the default content box for a type. scriptID stays -1 and isPreload false until
     * getDefaultID finds a row.
     */
    private class ScriptInfo {
        public long scriptID;
        public boolean isPreload;

        public ScriptInfo() {
            scriptID = -1;
            isPreload = false;
        }

        /**
         * Takes the first contentbox row of the given type, ordered by lowest showindex, then
         * newest adddate, then highest id. isPreload is true only when ispreload is 1. With no
         * rows the fields keep -1 and false, so callers take the not-preloaded branch and query
         * refid -1.
         */
        public void getDefaultID(int type) {
            ContentDB contentDB = new ContentDB(getActivity());
            SQLiteDatabase db = contentDB.getWritableDatabase();
            String sql = "SELECT * FROM contentbox WHERE type = '" + type + "' ORDER BY showindex ASC, adddate DESC, id DESC";
            Cursor mCursor = db.rawQuery(sql, null);
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                scriptID = mCursor.getLong(mCursor.getColumnIndex("id"));
                isPreload = (mCursor.getInt(mCursor.getColumnIndex("ispreload")) == 1) ? true : false;
            }
            mCursor.close();
            db.close();
            contentDB.close();
            Log.d("MyWorkFragment", "getDefaultID:" + scriptID);
        }
    }

}
