/*
 * Shows VideoShow content in a vertical RecyclerView with two tabs: a server tab backed by
 * mRecyclerViewContentAdapter and a local tab backed by mRecyclerViewDownloadedAdapter. onCreate
 * captures the activity as the context and tags the content adapter; onCreateView builds the
 * layout inside a FrameLayout and then posts a refresh that starts the cached-data load. mTabMode
 * is the shared state that decides which adapter, list and no-items check are active, and
 * onResume, checkNoItems and onConfigurationChanged all branch on it. The server list is refreshed
 * through getCDNContentList, and the local list is re-queried from DownloadUtils on each switch to
 * the local tab.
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

/**
 * Most fields and callbacks used here (adapters, lists, listeners, mInflater) are inherited from
 * ContentView, which this class fills in for the VideoShow type.
 */
public class VideoshowContentView extends ContentView {

    /**
     * For recyclerView
     */
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    private TextView mServerMode;
    private TextView mLocalMode;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mNoItems;

    /**
     * views
     */
    private View mVideoshowLayout;
    private FrameLayout mFrameLayout;

    // 0: server tab, 1: local tab
    private int mTabMode = 0;

    /**
     * Highest last-visible row index seen so far; it only ever grows and is pushed to the activity
     * by getMaxVisibleItemPosition.
     */
    private int maxPosition = 0;
    private Activity mActivity;
    /**
     * Same object as mActivity, assigned in onCreate, so initView and the layout setters depend on
     * onCreate having run first.
     */
    private Context mContext;

    private boolean move = false;
    private int mIndex = 0;

    /**
     * Create a new instance of this view.
     */
    public static VideoshowContentView newInstance() {
        return new VideoshowContentView();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("VideoshowContentView", "onCreate");

        mActivity = getActivity();
        mContext = mActivity;
        // The "VideoShow" key must match the type string used for the cache request, the download
        // query and the vendor list request below.
        mRecyclerViewContentAdapter.setContentType("VideoShow");
        setPageId(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("VideoshowContentView", "onCreateView");

        // Create a new Frame Layout
        mFrameLayout = new FrameLayout(mContext);

        /**
         * Create views
         */
        initView();

        // The server adapter is attached first because mTabMode starts at 0 (server tab).
        mRecyclerView.setAdapter(mRecyclerViewContentAdapter);

        // Posting defers the work until the refresh layout is attached, so the spinner actually
        // appears while checkCountryAndGetCacheData runs.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                checkCountryAndGetCacheData();
            }
        });

        return mFrameLayout;
    }

    /**
     * Initial Views
     */
    @Override
    protected void initView() {
        // mFrameLayout must already exist, since the inflated layout is added to it;
        // onConfigurationChanged empties it before calling this again so the layout is not stacked
        // twice.
        mVideoshowLayout = mInflater.inflate(R.layout.asus_cmcloud_slideshow_content_view,
                null, false);

        mFrameLayout.addView(mVideoshowLayout);

        mServerMode = (TextView) mVideoshowLayout.findViewById(R.id.server_mode);
        // API 21 and later get a ripple drawable, older versions a flat color; this always draws
        // the server tab as selected, so a caller in the local tab must restyle afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mServerMode.setBackground(getResources().getDrawable(
                  R.drawable.content_cardview_mode_selected_ripple_selector));
        } else {
            mServerMode.setBackgroundResource(R.color.content_cardview_mode_selected_background_color);
        }
        mServerMode.setOnClickListener(mServerModeOnClickListener);

        mLocalMode = (TextView) mVideoshowLayout.findViewById(R.id.local_mode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLocalMode.setBackground(getResources().getDrawable(
                  R.drawable.content_cardview_mode_not_selected_ripple_selector));
        } else {
            mLocalMode.setBackgroundResource(R.color.content_cardview_mode_not_selected_background_color);
        }
        mLocalMode.setOnClickListener(mLocalModeOnClickListener);

        mSwipeRefreshLayout = (SwipeRefreshLayout) mVideoshowLayout.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeOnRefreshListener);
        mNoItems = (TextView) mVideoshowLayout.findViewById(R.id.no_items_text);

        mRecyclerView = (RecyclerView) mVideoshowLayout.findViewById(R.id.my_recycler_view);
        // getMaxVisibleItemPosition casts mLayoutManager back to LinearLayoutManager, so it must
        // stay this type.
        mLayoutManager = new LinearLayoutManager(mContext);
        ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("VideoshowContentView", "onResume");
        // Only the adapter of the visible tab is resumed and refreshed, while onPause pauses both.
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
            Log.d("VideoshowContentView", "onConfigurationChanged LANDSCAPE");
        } else {
            Log.d("VideoshowContentView", "onConfigurationChanged PORTRAIT");
        }

        // The whole view tree is rebuilt for the new orientation; the fresh RecyclerView has no
        // adapter, so the tab setters below reattach one and restore the tab styling.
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
        Log.d("VideoshowContentView", "getCacheContentList: VideoShow");

        // The cached list comes back asynchronously through mGetCacheListCallback.
        ContentCenterActivity.insertArrayList(new ContentDate(mGetCacheListCallback, "VideoShow"));
    }

    @Override
    protected void checkNoItems() {
        // A null or empty list for the current tab shows the no-items text; for example, the local
        // tab with zero downloads makes it visible.
        if (mTabMode == 0) {
            if ((contentInfoArrayList != null) && (contentInfoArrayList.size() > 0)) {
                mNoItems.setVisibility(View.GONE);
            } else {
                mNoItems.setVisibility(View.VISIBLE);
            }
        } else {
            if ((downloadedInfoArrayList != null) && (downloadedInfoArrayList.size() > 0)) {
                mNoItems.setVisibility(View.GONE);
            } else {
                mNoItems.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void updateDownloadedList() {
        // The downloaded list is re-queried on every call, so it reflects downloads finished since
        // the last switch.
        downloadedInfoArrayList = DownloadUtils.queryDownloadList(mContext, "VideoShow", null);
        checkNoItems();

        // The list is swapped in before the adapter is attached and notified, so the RecyclerView
        // never binds against the previous list.
        mRecyclerViewDownloadedAdapter.swapList(downloadedInfoArrayList);
        mRecyclerView.setAdapter(mRecyclerViewDownloadedAdapter);
        mRecyclerViewDownloadedAdapter.notifyDataSetChanged();
    }

    @Override
    protected void setServerLayout() {
        // Pull-to-refresh is enabled only in the server tab; setLocalLayout turns it off.
        mTabMode = 0;
        mSwipeRefreshLayout.setEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mServerMode.setBackground(getResources().getDrawable(
                  R.drawable.content_cardview_mode_selected_ripple_selector));
        } else {
            mServerMode.setBackgroundResource(R.color.content_cardview_mode_selected_background_color);
        }
        int color = mContext.getResources().getColor(R.color.content_cardview_mode_selected_text_color);
        mServerMode.setTextColor(color);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLocalMode.setBackground(getResources().getDrawable(
                  R.drawable.content_cardview_mode_not_selected_ripple_selector));
        } else {
            mLocalMode.setBackgroundResource(R.color.content_cardview_mode_not_selected_background_color);
        }
        color = mContext.getResources().getColor(R.color.content_cardview_mode_not_selected_text_color);
        mLocalMode.setTextColor(color);

        // mTabMode is set before this call because checkNoItems branches on it to pick which list
        // to test.
        checkNoItems();
        mRecyclerView.setAdapter(mRecyclerViewContentAdapter);
        mRecyclerViewContentAdapter.notifyDataSetChanged();
    }

    @Override
    protected void setLocalLayout() {
        mTabMode = 1;
        // Any running spinner is stopped before disabling the gesture, so it does not keep
        // spinning in the local tab where nothing will stop it.
        mSwipeRefreshLayout.setRefreshing(false);
        mSwipeRefreshLayout.setEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLocalMode.setBackground(getResources().getDrawable(
                    R.drawable.content_cardview_mode_selected_ripple_selector));
        } else {
            mLocalMode.setBackgroundResource(R.color.content_cardview_mode_selected_background_color);
        }
        int color = mContext.getResources().getColor(R.color.content_cardview_mode_selected_text_color);
        mLocalMode.setTextColor(color);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mServerMode.setBackground(getResources().getDrawable(
                  R.drawable.content_cardview_mode_not_selected_ripple_selector));
        } else {
            mServerMode.setBackgroundResource(R.color.content_cardview_mode_not_selected_background_color);
        }
        color = mContext.getResources().getColor(R.color.content_cardview_mode_not_selected_text_color);
        mServerMode.setTextColor(color);

        // Loads and attaches the local adapter; this also runs the no-items check for the local
        // list.
        updateDownloadedList();
    }

    @Override
    protected void getCDNContentList() {
        // Posting runs the request on the UI thread even when the caller is not, which
        // setRefreshing requires.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                Log.d("VideoshowContentView", "ContentVendor updateList: VideoShow");
                mSwipeRefreshLayout.setRefreshing(true);

                //Test connection before connect to CDN
                ContentUtils.testVimeoConnection(mCallback);

                // The list request is sent right away and does not wait for the connection test
                // thread to finish.
                ContentCenterActivity.getContentVendor().getList("VideoShow", mUpdateListCallback, true);
            }
        });
    }

    @Override
    protected void stopRefreshAnimation() {
        // Posted so background callbacks can stop the spinner through the UI thread.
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
        Log.d("VideoshowContentView", "onDestroyView");

        // Null checks cover a view that was never created, in which case onCreateView did not
        // assign these fields.
        if (mFrameLayout != null) {
            mFrameLayout.removeAllViews();
        }

        if (mRecyclerView != null) {
            mRecyclerView.removeAllViews();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("VideoshowContentView", "onPause");
        // Both adapters are paused whatever tab is showing.
        if (mRecyclerViewContentAdapter != null) {
            mRecyclerViewContentAdapter.onPause();
        }

        if (mRecyclerViewDownloadedAdapter != null) {
            mRecyclerViewDownloadedAdapter.onPause();
        }
    }

    @Override
    public void getMaxVisibleItemPosition() {
        // Math.max keeps the peak; for example, a stored 5 with last visible 3 stays 5, while last
        // visible 8 raises it to 8, and a NO_POSITION result of -1 changes nothing. The cast
        // requires the host activity to be a ContentCenterActivity.
        maxPosition = Math.max(maxPosition, ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition());
        ((ContentCenterActivity) mActivity).setSlideshowMaxPosition(maxPosition);
    }
}
