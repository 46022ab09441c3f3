/*
 * Shows slideshow content as a vertical list with two tabs, a server list and a downloaded list,
 * by switching the RecyclerView between two adapters inherited from ContentView. onCreateView
 * builds a FrameLayout root, fills it through initView and attaches the server adapter. It then
 * posts a task that starts the refresh spinner and calls checkCountryAndGetCacheData. mTabMode is
 * the shared state that decides which list checkNoItems, onResume and onConfigurationChanged act
 * on. initView must run before any method that touches the view fields, since it assigns all of
 * them.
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

public class SlideshowContentView extends ContentView {
    // 0 = server list, 1 = downloaded (local) list
    private int mTabMode = 0;
    /**
     * Highest last-visible row seen so far; it only grows because getMaxVisibleItemPosition
     * combines values with Math.max.
     */
    private int maxPosition = 0;
    private boolean move = false;
    private int mIndex = 0;

    /**
     * Both hold getActivity(); they are reassigned in onCreate and onCreateView and cleared in
     * onDestroyView.
     */
    private Activity mActivity;
    private Context mContext;

    private FrameLayout mFrameLayout;
    private RecyclerView mRecyclerView;
    /**
     * Declared as the base type, but initView always assigns a LinearLayoutManager, which is why
     * the casts elsewhere hold.
     */
    private android.support.v7.widget.RecyclerView.LayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mSlideshowLayout;
    private TextView mServerMode, mLocalMode, mNoItems;

    /**
     * Takes no arguments, so every instance starts in the server tab with default state.
     */
    public static SlideshowContentView newInstance() {
        SlideshowContentView fragment = new SlideshowContentView();
        return fragment;
    }

    /**
     * The framework re-creates fragments through this constructor, so it must stay public and take
     * no parameters.
     */
    public SlideshowContentView() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("SlideshowContentView","onCreate");
        mActivity = getActivity();
        mContext = getActivity();
        // Tags the shared content adapter with this page's type string; the page id is 1 here,
        // while the Theme page uses 0.
        mRecyclerViewContentAdapter.setContentType("Slideshow");
        setPageId(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("SlideshowContentView","onCreateView");
        mActivity = getActivity();
        mContext = getActivity();
        // A fresh FrameLayout is the fragment's fixed root, so onConfigurationChanged can clear
        // and re-inflate its child without replacing the view the framework holds.
        mFrameLayout = new FrameLayout(mContext);
        initView();
        mRecyclerView.setAdapter(mRecyclerViewContentAdapter);
        // Posting defers the spinner and the cache load until the view is attached and the UI
        // thread is free; initView has already assigned mSwipeRefreshLayout.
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
        // Inflated with no parent and added by hand; the buttons always start with server-selected
        // styling, and onConfigurationChanged then re-applies the real tab.
        mSlideshowLayout = mInflater.inflate(R.layout.asus_cmcloud_slideshow_content_view, null, false);
        mFrameLayout.addView(mSlideshowLayout);

        mServerMode = (TextView) mSlideshowLayout.findViewById(R.id.server_mode);
        // API 21 and later get a ripple drawable; older versions get a flat colour resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mServerMode.setBackground(getResources()
                    .getDrawable(R.drawable.content_cardview_mode_selected_ripple_selector));
        } else {
            mServerMode.setBackgroundResource(R.color.content_cardview_mode_selected_background_color);
        }
        mServerMode.setOnClickListener(mServerModeOnClickListener);

        mLocalMode = (TextView) mSlideshowLayout.findViewById(R.id.local_mode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLocalMode.setBackground(getResources()
                    .getDrawable(R.drawable.content_cardview_mode_not_selected_ripple_selector));
        } else {
            mLocalMode.setBackgroundResource(R.color.content_cardview_mode_not_selected_background_color);
        }
        mLocalMode.setOnClickListener(mLocalModeOnClickListener);

        mSwipeRefreshLayout = (SwipeRefreshLayout) mSlideshowLayout.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeOnRefreshListener);

        mNoItems = (TextView) mSlideshowLayout.findViewById(R.id.no_items_text);
        mRecyclerView = (RecyclerView) mSlideshowLayout.findViewById(R.id.my_recycler_view);
        // A new layout manager is created on every initView, so scroll state is not carried across
        // re-inflation.
        mLayoutManager = new LinearLayoutManager(mContext);
        ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("SlideshowContentView","onResume");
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
            Log.d("SlideshowContentView","onConfigurationChanged LANDSCAPE");
        } else {
            Log.d("SlideshowContentView","onConfigurationChanged PORTRAIT");
        }
        // Rebuilds the views so that orientation-specific layout resources apply; the new
        // RecyclerView has no adapter until setServerLayout or setLocalLayout attaches one and
        // restyles the tab buttons.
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
        Log.d("SlideshowContentView", "getCacheContentList: Slideshow");
        // Pairs the cache callback with the "Slideshow" type and queues it on
        // ContentCenterActivity; results return through mGetCacheListCallback.
        ContentDate mContentDate = new ContentDate(mGetCacheListCallback, "Slideshow");
        ContentCenterActivity.insertArrayList(mContentDate);
    }

    @Override
    protected void checkNoItems(){
        // A null list counts as empty. For example, a list of size 0 makes the "no items" text
        // VISIBLE, and a list of size 2 hides it.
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
        // Re-queries downloaded slideshow items on every call; checkNoItems must come after this
        // assignment because it reads downloadedInfoArrayList.
        downloadedInfoArrayList = DownloadUtils.queryDownloadList(mContext, "Slideshow", null);
        checkNoItems();
        mRecyclerViewDownloadedAdapter.swapList(downloadedInfoArrayList);
        // Re-attaches the adapter each time because the server tab or initView may have replaced
        // it.
        mRecyclerView.setAdapter(mRecyclerViewDownloadedAdapter);
        mRecyclerViewDownloadedAdapter.notifyDataSetChanged();
    }

    @Override
    protected void setServerLayout(){
        // Set before checkNoItems so that the check reads the server list rather than the
        // downloaded one.
        mTabMode = 0;

        // Pull-to-refresh works only in the server tab; setLocalLayout disables it again.
        mSwipeRefreshLayout.setEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mServerMode.setBackground(getResources()
                    .getDrawable(R.drawable.content_cardview_mode_selected_ripple_selector));
        } else {
            mServerMode.setBackgroundResource(R.color.content_cardview_mode_selected_background_color);
        }
        // getColor(int) is resolved through the context's resources for the selected text colour.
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

        checkNoItems();
        // Swaps back to the content adapter, because the local tab leaves the downloaded adapter
        // attached.
        mRecyclerView.setAdapter(mRecyclerViewContentAdapter);
        mRecyclerViewContentAdapter.notifyDataSetChanged();
    }

    @Override
    protected void setLocalLayout(){
        mTabMode = 1;
        // Stops any running spinner first, since disabling the layout alone does not clear it.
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
        updateDownloadedList();
    }

    @Override
    protected void getCDNContentList(){
        // Posted so that it runs on the UI thread; it checks connectivity through mCallback and
        // then asks the content vendor for the slideshow list, with results delivered to
        // mUpdateListCallback.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                Log.d("SlideshowContentView", "ContentVendor updateList: Slideshow");
                mSwipeRefreshLayout.setRefreshing(true);
                ContentUtils.testVimeoConnection(mCallback);
                ContentCenterActivity.getContentVendor().getList("Slideshow", mUpdateListCallback, true);
            }
        });
    }

    @Override
    protected void stopRefreshAnimation(){
        // Queued through the view so that the spinner is cleared on the UI thread whichever thread
        // calls this.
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
        Log.d("SlideshowContentView", "onDestroyView");

        // Null checks cover a teardown where onCreateView never built the views.
        if (mFrameLayout != null) {
            mFrameLayout.removeAllViews();
        }
        if (mRecyclerView != null) {
            mRecyclerView.removeAllViews();
        }
        // Drops the activity references so that the fragment does not keep the destroyed activity
        // alive.
        mActivity = null;
        mContext = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("SlideshowContentView","onPause");
        // Both adapters are paused whichever tab is shown, since either may hold running work.
        if (mRecyclerViewContentAdapter != null) {
            mRecyclerViewContentAdapter.onPause();
        }
        if (mRecyclerViewDownloadedAdapter != null) {
            mRecyclerViewDownloadedAdapter.onPause();
        }
    }

    @Override
    public void getMaxVisibleItemPosition() {
        // findLastVisibleItemPosition returns -1 when no row is visible, and Math.max then keeps
        // the old value. For example, 7 followed by 3 stays 7, and the result is reported to the
        // activity as the slideshow maximum.
        maxPosition = Math.max(maxPosition,
                ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition());
        ((ContentCenterActivity) mActivity).setSlideshowMaxPosition(maxPosition);
    }
}
