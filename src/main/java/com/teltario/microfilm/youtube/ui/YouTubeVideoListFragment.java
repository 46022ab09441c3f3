/*
 * Shows a list of public YouTube videos in a RecyclerView with pull-to-refresh, a retry panel and
 * native ads in the list; the videos come through the YouTube Data API from a playlist ID stored
 * in SharedPreferences or from a keyword search. onCreate builds the adapter on a static video
 * list that outlives the fragment and acts as the cache. onCreateView builds the views, then a
 * posted step resolves the country code and loads a remote config whose listener picks the ad
 * supplier and copies playlist and version maps into static fields. loadVideos needs the views
 * from onCreateView, so earlier calls are parked in isPending and replayed there. Each load runs
 * in an AsyncTask; its onPostExecute refills the shared list on the UI thread, updates the tab
 * icon and, for searches, writes the found IDs to a dated text file.
 */
package com.teltario.microfilm.youtube.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.teltario.lib.cv.ContentVendor;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.PermissionCheck;
import com.teltario.microfilm.contentmanager.ad.ADUtils;
import com.teltario.microfilm.contentmanager.ad.FacebookADManager;
import com.teltario.microfilm.contentmanager.ad.GTMConfig;
import com.teltario.microfilm.contentmanager.ad.GoogleAdManager;
import com.teltario.microfilm.contentmanager.util.ContentManagerUtils;
import com.teltario.microfilm.mydraft.DraftUtils;
import com.teltario.microfilm.tab.TabMainActivity;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.util.Util;
import com.teltario.microfilm.youtube.data.YouTubeConstants;
import com.teltario.microfilm.youtube.data.YouTubeVideoData;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

/**
 * The fragment is also the click listener of the retry button that initView wires up, and onClick
 * handles only that button's ID.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public final class YouTubeVideoListFragment extends Fragment
        implements View.OnClickListener {

    /**
     * Spaces grid cells. Every item gets dividerVertical below it. With more than one column, the
     * horizontal gap is split into halves, so outer edges get none and two neighbouring cells
     * together make one full gap.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int dividerVertical = 0;
        private int dividerHorizontal = 0;
        private int columnCount = 0;

        public SpacesItemDecoration(int dividerVertical, int dividerHorizontal, int columnCount) {
            this.dividerVertical = dividerVertical;
            this.dividerHorizontal = dividerHorizontal;
            this.columnCount = columnCount;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = dividerVertical;

            try {
                if (columnCount > 1) {
                    // The column comes from the adapter-order position. This matches the grid
                    // column because initView sets no span size lookup, so each cell takes one
                    // span.
                    int position = parent.getChildLayoutPosition(view);
                    if (position % columnCount == 0) {
                        outRect.right = dividerHorizontal / 2;
                    } else {
                        if (position % columnCount == columnCount -1) {
                            outRect.left = dividerHorizontal / 2;
                        } else {
                            outRect.left = dividerHorizontal / 2;
                            outRect.right = dividerHorizontal / 2;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Container that onCreateView returns; it is kept so onConfigurationChanged can swap in a
     * freshly inflated layout while the fragment and its adapter stay.
     */
    private FrameLayout mFrameLayout;
    private RecyclerView mRecyclerView;
    /**
     * Created once in onCreate and reattached to every RecyclerView that initView creates; the ad
     * callbacks insert native ads into it.
     */
    private YouTubeVideoAdapter mYouTubeVideoAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private LayoutInflater mInflater;
    /**
     * Screen size from DraftUtils; together with isTablet, a value of 7 or more selects the 2- or
     * 3-column tablet layout in initView.
     */
    private long mDeviceInch;
    /**
     * Static, so once a non-empty code is stored, later instances skip the region lookup in
     * checkCountryAndGetCacheData; ADUtils.isShowAD receives it when ads are loaded.
     */
    private static String mCountryCode = "";
    private GTMConfig mGtmConfig;

    private final int mViewCount = 1; // default: 1

    /**
     * Starts as an empty array passed to the adapter; the real slots are applied later through
     * setADPositions from the config values.
     */
    private int[] mADPositions;
    /**
     * Recomputed by ADUtils.isShowAD on each ad load attempt, so a config reload can switch ads on
     * or off.
     */
    private boolean mIsShowAD = false;
    /**
     * Static list shared by every instance and by the adapter, so videos fetched once survive
     * fragment recreation and serve as the offline cache. onPostExecute refills it in place
     * instead of replacing it.
     */
    private static List<YouTubeVideoData> mYouTubeVideoDataArrayList = null;

    private RelativeLayout mRelativeLayoutRetry;
    private RelativeLayout mRetryButton;
    /**
     * Mirrors whether the retry panel is showing; updateNetworkConnectionState reads it to decide
     * whether a restored connection should hide the panel.
     */
    private boolean isRetryButtonVisible = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Static search query shared by all instances; it is used only when the stored playlist ID is
     * the "searching_videos" sentinel.
     */
    private static String searchParameterQ = null;
    /**
     * Accepted order values for the search request; orderedBy starts at the first entry, "date",
     * and getOrderedByList hands this same list object to callers.
     */
    private final static List<String> YOUTUBE_SEARCH_RESULT_ORDERED_BY = new ArrayList<>(Arrays.asList("date", "rating", "relevance", "title", "videoCount", "viewCount"));
    /**
     * Replaced wholesale by the config listener on each update; the static getters return
     * whichever map object is current at the time of the call.
     */
    private static HashMap<String, String> youTubePlaylistsId = new HashMap<>();
    private static HashMap<String, String> youTubeThemeVersion = new HashMap<>();
    private static HashMap<String, String> youTubeSlideshowVersion = new HashMap<>();
    private static HashMap<String, String> youTubeVideoshowVersion = new HashMap<>();

    /**
     * Root of the most recently inflated layout; each initView call replaces it.
     */
    private View rootView;

    // variables for YouTube API
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    /**
     * Together with the transport above, this factory is reused by every YouTube client that a
     * load builds.
     */
    final JsonFactory jsonFactory = new AndroidJsonFactory();

    // Constant variables
    private static final int RECOVERY_DIALOG_REQUEST = 1;
    /**
     * Request code 3 tags the authorization recovery intent started from the load task. Code 4
     * tags the Play services error dialog; a non-OK result from that dialog triggers another
     * availability check.
     */
    static final int REQUEST_PLAY_SERVICE_RECOVERABLE_ERROR = 3;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 4;
    /**
     * Used for the video detail screen; an OK result carrying video data replaces the matching
     * entry in the shared list.
     */
    private static final int REQUEST_VIDEO_DETAIL_ACTIVITY_RESULT = 5;

    /**
     * Only the first load attempt made while offline returns silently; it clears this flag, and
     * later offline attempts may show a toast.
     */
    private boolean mFirstLoad = true;
    /**
     * Stays false until onCreateView has created mSwipeRefreshLayout, which loadVideos posts its
     * work to; onCreate resets it for each new instance.
     */
    private boolean isInitialized = false;
    /**
     * Set when loadVideos is called before the views exist; onCreateView then replays the load
     * once.
     */
    private boolean isPending = false;
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute to decide whether
     * to show search toasts and write the ID file.
     */
    private boolean isSearchingResult = false;

    private String orderedBy = YOUTUBE_SEARCH_RESULT_ORDERED_BY.get(0);
    /**
     * Default true, so searches are sent with setForDeveloper(true) unless setIsForDeveloper turns
     * it off.
     */
    private boolean isForDeveloper = true;
    /**
     * Set when the load hits an SSL handshake failure. updateNetworkConnectionState treats it like
     * a lost connection, so the retry panel appears when there is no cached list. Each posted load
     * resets it first.
     */
    private boolean isSSLHandshakeException = false;

    /**
     * Runs after the remote config loads. Supplier 102 loads Google ads after the request cap is
     * refreshed, 101 loads Facebook ads, and any other value loads no ads. It then swaps in the
     * new playlist and version maps.
     */
    private GTMConfig.UpdateGTMConfigListener mUpdateGTMConfigListener = new GTMConfig.UpdateGTMConfigListener() {
        @Override
        public void onUpdateDone() {
            int AdSupplier = mGtmConfig.getInspirationADSupplier();
            Log.d("YouTubeVideoList", "ADSupplier: " + AdSupplier);

            if (AdSupplier == 102) {
                GoogleAdManager.getInstance_Inspiration(getActivity()).setGoogleAdMaxNum(mGtmConfig.getGoogleADMaxReqNum());
                loadGoogleAd(AdSupplier);
            } else if (AdSupplier == 101) {
                loadFBAD(AdSupplier);
            }

            // These are reassignments, not merges, so a map obtained earlier from a static getter
            // keeps the previous values.
            youTubePlaylistsId = mGtmConfig.getYouTubePlaylistsId();
            youTubeThemeVersion = mGtmConfig.getYouTubeThemeVersion();
            youTubeSlideshowVersion = mGtmConfig.getYouTubeSlideshowVersion();
            youTubeVideoshowVersion = mGtmConfig.getYouTubeVideoshowVersion();
        }

        @Override
        public void onUpdateFail() {

        }
    };

    /**
     * A successful Google ad load inserts the ad into the adapter only if the adapter exists; a
     * failure is only logged.
     */
    private GoogleAdManager.GoogleADListener mGoogleAdListener = new GoogleAdManager.GoogleADListener() {
        @Override
        public void onGoogleAdLoadedSuccess() {
            Log.d("YouTubeVideoList", "onGoogleAdLoadedSuccess: " + this.toString());
            if (mYouTubeVideoAdapter != null) {
                mYouTubeVideoAdapter.addGoogleNativeAd();
            }
        }

        @Override
        public void onGoogleAdLoadedFail() {
            Log.e("YouTubeVideoList", "onGoogleAdLoadedFail: " + this.toString());
        }
    };

    /**
     * Hands the loaded NativeAdsManager to the adapter, which places the Facebook ads; a failure
     * is only logged.
     */
    private FacebookADManager.FacebookADListener mFacebookADListener = new FacebookADManager.FacebookADListener() {
        @Override
        public void onADLoadedSuccess(NativeAdsManager ADMgr) {
            if (mYouTubeVideoAdapter != null) {
                mYouTubeVideoAdapter.addFacebookNativeAd(ADMgr);
            }

            Log.d("YouTubeVideoList", "onFacebookADLoadedSuccess: " + this.toString());
        }

        @Override
        public void onADLoadedFail() {
            Log.e("YouTubeVideoList", "onFacebookADLoadedFail: " + this.toString());
        }
    };

    public YouTubeVideoListFragment() {
    }

    /**
     * The result of the YouTube recovery dialog is only logged. All other codes go to the
     * superclass first and are then matched against the detail-screen and Play services codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            try {
                Log.d("YouTubeVideoList", "recreate() with RECOVERY_DIALOG_REQUEST");
                if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    // nothing to do
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);

            switch (requestCode) {
                case REQUEST_VIDEO_DETAIL_ACTIVITY_RESULT:
                    Log.d("YouTubeVideoList", "return from YouTubeVideoDetailActivity");
                    // Looks for the first entry with the same video ID, replaces it with the
                    // returned data and refreshes the adapter. If no ID matches, the list is left
                    // unchanged.
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        try {
                            YouTubeVideoData videoData = data.getParcelableExtra("intent_extra_video_data");
                            if (videoData != null && mYouTubeVideoAdapter != null && mYouTubeVideoDataArrayList != null) {
                                for (int i=0; i<mYouTubeVideoDataArrayList.size(); i++) {
                                    if (mYouTubeVideoDataArrayList.get(i).getId().equals(videoData.getId())) {
                                        mYouTubeVideoDataArrayList.set(i, videoData);
                                        mYouTubeVideoAdapter.notifyDataSetChanged();
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case REQUEST_GOOGLE_PLAY_SERVICES:
                    // If the user leaves the Play services dialog without OK, the check runs
                    // again; it shows the dialog again while the status is still a
                    // user-recoverable error.
                    if (resultCode != Activity.RESULT_OK) {
                        checkGooglePlayServicesAvailable();
                    }
                    break;
            }
        }
    }

    /**
     * Prepares the data side before any view exists: screen size, config, adapter on the shared
     * list, a YouTube service check and the Google ad cap. It runs before onCreateView, which
     * relies on mInflater and mYouTubeVideoAdapter set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("YouTubeVideoList", "onCreate");

        // Reset so that a recreated fragment parks any early loadVideos call until its own views
        // exist.
        isInitialized = false;
        mDeviceInch = DraftUtils.getDeviceInch(getContext());
        mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mGtmConfig = new GTMConfig(getActivity());
        mADPositions = new int[]{};

        // Only the first instance creates the list; later instances reuse it with its cached
        // videos.
        if (mYouTubeVideoDataArrayList == null) {
            Log.d("YouTubeVideoList", "create YouTubeVideoDataArrayList");
            mYouTubeVideoDataArrayList = new ArrayList<>();
        }
        // The adapter holds the same list object and the same mADPositions array; later changes
        // reach it through in-place list updates and setADPositions.
        mYouTubeVideoAdapter = new YouTubeVideoAdapter(this, mYouTubeVideoDataArrayList, mViewCount, mADPositions);

        // May show the YouTube recovery dialog or a toast before the list is visible.
        checkYouTubeApi();

        // Gets the shared Inspiration Google ad manager and applies the request cap from the
        // config values currently held. The config listener applies the cap again once fresh
        // values arrive.
        GoogleAdManager.getInstance_Inspiration(getActivity());
        GoogleAdManager.getInstance_Inspiration(getActivity()).setGoogleAdMaxNum(mGtmConfig.getGoogleADMaxReqNum());
    }

    /**
     * Builds the layout, attaches the adapter and queues the country and config lookup. If a load
     * was requested before the views existed, it runs that load now.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.d("YouTubeVideoList", "onCreateView");

        // A plain wrapper, so onConfigurationChanged can replace the inflated content without
        // replacing the view returned to the framework.
        mFrameLayout = new FrameLayout(getActivity());

        initView();
        mRecyclerView.setAdapter(mYouTubeVideoAdapter);
        // post defers the lookup to the UI message queue, so it runs after onCreateView has
        // returned and the layout is attached.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                checkCountryAndGetCacheData();
            }
        });

        // Must be set before the pending replay below, because loadVideos would otherwise park the
        // call again.
        isInitialized = true;

        // if loadVideos() has been called, do it
        if (isPending) {
            // need to set isPending = false
            loadVideos(false);
            // The replay uses loadCompulsively false, so a cached list is kept and not refetched.
            isPending = false;
        }

        return mFrameLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("YouTubeVideoList", "onResume");

        // Rebinds the visible rows on each resume so they reflect the current contents of the
        // shared list.
        if (mYouTubeVideoAdapter != null) {
            mYouTubeVideoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("YouTubeVideoList", "onPause");

    }

    @Override
    public void onDestroy() {
        Log.d("YouTubeVideoList", "onDestroy");
        super.onDestroy();

        // Releases the ContentVendor instance that getContentVendor obtains with the same key,
        // which was used for the region lookup.
        getContentVendor().deinit();

        if (mYouTubeVideoAdapter != null) {
            // Lets the adapter free its Facebook native ads and other resources before the
            // fragment goes away.
            mYouTubeVideoAdapter.recycleFBAD();
            mYouTubeVideoAdapter.release();
        }

        if (mGtmConfig != null) {
            // Detaches the config listener so a late config update no longer calls into this
            // destroyed fragment.
            mGtmConfig.removeGTMListener(mUpdateGTMConfigListener);
        }
    }

    /**
     * Asks the YouTube API service for its state. A user-recoverable error other than
     * SERVICE_DISABLED shows the library's error dialog, and any other non-success result shows a
     * toast with the result name. It then logs the installed YouTube app's version; if the package
     * is missing, the lookup throws and only an error is logged. Failures never stop onCreate.
     */
    private void checkYouTubeApi() {
        Log.d("YouTubeVideoList", "checkYouTubeApi");

        try {
            YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getContext());
            Log.d("YouTubeVideoList", "result: " + result.toString());

            if (result.isUserRecoverableError()) {
                if (!result.equals(YouTubeInitializationResult.SERVICE_DISABLED)) {
                    result.getErrorDialog(getActivity(), RECOVERY_DIALOG_REQUEST).show();
                }
            } else if (result != YouTubeInitializationResult.SUCCESS) {
                // The result name is put into a formatted string resource, so the toast names the
                // exact initialization failure.
                String errorMessage = String.format(getString(R.string.youtube_error_youtube_player), result.toString());
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // log YouTube app version
        String youtubeVersionCode;
        String youtubeVersionName;
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo("com.google.android.youtube", 0);
            youtubeVersionCode = String.valueOf(packageInfo.versionCode);
            youtubeVersionName = packageInfo.versionName;
            Log.d("YouTubeVideoList", "youtubeVersionCode = " + youtubeVersionCode);
            Log.d("YouTubeVideoList", "youtubeVersionName = " + youtubeVersionName);
        } catch (Exception e) {
            Log.e("YouTubeVideoList", "get YouTube version info error");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("YouTubeVideoList", "onConfigurationChanged");

        // Removes the old root so that only the new layout stays in the frame; initView then adds
        // its decoration to a fresh RecyclerView, so decorations never stack.
        mFrameLayout.removeAllViews();
        initView();
        if (mRecyclerView != null && mYouTubeVideoAdapter != null) {
            mRecyclerView.setAdapter(mYouTubeVideoAdapter);
            mYouTubeVideoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Inflates the list layout, wires the retry button and pull-to-refresh, and picks a layout
     * manager from screen size and orientation. It ends by syncing the retry panel with the
     * current connectivity.
     */
    private void initView() {
        rootView = mInflater.inflate(R.layout.youtube_video_list_view, null, false);
        mFrameLayout.addView(rootView);

        mRecyclerView =  (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mRelativeLayoutRetry = (RelativeLayout) rootView.findViewById(R.id.relative_layout_retry);
        mRetryButton = (RelativeLayout) rootView.findViewById(R.id.retry_button);
        mRetryButton.setOnClickListener(this);
        // The ripple background needs API 21 or higher; older versions get the plain drawable.
        if (Build.VERSION.SDK_INT >= 21) {
            mRetryButton.setBackgroundResource(R.drawable.youtube_retry_button_ripple_selector);
        } else {
            mRetryButton.setBackgroundResource(R.drawable.youtube_retry_button);
        }
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeOnRefreshListener);
        mSwipeRefreshLayout.setEnabled(true);

        // Set Layout Manager
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(mDisplayMetrics);
        // Orientation is judged from the default display's pixel size rather than from the
        // configuration; a display 1920 wide and 1080 high counts as landscape.
        boolean isLandscape = (mDisplayMetrics.widthPixels > mDisplayMetrics.heightPixels) ? true : false;
        // Ratio from MultiWindowUtils; on phones in landscape, the values 1 and 2 force a single
        // column.
        int isMultiWindow = MultiWindowUtils.calculateMultiWindowRatio(getActivity());
        int columnCount = 0;

        // Worked examples: a tablet of 7 inches or more gets 3 columns in landscape and 2 in
        // portrait. A phone in landscape gets 2 unless the ratio is 1 or 2, and a phone in
        // portrait gets 1.
        if (DraftUtils.isTablet(getContext()) && mDeviceInch >= 7) {
            // Use large device
            columnCount = isLandscape ? 3 : 2;
        } else {
            // Use phone or small device
            if (isLandscape) {
                columnCount = isMultiWindow != 1 &&
                        isMultiWindow != 2 ? 2 : 1;
            } else {
                columnCount = 1;
            }
        }

        if (isLandscape) {
            int dividerVertical = getResources().getDimensionPixelSize(R.dimen.youtube_video_list_recyclerview_divider_vertical_landscape);
            int dividerHorizontal = getResources().getDimensionPixelSize(R.dimen.youtube_video_list_recyclerview_divider_horizontal_landscape);
            // Landscape always uses a grid, and a grid with one column lays out like a list.
            mLayoutManager = new GridLayoutManager(getContext(), columnCount); // GridLayoutManager of columnCount == 1 equals LinearLayoutManager
            ((GridLayoutManager)mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
            mRecyclerView.addItemDecoration(new SpacesItemDecoration(dividerVertical, dividerHorizontal, columnCount));
        } else {
            int dividerVertical = getResources().getDimensionPixelSize(R.dimen.youtube_video_list_recyclerview_divider_vertical);
            int dividerHorizontal = getResources().getDimensionPixelSize(R.dimen.youtube_video_list_recyclerview_divider_horizontal);
            // Portrait uses a grid only for tablets. The orientation call that follows casts to
            // LinearLayoutManager, which works for both branches because GridLayoutManager extends
            // it.
            if (columnCount > 1) {
                mLayoutManager = new GridLayoutManager(getContext(), columnCount);
            } else {
                mLayoutManager = new LinearLayoutManager(getContext());
            }
            ((LinearLayoutManager)mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
            mRecyclerView.addItemDecoration(new SpacesItemDecoration(dividerVertical, dividerHorizontal, columnCount));
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
        // Tells RecyclerView that adapter changes do not resize the list view itself, so it can
        // skip a full relayout on item changes.
        mRecyclerView.setHasFixedSize(true);

        // Makes the list fill its parent using the size helper of the detail activity.
        YouTubeVideoDetailActivity.setLayoutSize(mRecyclerView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Passing false only syncs the retry panel and swipe state with connectivity and the
        // cache; it never hides a showing retry panel.
        updateNetworkConnectionState(false);
    }

    /**
     * Every call asks for the instance under the same key, so the region lookup here and the
     * deinit in onDestroy refer to one vendor object.
     */
    private ContentVendor getContentVendor() {
        return ContentVendor.getInstance(getActivity(), "MiniMovie");
    }

    /**
     * Needs a country code before the config loads, because the ad checks triggered by the config
     * listener pass mCountryCode. If the vendor returns null or empty and the activity is still
     * alive, the locale's country is used. If the result stays empty, the next call repeats the
     * lookup.
     */
    private void checkCountryAndGetCacheData() {
        if (mCountryCode == null || mCountryCode.equals("")) {
            getContentVendor().getRegion(new ContentVendor.OnRegionCallback() {
                @Override
                public void onResult(String countryCode) {
                    String rltCountryCode = countryCode;
                    if (rltCountryCode == null || rltCountryCode.equals("")) {
                        if (getActivity()!=null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                            rltCountryCode = getContext().getResources().getConfiguration().locale.getCountry();
                        }
                    }
                    mCountryCode = rltCountryCode;
                    Log.d("YouTubeVideoList", "CountryCode=" + rltCountryCode);

                    // The config load starts only inside the callback, so onUpdateDone always sees
                    // the code that was just resolved.
                    mGtmConfig.loadGTMConfig(mUpdateGTMConfigListener);
                }
            });
        } else {
            mGtmConfig.loadGTMConfig(mUpdateGTMConfigListener);
        }
    }

    /**
     * Asks ADUtils whether ads may show for this country. If so, it hands the configured slots to
     * the adapter first, so incoming ads have places to fill, and requests Google ads only while
     * online. Exceptions are swallowed, so an ad failure never stops the list.
     */
    private void loadGoogleAd(int ADSupplier) {
        try {
            Log.d("YouTubeVideoList", "loadGoogleAd()");
            mIsShowAD = ADUtils.isShowAD(getActivity(), mGtmConfig, mCountryCode, "inspiration");
            Log.d("YouTubeVideoList", "mIsShowAD: " + mIsShowAD);
            if (mIsShowAD) {
                mYouTubeVideoAdapter.setADPositions(mGtmConfig.getInspirationADPositions(), ADSupplier);

                if (ContentManagerUtils.isConnected(getContext())) {
                    GoogleAdManager.getInstance_Inspiration(getActivity()).loadGoogleAd(mGoogleAdListener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same decision and slot setup as loadGoogleAd, but for Facebook ads from the manager that
     * MicroFilmImpl returns for 5. Its request cap is set before each load, and this method has no
     * exception guard.
     */
    private void loadFBAD(int ADSupplier) {
        Log.d("YouTubeVideoList", "loadFBAD()");

        mIsShowAD = ADUtils.isShowAD(getActivity(), mGtmConfig, mCountryCode, "inspiration");
        Log.d("YouTubeVideoList", "mIsShowAD: " + mIsShowAD);
        if (mIsShowAD) {
            mYouTubeVideoAdapter.setADPositions(mGtmConfig.getInspirationADPositions(), ADSupplier);

            if (ContentManagerUtils.isConnected(getContext())) {
                MicroFilmImpl.getFacebookADManager(5).setMaxRequestAdNumber(getContext(),
                        mGtmConfig.getFBADMaxReqNum());
                MicroFilmImpl.getFacebookADManager(5).
                        loadFacebookAD(mFacebookADListener);
            }
        }
    }

    /**
     * Fetches the video list unless the cache makes that unneeded. loadCompulsively true comes
     * from pull-to-refresh and the retry button and always fetches while online. False returns
     * early when the shared list already has videos, and stays silent when offline.
     */
    public void loadVideos(final boolean loadCompulsively) {
        Log.d("YouTubeVideoList", "loadVideos(" + loadCompulsively + ")");

        if (!isInitialized) {
            Log.d("YouTubeVideoList", "YouTubeVideoListFragment is not initialized yet");
            // Parks the request until onCreateView, which replays it.
            isPending = true;
            return;
        }

        // Runs on the UI thread after any queued layout work, because the steps below touch views.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                isSSLHandshakeException = false;

                // Passing true lets a restored connection hide a showing retry panel before the
                // fetch starts.
                if (!updateNetworkConnectionState(true)) { // no network connection
                    // The first offline attempt, usually the automatic one at startup, shows
                    // nothing beyond the retry panel that the state update may have shown.
                    if (mFirstLoad) {
                        mFirstLoad = false;
                        return;
                    }

                    // Press Inspiration Tab will call this
                    if (loadCompulsively) {
                        // Only forced loads tell the user that videos are unavailable offline.
                        Toast.makeText(getContext(), R.string.youtube_video_unavailable_offline, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // no network connection
                    return;
                } else {
                    // have internet connection
                    if (!loadCompulsively && mYouTubeVideoDataArrayList != null && mYouTubeVideoDataArrayList.size() > 0) {
                        // A non-forced load with a cached list stops here, so only forced calls
                        // reach the network.
                        Log.d("YouTubeVideoList", "use cached playlist");
                        return;
                    }
                }

                // The spinner turns on before the task starts, and onPostExecute turns it off for
                // every outcome, including a null result.
                mSwipeRefreshLayout.setRefreshing(true);
                new AsyncTask<Void, Void, List<YouTubeVideoData>>() {
                    @Override
                    protected List<YouTubeVideoData> doInBackground(Void... voids) {

                        try {
                            // A no-op initializer: requests carry only the API key that each call
                            // sets.
                            HttpRequestInitializer httpRequestInitializer = new HttpRequestInitializer() {
                                @Override
                                public void initialize(HttpRequest httpRequest) throws IOException {

                                }
                            };
                            // Builds a new client per load, pointed at the root URL from
                            // YouTubeConstants and named after the app package.
                            YouTube youtube = new YouTube.Builder(transport, jsonFactory, httpRequestInitializer)
                                    .setRootUrl(YouTubeConstants.getRootUrl())
                                    .setApplicationName(getContext().getPackageName())
                                    .build();

                            String channelId = "UCButDDyEx49JFZJWbU7In0A";
                            // A null channel skips the block and reaches the final return null, so
                            // the cached videos stay.
                            Channel channel = getYouTubeChannel(youtube, channelId);

                            if (channel != null) {
                                Log.d("YouTubeVideoList", "channel ID = " + channel.getId());

                                // read playlistId from SharedPreferences, if absent use default value
                                SharedPreferences sp = getContext().getSharedPreferences("youtube_playlists_sharedpref", Context.MODE_PRIVATE);
                                // The stored playlist ID falls back to the default from
                                // YouTubeConstants when no key exists. An empty stored value
                                // returns null, and the "searching_videos" value switches to
                                // search mode.
                                String playlistId = sp.getString("youtube_playlists_sharedpref_id_key", YouTubeConstants.getOfficialAccountFormalPlaylistId());

                                List<String> videoIds = new ArrayList<>();
                                HashMap<String, String> videoNotes = new HashMap<>();
                                isSearchingResult = false;
                                List<PlaylistItem> playlistItemList;
                                if (playlistId.isEmpty()) {
                                    return null;
                                }
                                if (!playlistId.equals("searching_videos")) {
                                    // Checks that the playlist exists; if the API returns no
                                    // playlist, the load ends with null and the cache is kept.
                                    List<Playlist> playlists = getYouTubePlaylistsByChannelId(youtube, channel.getId(), playlistId);
                                    if (playlists == null) {
                                        return null;
                                    }

                                    playlistItemList = getYouTubePlaylistItemsByPlaylistId(youtube, playlistId);
                                    // Keeps only items whose resource kind is a video and records
                                    // each note under its video ID. If a playlist contains the
                                    // same video twice, the ID is added twice and the map keeps
                                    // the later note.
                                    for (PlaylistItem item : playlistItemList) {
                                        if (item.getSnippet().getResourceId().getKind().equals("youtube#video")) {
                                            videoIds.add(item.getSnippet().getResourceId().getVideoId());
                                            videoNotes.put(item.getSnippet().getResourceId().getVideoId(), item.getContentDetails().getNote());
                                        }
                                    }
                                } else {
                                    // A query equal to the submit-string resource yields just the
                                    // one video ID from resources instead of a search.
                                    // isSearchingResult stays false, so no toast and no ID file
                                    // follow.
                                    if (searchParameterQ != null && searchParameterQ.equalsIgnoreCase(getContext().getResources().getString(R.string.copy_youtube_playlist_submit_string))) {
                                        videoIds.add(getContext().getResources().getString(R.string.copy_youtube_playlist_submit_video_id));
                                        videoNotes.put(getContext().getResources().getString(R.string.copy_youtube_playlist_submit_video_id), "searching_videos");
                                    } else {
                                        isSearchingResult = true;

                                        // searchYouTubeVideoItems has already fetched every page;
                                        // the loop below only caps how many IDs go on.
                                        List<SearchResult> searchResults = searchYouTubeVideoItems(youtube);
                                        for (SearchResult r : searchResults) {
                                            videoIds.add(r.getId().getVideoId());
                                            videoNotes.put(r.getId().getVideoId(), "searching_videos");

                                            // keep at most 500 search results
                                            if (videoIds.size() >= 500) {
                                                // The check follows the add, so the list stops at
                                                // exactly 500 IDs; for example, 730 results give 500
                                                // IDs.
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Fetches full details for the collected IDs; only public videos
                                // come back.
                                return getYouTubeVideoListsByVideoIds(youtube, videoIds, videoNotes);
                            }
                        } catch (javax.net.ssl.SSLHandshakeException e) {
                            e.printStackTrace();
                            // Recorded so that onPostExecute shows the retry panel when there is
                            // no cache.
                            isSSLHandshakeException = true;
                        } catch (GooglePlayServicesAvailabilityIOException playServicesAvailabilityException) {
                            Log.e("YouTubeVideoList", playServicesAvailabilityException.toString());

                            // Called from the worker thread; that method posts the dialog to the
                            // UI thread.
                            showGooglePlayServicesAvailabilityErrorDialog(playServicesAvailabilityException.getConnectionStatusCode());
                        } catch (UserRecoverableAuthIOException userRecoverableException) {
                            Log.e("YouTubeVideoList", userRecoverableException.toString());

                            // Starts the recovery intent carried by the exception, under request
                            // code 3.
                            startActivityForResult(userRecoverableException.getIntent(), REQUEST_PLAY_SERVICE_RECOVERABLE_ERROR);
                        } catch (HttpResponseException e) {
                            e.printStackTrace();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Every failure path and a missing channel end here with null.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(List<YouTubeVideoData> videos) {
                        // The shared list is refilled here, on the UI thread, right before the
                        // adapter is notified. A null result keeps the cached videos, and still
                        // clears the red dot and stops the spinner.
                        clearInspirationTabIcon();

                        if (videos != null) {
                            mYouTubeVideoDataArrayList.clear();
                            mYouTubeVideoDataArrayList.addAll(videos);
                        }

                        if (mYouTubeVideoAdapter != null) {
                            mYouTubeVideoAdapter.notifyDataSetChanged();
                        }

                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }

                        // On success the toast names the result count and the query when there is
                        // one. With no results, a toast appears only when a query was set. The ID
                        // file is written in both cases, so an empty search still produces that
                        // day's file with no lines.
                        if (isSearchingResult) {
                            if (getContext() != null && mYouTubeVideoDataArrayList != null && mYouTubeVideoDataArrayList.size() > 0) {
                                Log.d("YouTubeVideoList", "searchResults = Retrieve " + mYouTubeVideoDataArrayList.size() + " results by searching with: " + searchParameterQ);
                                if (searchParameterQ != null) {
                                    Toast.makeText(getContext(), "Retrieve " + mYouTubeVideoDataArrayList.size() + " results by searching with: " + searchParameterQ, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getContext(), "Retrieve " + mYouTubeVideoDataArrayList.size() + " results by searching", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Log.e("YouTubeVideoList", "Can't retrieve any result by searching with: " + searchParameterQ);
                                if (searchParameterQ != null) {
                                    Toast.makeText(getContext(), "Can't retrieve any result by searching", Toast.LENGTH_LONG).show();
                                }
                            }
                            outputSearchingResult();
                        }

                        // Only an SSL handshake failure refreshes the retry panel here; other
                        // failures leave the current view as it is.
                        if (isSSLHandshakeException) {
                            // show the retry layout if needed
                            updateNetworkConnectionState(false);
                        }
                    }
                }.execute((Void) null);
            }
        });
    }

    /**
     * Asks only for the item IDs. It returns the first channel, or null when the API returns none
     * or an empty list.
     */
    private Channel getYouTubeChannel(YouTube youtube, String channelId) throws IOException {
        ChannelListResponse channelListResponse = youtube.channels().list("snippet")
                .setId(channelId)
                .setKey(YouTubeConstants.getApiKeyWithoutSHA1())
                .setFields("items(id)")
                .execute();
        List<Channel> channelList = channelListResponse.getItems();

        if (channelList == null || channelList.isEmpty()) {
            Log.e("YouTubeVideoList", "Can't find a channel with channelId: " + channelId);
            return null;
        } else {
            Log.d("YouTubeVideoList", "channelList = " + channelList.toString());
        }
        return channelList.get(0);
    }

    /**
     * The lookup goes by playlist ID; channelId appears only in the error log. It returns null
     * when no playlist matches, and the titles and descriptions are fetched only for logging.
     */
    private List<Playlist> getYouTubePlaylistsByChannelId(YouTube youtube, String channelId, String playlistId) throws IOException {
        PlaylistListResponse playlistListResponse = youtube.playlists().list("snippet")
                .setId(playlistId)
                .setKey(YouTubeConstants.getApiKeyWithoutSHA1())
                .setFields("pageInfo(totalResults),items(id,snippet(title,description,localized(title,description)))")
                .execute();
        List<Playlist> playlists = playlistListResponse.getItems();

        if (playlists == null || playlists.isEmpty()) {
            Log.e("YouTubeVideoList", "Can't find a playlist with channelId: " + channelId);
            return null;
        } else {
            Log.d("YouTubeVideoList", "playlists = " + playlists.toString());
            for (int i=0; i<playlists.size(); i++) {
                Log.d("YouTubeVideoList", "playlist[" + i + "].id = " + playlists.get(i).getId());
                Log.d("YouTubeVideoList", "playlist[" + i + "].title = " + playlists.get(i).getSnippet().getTitle());
                Log.d("YouTubeVideoList", "playlist[" + i + "].description = " + playlists.get(i).getSnippet().getDescription());
            }
        }
        return playlists;
    }

    /**
     * Pages through the whole playlist at 50 items per request, starting with an empty token and
     * stopping when the response has no next token. For example, 120 items take 3 requests
     * returning 50, 50 and 20. An empty playlist returns an empty list, not null.
     */
    public static List<PlaylistItem> getYouTubePlaylistItemsByPlaylistId(YouTube youtube, String playlistId) throws IOException {
        String nextToken = "";
        List<PlaylistItem> playlistItemList = new ArrayList<>();
        YouTube.PlaylistItems.List playlistItemRequest = youtube.playlistItems().list("snippet,contentDetails")
                .setPlaylistId(playlistId)
                .setKey(YouTubeConstants.getApiKeyWithoutSHA1())
                .setMaxResults(50L) // Maximum value is 50.
                .setFields("nextPageToken,pageInfo(totalResults),items(snippet(resourceId),contentDetails(videoId,note))");

        // fetch all pages of the playlist
        while (nextToken != null) {
            playlistItemRequest.setPageToken(nextToken);
            PlaylistItemListResponse playlistItemResult = playlistItemRequest.execute();
            playlistItemList.addAll(playlistItemResult.getItems());

            nextToken = playlistItemResult.getNextPageToken();
        }

        if (playlistItemList.isEmpty()) {
            Log.e("YouTubeVideoList", "Can't find a playlistItems with playlistId: " + playlistId);
        }

        return playlistItemList;
    }

    /**
     * Runs a video search with the current order, developer flag and query, then fetches every
     * page until no next token remains. Without a query it sends no q parameter. It returns the
     * full result list, which may be empty.
     */
    private List<SearchResult> searchYouTubeVideoItems(YouTube youtube) throws IOException {
        Log.d("YouTubeVideoList", "searchYouTubeVideoItems");
        String nextToken = "";
        Log.d("YouTubeVideoList", "searchParameterQ: " + searchParameterQ);
        Log.d("YouTubeVideoList", "isForDeveloper: " + isForDeveloper);
        Log.d("YouTubeVideoList", "orderedBy: " + orderedBy);

        List<SearchResult> searchResults = new ArrayList<>();
        YouTube.Search.List searchItemRequest = youtube.search().list("snippet")
                .setType("video")
                .setOrder(orderedBy)
                .setKey(YouTubeConstants.getApiKeyWithoutSHA1())
                .setMaxResults(50L) // Maximum value is 50.
                .setFields("nextPageToken,pageInfo(totalResults),items(id,snippet(title))");

        // The flag is only ever set to true on the request; when isForDeveloper is false, the
        // parameter is left unset.
        if (isForDeveloper) {
            searchItemRequest.setForDeveloper(true);
        }

        if (searchParameterQ != null && !searchParameterQ.isEmpty()) {
            searchItemRequest.setQ(searchParameterQ);
        }

        // fetch all pages of the search result
        while (nextToken != null) {
            searchItemRequest.setPageToken(nextToken);
            SearchListResponse searchListResponse = searchItemRequest.execute();
            searchResults.addAll(searchListResponse.getItems());

            nextToken = searchListResponse.getNextPageToken();
        }

        if (searchResults.isEmpty()) {
            Log.e("YouTubeVideoList", "Can't retrieve any result by searching with: " + searchParameterQ);
        } else {
            Log.d("YouTubeVideoList", "searchResults = " + searchResults.toString());
        }
        // Logs the video ID of each result for debugging; the list itself is returned unchanged.
        for (int i=0; i<searchResults.size(); i++) {
            String videoId = searchResults.get(i).getId().getVideoId();
            Log.d("YouTubeVideoList", "searchResults[" + i + "].id.videoId = " + videoId);
        }

        return searchResults;
    }

    /**
     * Fetches details in batches of at most 50 IDs per videos.list call into a new list, which
     * onPostExecute hands to the shared static list that the adapter was built on. Returns an
     * empty list when no video survives the filter.
     */
    private List<YouTubeVideoData> getYouTubeVideoListsByVideoIds(YouTube youtube, List<String> videoIds, HashMap<String, String> videoNotes) throws IOException {
        // The detail requests go through the parts id, snippet, status and statistics for each
        // batch of IDs passed in.
        Log.d("YouTubeVideoList", "getYouTubeVideoListsByVideoIds, videoIds.size() = " + videoIds.size());
        VideoListResponse videoListResponse;
        // Worked example: 120 IDs give 120 / 50 + 1 = 3 batches, covering index ranges 0–50,
        // 50–100 and 100–120.
        int separateTimes = (videoIds.size() / 50) + 1;
        int startIndex;
        int endIndex;
        List<YouTubeVideoData> videoDataList = new ArrayList<>();

        // Separate video IDs to 50 videos each time due to YouTube API limitation
        for (int t=0; t<separateTimes; t++) {
            if (t == 0) {
                startIndex = 0;
            } else {
                startIndex = t * 50;
            }
            // A batch takes 50 IDs while more than 50 remain from startIndex, otherwise everything
            // left up to the end of the list.
            if (videoIds.size() - startIndex > 50) {
                endIndex = startIndex + 50;
            } else {
                endIndex = videoIds.size();
            }

            // The batch IDs are joined with commas into one id parameter, which keeps each request
            // within the 50-ID limit of the API.
            videoListResponse = youtube.videos().list("id,snippet,status,statistics")
                    .setId(TextUtils.join(",", videoIds.subList(startIndex, endIndex)))
                    .setKey(YouTubeConstants.getApiKeyWithoutSHA1())
                    .setFields("nextPageToken,pageInfo(totalResults),items(id,snippet(title,channelTitle,description,thumbnails(high),publishedAt,tags),status(privacyStatus),statistics)")
                    .execute();

            // If any batch request throws, nothing is returned and the previously cached videos
            // stay in place.
            List<Video> videoList = videoListResponse.getItems();
            String videoNote = "";
            for (Video video : videoList) {
                // Only videos whose privacy status is "public" are kept; private and unlisted ones
                // are dropped silently.
                if ("public".equals(video.getStatus().getPrivacyStatus())) {
                    // Reset for each video, so a video without a recorded note gets an empty
                    // string and not the previous video's note.
                    videoNote = "";
                    // get note key from videoNotes
                    Iterator iterator = videoNotes.keySet().iterator();
                    // A linear scan for the key equal to the video's ID, which gives the same
                    // result as a direct map lookup.
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        if (key.equals(video.getId())) {
                            videoNote = videoNotes.get(key);
                            break;
                        }
                    }

                    // The note travels with the video data; outputSearchingResult later parses it
                    // for type and name.
                    YouTubeVideoData videoData = new YouTubeVideoData(video, videoNote);
                    videoDataList.add(videoData);
                }
            }
        }

        if (videoDataList.isEmpty()) {
            Log.e("YouTubeVideoList", "Can't find a videoLists with videoIds: " + videoIds);
        }

        return videoDataList;
    }

    /**
     * Can be called from the load task's worker thread, so the dialog is built and shown via
     * runOnUiThread, with request code 4 for the result.
     */
    private void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, getActivity(), REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        });
    }

    /**
     * Returns false and shows the dialog only for user-recoverable errors. A success, or an error
     * the user cannot resolve, returns true.
     */
    private boolean checkGooglePlayServicesAvailable() {
        final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.retry_button:
                // The retry button forces a reload, then requests ads again from the config values
                // already held; it does not reload the config.
                loadVideos(true);

                int AdSupplier = mGtmConfig.getInspirationADSupplier();
                Log.d("YouTubeVideoList", "ADSupplier: " + AdSupplier);

                if (AdSupplier == 102) {
                    GoogleAdManager.getInstance_Inspiration(getActivity()).setGoogleAdMaxNum(mGtmConfig.getGoogleADMaxReqNum());
                    loadGoogleAd(AdSupplier);
                } else if (AdSupplier == 101) {
                    loadFBAD(AdSupplier);
                }
                break;
        }
    }

    /**
     *  @param forceRefreshing
     *         true: mRelativeLayoutRetry shouldn't be displayed, force refreshing mSwipeRefreshLayout
     *         false: only switch mSwipeRefreshLayout state
     */
    private boolean updateNetworkConnectionState(boolean forceRefreshing) {
        // Starts as true; if a step below throws after the flag was cleared, the caught exception
        // leaves it false.
        boolean isConnected = true; // default: assume network connection is available
        try {
            // An SSL handshake failure from the last load counts as no connection, even when the
            // network is up.
            if (!ContentManagerUtils.isConnected(getContext()) || isSSLHandshakeException) {
                Log.d("YouTubeVideoList", "no network connection");
                if (isSSLHandshakeException) {
                    Log.d("YouTubeVideoList", "caused by SSLHandshakeException");
                }
                mSwipeRefreshLayout.setRefreshing(false);
                isConnected = false;
                // With a cached list, the list stays usable and pull-to-refresh stays on. Without
                // one, pull-to-refresh is disabled and the retry panel takes over.
                if (mYouTubeVideoDataArrayList != null && mYouTubeVideoDataArrayList.size() > 0) {
                    // always display cache data as priority
                    mSwipeRefreshLayout.setEnabled(true);
                    mRelativeLayoutRetry.setVisibility(View.GONE);
                    isRetryButtonVisible = false;
                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                    mRelativeLayoutRetry.setVisibility(View.VISIBLE);
                    isRetryButtonVisible = true;
                }
            } else {
                // Online with the retry panel showing: a forced call hides the panel and turns
                // refresh back on, and a non-forced call keeps the panel showing with refresh
                // disabled.
                if (isRetryButtonVisible && forceRefreshing) {
                    mSwipeRefreshLayout.setEnabled(true);
                    mRelativeLayoutRetry.setVisibility(View.GONE);
                    isRetryButtonVisible = false;
                } else if (isRetryButtonVisible) {
                    mSwipeRefreshLayout.setEnabled(false);
                    mRelativeLayoutRetry.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Callers use false to stop before fetching; loadVideos returns early on it.
        return isConnected;
    }

    /**
     * Scrolls only when the views exist and the list has entries, so calls before onCreateView or
     * with an empty list do nothing.
     */
    public void scrollVideoListToTop() {
        try {
            if (isInitialized && mRecyclerView != null && mYouTubeVideoAdapter != null && mYouTubeVideoDataArrayList != null && mYouTubeVideoDataArrayList.size() > 0) {
                Log.d("YouTubeVideoList", "scrollVideoListToTop");
                mRecyclerView.smoothScrollToPosition(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after every load. If the red-dot flag is set, it is cleared on a background thread with
     * apply. Then, if the host is a live TabMainActivity, updateInspirationTabIcon(true) is called
     * on it.
     */
    private void clearInspirationTabIcon() {
        Log.d("YouTubeVideoList", "clearInspirationTabIcon");
        Activity activity = getActivity();
        if (activity != null) {
            try {
                final SharedPreferences sp = activity.getSharedPreferences("youtube_playlists_sharedpref", Context.MODE_PRIVATE);
                boolean isShowRedDot = sp.getBoolean("youtube_playlists_sharedpref_red_dot_key", false);
                if(isShowRedDot) {
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putBoolean("youtube_playlists_sharedpref_red_dot_key", false);
                                editor.apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    t.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()
                && activity instanceof TabMainActivity) {
            ((TabMainActivity) activity).updateInspirationTabIcon(true);
        }
    }

    /**
     * Writes the IDs of the current list to a text file named after today's date, on a background
     * thread. On API 23 and higher, nothing is written without storage permission.
     */
    private void outputSearchingResult() {
        Log.d("YouTubeVideoList", "outputSearchingResult()");
        try {
            if (getActivity() != null) {
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    if (!PermissionCheck.HasStoragePermission(getActivity())) {
                        Log.e("YouTubeVideoList", "doesn't have WRITE_EXTERNAL_STORAGE permission, return");
                        return;
                    }
                }

                Thread t = new Thread() {
                    public void run() {
                        // Write all retrieved YouTube video Ids in a new file
                        Context context = getActivity().getApplicationContext();
                        // Skips writing entirely when Util.storageStateCheck rejects the storage
                        // state; the media scan broadcast below is skipped as well.
                        if (Util.storageStateCheck(context)) {
                            File dir = new File(MicroFilmImpl.mSavePath + "InspirationVideos/");
                            dir.mkdirs();

                            // One file per day; FileOutputStream without append truncates, so a
                            // second search on the same day replaces that day's file.
                            SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd");
                            String filename = MicroFilmImpl.mSavePath + "InspirationVideos/" + mSdf.format(new Date()) + ".txt";

                            FileOutputStream stream = null;
                            try {
                                stream = new FileOutputStream(filename);
                                if (mYouTubeVideoDataArrayList != null && mYouTubeVideoDataArrayList.size() > 0) {
                                    String videoTag = "";
                                    String videoType = "";
                                    String videoName = "";
                                    String[] noteStrings;
                                    String[] split;
                                    for (int i = 0; i < mYouTubeVideoDataArrayList.size(); i++) {
                                        videoTag = mYouTubeVideoDataArrayList.get(i).getNote();

                                        // Worked example: the note "#type:Travel;#name:Beach"
                                        // splits into two entries, giving type "Travel" and name
                                        // "Beach".
                                        noteStrings = videoTag.split(";");
                                        if (noteStrings != null) {
                                            for (int j = 0; j < noteStrings.length; j++) {
                                                split = noteStrings[j].split(":");

                                                // Only entries with exactly one colon count, so
                                                // "#name:a:b" splits into three parts and is
                                                // ignored. Keys are trimmed, but values are kept as
                                                // written.
                                                if (split != null && split.length == 2) {
                                                    switch (split[0].trim()) {
                                                        case "#type":
                                                            videoType = split[1];
                                                            break;
                                                        case "#name":
                                                            videoName = split[1];
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                        // Each line holds the watch-page URL for the video ID, two
                                        // spaces, then the type, a colon and the name.
                                        stream.write(("https://www.youtube.com/watch?v=" + mYouTubeVideoDataArrayList.get(i).getId() + "  " + videoType + ": " + videoName + "\n").getBytes());
                                    }
                                }
                            } catch (Exception localException) {
                                localException.printStackTrace();
                            } finally {
                                if (stream != null) {
                                    try {
                                        stream.close();
                                    } catch (Exception localException) {
                                        localException.printStackTrace();
                                    }
                                }
                            }

                            // Let MediaScanner know about the new file.
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + MicroFilmImpl.mSavePath + "InspirationVideos/")));
                        }
                    }
                };

                t.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the query in a static field, so it applies to every instance. It takes effect on the
     * next fetch while the stored playlist ID is the search sentinel.
     */
    public void setSearchParameterQ(String content) {
        try {
            Log.d("YouTubeVideoList", "setSearchParameterQ(" + content + ")");
            searchParameterQ = content;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSearchParameterQ() {
        return searchParameterQ;
    }

    /**
     * Returns the live map held at the time of the call; the next config update replaces the
     * field, not the contents of that map.
     */
    public static HashMap<String, String> getYouTubePlaylistsId() {
        return youTubePlaylistsId;
    }

    public static HashMap<String, String> getYouTubeThemeVersion() {
        return youTubeThemeVersion;
    }

    public static HashMap<String, String> getYouTubeSlideshowVersion() {
        return youTubeSlideshowVersion;
    }

    /**
     * Read on the next search; false leaves the developer parameter unset.
     */
    public void setIsForDeveloper(boolean value) {
        isForDeveloper = value;
    }

    /**
     * Returns the static list object itself, so changes a caller makes to it alter the accepted
     * order values.
     */
    public static List<String> getOrderedByList() {
        return YOUTUBE_SEARCH_RESULT_ORDERED_BY;
    }

    /**
     * Passed unchecked to setOrder on the next search; values outside getOrderedByList are sent to
     * the API as given.
     */
    public void setOrderedBy(String item) {
        orderedBy = item;
    }

    /**
     * Pull-to-refresh forces a reload, then requests ads again for the supplier in the config
     * currently held.
     */
    protected SwipeRefreshLayout.OnRefreshListener mSwipeOnRefreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadVideos(true);
                    int AdSupplier = mGtmConfig.getInspirationADSupplier();
                    Log.d("YouTubeVideoList", "ADSupplier: " + AdSupplier);

                    if (AdSupplier == 102) {
                        loadGoogleAd(AdSupplier);
                    } else if (AdSupplier == 101) {
                        loadFBAD(AdSupplier);
                    }
                }
            };
}
