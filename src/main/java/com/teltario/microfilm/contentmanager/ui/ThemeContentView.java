/*
 * Presents theme content as a vertical list that toggles between items offered by the server and
 * items already downloaded, by swapping which inherited adapter the RecyclerView uses. The view is
 * built inside a FrameLayout root by initView, with the server adapter attached first and a posted
 * task that shows the spinner and runs checkCountryAndGetCacheData. mTabMode records the active
 * tab and steers checkNoItems, onResume and the rebuild after a configuration change. Cached lists
 * arrive through mGetCacheListCallback, and vendor refreshes arrive through mUpdateListCallback.
 */
package com.teltario.microfilm.contentmanager.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.contentmanager.app.ContentCenterActivity;
import com.teltario.microfilm.contentmanager.data.ContentDate;
import com.teltario.microfilm.contentmanager.util.ContentUtils;
import com.teltario.microfilm.contentmanager.util.DownloadUtils;

public class ThemeContentView extends ContentView {
    // 0 = server list, 1 = downloaded (local) list
    private int mTabMode = 0;
    /**
     * Largest last-visible list position observed; Math.max in getMaxVisibleItemPosition keeps it
     * from decreasing.
     */
    private int maxPosition = 0;

    /**
     * Set from getActivity() in onCreate and onCreateView, and nulled in onDestroyView.
     */
    private Activity mActivity;
    private Context mContext;

    private FrameLayout mFrameLayout;
    private RecyclerView mRecyclerView;
    /**
     * Always a LinearLayoutManager once initView runs, which the casts in initView and
     * getMaxVisibleItemPosition rely on.
     */
    private android.support.v7.widget.RecyclerView.LayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mThemeLayout;
    private TextView mLocalMode, mServerMode, mNoItems;

    /**
     * Creates an instance with no arguments; the tab mode starts at the server list.
     */
    public static ThemeContentView newInstance() {
        ThemeContentView fragment = new ThemeContentView();
        return fragment;
    }

    /**
     * Kept public and parameterless because the framework re-instantiates fragments with it.
     */
    public ThemeContentView() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ThemeContentView", "onCreate");
        mActivity = getActivity();
        mContext = getActivity();
        // Marks the content adapter as serving "Theme" items; this page uses id 0, while the
        // Slideshow page uses 1.
        mRecyclerViewContentAdapter.setContentType("Theme");
        setPageId(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ThemeContentView", "onCreateView");
        mActivity = getActivity();
        mContext = getActivity();
        // The FrameLayout stays the fragment's view for its lifetime, while its inflated child can
        // be thrown away and rebuilt.
        mFrameLayout = new FrameLayout(mContext);
        initView();
        mRecyclerView.setAdapter(mRecyclerViewContentAdapter);
        // Runs after attachment on the UI thread, so the spinner shows while the cached theme list
        // loads.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                checkCountryAndGetCacheData();
            }
        });
        return mFrameLayout;
    }

    @Override
    protected void initView() {
        // Inflated without a parent and added manually; the buttons start styled for the server
        // tab, and onConfigurationChanged corrects them afterward.
        mThemeLayout = mInflater.inflate(R.layout.asus_cmcloud_theme_content_view, null, false);
        mFrameLayout.addView(mThemeLayout);

        mServerMode = (TextView) mThemeLayout.findViewById(R.id.server_mode);
        // Ripple backgrounds need API 21; earlier versions fall back to a plain colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mServerMode.setBackground(getResources()
                    .getDrawable(R.drawable.content_cardview_mode_selected_ripple_selector));
        } else {
            mServerMode.setBackgroundResource(R.color.content_cardview_mode_selected_background_color);
        }
        mServerMode.setOnClickListener(mServerModeOnClickListener);

        mLocalMode = (TextView) mThemeLayout.findViewById(R.id.local_mode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLocalMode.setBackground(getResources()
                    .getDrawable(R.drawable.content_cardview_mode_not_selected_ripple_selector));
        } else {
            mLocalMode.setBackgroundResource(R.color.content_cardview_mode_not_selected_background_color);
        }
        mLocalMode.setOnClickListener(mLocalModeOnClickListener);

        mSwipeRefreshLayout = (SwipeRefreshLayout) mThemeLayout.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeOnRefreshListener);

        mNoItems = (TextView) mThemeLayout.findViewById(R.id.no_items_text);
        mRecyclerView = (RecyclerView) mThemeLayout.findViewById(R.id.my_recycler_view);
        // Each call creates a new layout manager, so the previous scroll position is not kept.
        mLayoutManager = new LinearLayoutManager(mContext);
        ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ThemeContentView", "onResume");
        // Resumes and redraws only the adapter shown by the current tab; onPause pauses both
        // adapters.
        if (mTabMode == 0) {
            if (mRecyclerViewContentAdapter != null) {
                mRecyclerViewContentAdapter.onResume();
                mRecyclerViewContentAdapter.notifyDataSetChanged();
            }
        } else {
            if (mRecyclerViewDownloadedAdapter != null) {
                mRecyclerViewDownloadedAdapter.onResume();
                mRecyclerViewDownloadedAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("ThemeContentView","onConfigurationChanged LANDSCAPE");
        } else {
            Log.d("ThemeContentView","onConfigurationChanged PORTRAIT");
        }
        // Clears and re-inflates so the new orientation's layout is used, then restores the tab,
        // which also reattaches the right adapter to the new RecyclerView.
        mFrameLayout.removeAllViews();
        initView();
        if (mTabMode == 0) {
            setServerLayout();
        } else {
            setLocalLayout();
        }
    }

    @Override
    protected void getCacheContentList() {
        Log.d("ThemeContentView", "getCacheContentList: Theme");
        // Queues a request for cached theme data on ContentCenterActivity, which answers through
        // mGetCacheListCallback.
        ContentDate mContentDate = new ContentDate(mGetCacheListCallback, "Theme");
        ContentCenterActivity.insertArrayList(mContentDate);
    }

    @Override
    protected void checkNoItems(){
        // Null and empty lists are treated alike. For example, a downloaded list of 0 entries
        // shows the empty text, while 1 or more entries hide it.
        if(mTabMode == 0) {
            if (contentInfoArrayList != null && contentInfoArrayList.size() > 0) {
                mNoItems.setVisibility(View.GONE);
            } else {
                mNoItems.setVisibility(View.VISIBLE);
            }
        }else{
            if (downloadedInfoArrayList != null && downloadedInfoArrayList.size() > 0) {
                mNoItems.setVisibility(View.GONE);
            } else {
                mNoItems.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void updateDownloadedList(){
        // Reloads downloaded theme entries on each call, before checkNoItems, which depends on the
        // new value.
        downloadedInfoArrayList = DownloadUtils.queryDownloadList(mContext, "Theme", null);
        checkNoItems();
        mRecyclerViewDownloadedAdapter.swapList(downloadedInfoArrayList);
        // Set again on every call because another adapter may be attached.
        mRecyclerView.setAdapter(mRecyclerViewDownloadedAdapter);
        mRecyclerViewDownloadedAdapter.notifyDataSetChanged();
    }

    @Override
    protected void setServerLayout(){
        // Assigned first so that checkNoItems examines contentInfoArrayList.
        mTabMode = 0;

        // Refresh by swipe is allowed only in this tab.
        mSwipeRefreshLayout.setEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mServerMode.setBackground(getResources()
                    .getDrawable(R.drawable.content_cardview_mode_selected_ripple_selector));
        } else {
            mServerMode.setBackgroundResource(R.color.content_cardview_mode_selected_background_color);
        }
        int color = mContext.getResources().getColor(R.color.content_cardview_mode_selected_text_color);
        mServerMode.setTextColor(color);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLocalMode.setBackground(getResources()
                    .getDrawable(R.drawable.content_cardview_mode_not_selected_ripple_selector));
        } else {
            mLocalMode.setBackgroundResource(R.color.content_cardview_mode_not_selected_background_color);
        }
        color = mContext.getResources().getColor(R.color.content_cardview_mode_not_selected_text_color);
        mLocalMode.setTextColor(color);

        // Runs after the tab switch, so the empty text reflects the server list.
        checkNoItems();
        // Restores the content adapter that setLocalLayout replaced.
        mRecyclerView.setAdapter(mRecyclerViewContentAdapter);
        mRecyclerViewContentAdapter.notifyDataSetChanged();
    }

    @Override
    protected void setLocalLayout(){
        mTabMode = 1;

        // Cancels a visible spinner before disabling swipe, because disabling does not stop it.
        mSwipeRefreshLayout.setRefreshing(false);
        mSwipeRefreshLayout.setEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLocalMode.setBackground(getResources()
                    .getDrawable(R.drawable.content_cardview_mode_selected_ripple_selector));
        } else {
            mLocalMode.setBackgroundResource(R.color.content_cardview_mode_selected_background_color);
        }
        int color = mContext.getResources().getColor(R.color.content_cardview_mode_selected_text_color);
        mLocalMode.setTextColor(color);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mServerMode.setBackground(getResources()
                    .getDrawable(R.drawable.content_cardview_mode_not_selected_ripple_selector));
        } else {
            mServerMode.setBackgroundResource(R.color.content_cardview_mode_not_selected_background_color);
        }
        color = mContext.getResources().getColor(R.color.content_cardview_mode_not_selected_text_color);
        mServerMode.setTextColor(color);
        // Ends by loading and attaching the downloaded list, so switching tabs always shows fresh
        // local data.
        updateDownloadedList();
    }

    @Override
    protected void getCDNContentList(){
        // Executes on the UI thread; it runs a connectivity check with mCallback, then requests
        // the theme list from the content vendor, with results delivered to mUpdateListCallback.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                Log.d("ThemeContentView", "ContentVendor updateList: Theme");
                mSwipeRefreshLayout.setRefreshing(true);
                ContentUtils.testVimeoConnection(mCallback);
                ContentCenterActivity.getContentVendor().getList("Theme", mUpdateListCallback, true);
            }
        });
    }

    @Override
    protected void stopRefreshAnimation(){
        // Posting lets callers on any thread stop the spinner, since the change happens on the UI
        // thread.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("ThemeContentView", "onDestroyView");

        // Guards against views that were never created.
        if (mFrameLayout != null) {
            mFrameLayout.removeAllViews();
        }
        if (mRecyclerView != null) {
            mRecyclerView.removeAllViews();
        }
        // Clears the activity references when the view hierarchy goes away.
        mActivity = null;
        mContext = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("ThemeContentView","onPause");
        // Pauses both adapters, not only the one shown.
        if (mRecyclerViewContentAdapter != null) {
            mRecyclerViewContentAdapter.onPause();
        }
        if (mRecyclerViewDownloadedAdapter != null) {
            mRecyclerViewDownloadedAdapter.onPause();
        }
    }

    @Override
    public void getMaxVisibleItemPosition() {
        // When nothing is visible, the -1 result leaves the stored value unchanged. For example, 4
        // followed by 9 becomes 9, and that value is passed on as the theme maximum.
        maxPosition = Math.max(maxPosition,
                ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition());
        ((ContentCenterActivity) mActivity).setThemeMaxPosition(maxPosition);
    }
}
