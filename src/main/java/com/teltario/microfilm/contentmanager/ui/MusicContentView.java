/*
 * Fragment page that lists music content in two tabs: a server list backed by
 * mRecyclerViewContentAdapter that is refreshed by swiping, and a local list of downloaded items
 * backed by mRecyclerViewDownloadedAdapter. mTabMode records the active tab and decides which
 * adapter the RecyclerView holds, which list checkNoItems tests and which adapter onResume
 * resumes. onCreateView builds a FrameLayout root and lets initView inflate and wire the views. It
 * then posts the first refresh and checkCountryAndGetCacheData, so they run once the swipe layout
 * is attached. A configuration change rebuilds the views inside the same root and reapplies the
 * current tab.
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

public class MusicContentView extends ContentView {

    private Activity mActivity;
    private Context mContext;
    private View mMusicLayout = null;

    private TextView mServerMode, mLocalMode, mNoItems;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private FrameLayout mFrameLayout;
    private int mTabMode = 0;// 0 : server mode , 1: localmode

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Highest last-visible position seen so far; it only grows (see getMaxVisibleItemPosition).
     */
    private int maxPosition = 0;

    /**
     * Takes no argument Bundle; all setup happens in onCreate and onCreateView.
     */
    public static MusicContentView newInstance() {
        final MusicContentView fragment = new MusicContentView();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MusicContentView", "onCreate");

        mActivity = getActivity();
        mContext = getActivity();

        // Set before any view exists, so the first load already asks for Music.
        mRecyclerViewContentAdapter.setContentType("Music");
        setPageId(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MusicContentView", "onCreateView");

        // Read again here because onDestroyView clears both fields, and a fragment can get a new
        // view without a new onCreate.
        mActivity = getActivity();
        mContext = getActivity();

        // The returned root stays the same across configuration changes; only its child is
        // replaced.
        mFrameLayout = new FrameLayout(mContext);
        initView();
        // initView attaches no adapter, so the server adapter is set here; later tab switches
        // replace it.
        mRecyclerView.setAdapter(mRecyclerViewContentAdapter);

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
        // Uses the mInflater field rather than the inflater argument, with a null parent, so the
        // view is added to mFrameLayout by hand.
        mMusicLayout = mInflater.inflate(R.layout.asus_cmcloud_theme_content_view, null, false);
        mFrameLayout.addView(mMusicLayout);

        // Always starts styled with the server tab selected; onConfigurationChanged then restyles
        // to the real tab.
        mServerMode = (TextView) mMusicLayout.findViewById(R.id.server_mode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mServerMode.setBackground(getResources().getDrawable(R.drawable.content_cardview_mode_selected_ripple_selector));
        } else {
            mServerMode.setBackgroundResource(R.color.content_cardview_mode_selected_background_color);
        }
        mServerMode.setOnClickListener(mServerModeOnClickListener);

        mLocalMode = (TextView) mMusicLayout.findViewById(R.id.local_mode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLocalMode.setBackground(getResources().getDrawable(R.drawable.content_cardview_mode_not_selected_ripple_selector));
        } else {
            mLocalMode.setBackgroundResource(R.color.content_cardview_mode_not_selected_background_color);
        }
        mLocalMode.setOnClickListener(mLocalModeOnClickListener);

        mSwipeRefreshLayout = (SwipeRefreshLayout) mMusicLayout.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeOnRefreshListener);

        mNoItems = (TextView) mMusicLayout.findViewById(R.id.no_items_text);

        mRecyclerView = (RecyclerView) mMusicLayout.findViewById(R.id.my_recycler_view);
        mLayoutManager = new LinearLayoutManager(mContext);
        ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MusicContentView", "onResume");

        // Only the active tab's adapter is resumed and redrawn, while onPause pauses both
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
            Log.d("MusicContentView", "onConfigurationChanged LANDSCAPE");
        } else {
            Log.d("MusicContentView", "onConfigurationChanged PORTRAIT");
        }

        // Every view reference from initView is replaced, and the tab method below restyles the
        // tabs and reattaches the matching adapter; no new fetch is started here for the server
        // tab.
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
        Log.d("MusicContentView", "getCacheContentList: " + "Music");
        // The list arrives later through mGetCacheListCallback, not as a return value.
        ContentCenterActivity.insertArrayList(new ContentDate(mGetCacheListCallback, "Music"));
    }

    @Override
    protected void checkNoItems() {
        // An empty list and a null list both show the no-items text; which list is tested depends
        // on mTabMode, so the tab methods set the mode before calling this.
        if (mTabMode == 0) {
            if (contentInfoArrayList != null && contentInfoArrayList.size() > 0) {
                mNoItems.setVisibility(View.GONE);
            } else {
                mNoItems.setVisibility(View.VISIBLE);
            }
        } else {
            if (downloadedInfoArrayList != null && downloadedInfoArrayList.size() > 0) {
                mNoItems.setVisibility(View.GONE);
            } else
                mNoItems.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void updateDownloadedList() {
        // Queried again on every switch to the local tab; checkNoItems runs before the swap so the
        // placeholder matches the new list.
        downloadedInfoArrayList = DownloadUtils.queryDownloadList(mContext, "Music", null);

        checkNoItems();
        mRecyclerViewDownloadedAdapter.swapList(downloadedInfoArrayList);
        // Setting this adapter is what moves the RecyclerView off the server list.
        mRecyclerView.setAdapter(mRecyclerViewDownloadedAdapter);
        mRecyclerViewDownloadedAdapter.notifyDataSetChanged();
    }

    @Override
    protected void setServerLayout() {
        mTabMode = 0;
        // Pull-to-refresh is enabled only on the server tab.
        mSwipeRefreshLayout.setEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mServerMode.setBackground(getResources().getDrawable(R.drawable.content_cardview_mode_selected_ripple_selector));
        } else {
            mServerMode.setBackgroundResource(R.color.content_cardview_mode_selected_background_color);
        }
        int textColor = mContext.getResources().getColor(R.color.content_cardview_mode_selected_text_color);
        mServerMode.setTextColor(textColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLocalMode.setBackground(getResources().getDrawable(R.drawable.content_cardview_mode_not_selected_ripple_selector));
        } else {
            mLocalMode.setBackgroundResource(R.color.content_cardview_mode_not_selected_background_color);
        }
        textColor = mContext.getResources().getColor(R.color.content_cardview_mode_not_selected_text_color);
        mLocalMode.setTextColor(textColor);

        checkNoItems();

        mRecyclerView.setAdapter(mRecyclerViewContentAdapter);
        mRecyclerViewContentAdapter.notifyDataSetChanged();
    }

    @Override
    protected void setLocalLayout() {
        mTabMode = 1;

        // Any spinner left from a server fetch is stopped, then pulling is disabled for the local
        // tab.
        mSwipeRefreshLayout.setRefreshing(false);
        mSwipeRefreshLayout.setEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLocalMode.setBackground(getResources().getDrawable(R.drawable.content_cardview_mode_selected_ripple_selector));
        } else {
            mLocalMode.setBackgroundResource(R.color.content_cardview_mode_selected_background_color);
        }
        int textColor = mContext.getResources().getColor(R.color.content_cardview_mode_selected_text_color);
        mLocalMode.setTextColor(textColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mServerMode.setBackground(getResources().getDrawable(R.drawable.content_cardview_mode_not_selected_ripple_selector));
        } else {
            mServerMode.setBackgroundResource(R.color.content_cardview_mode_not_selected_background_color);
        }
        textColor = mContext.getResources().getColor(R.color.content_cardview_mode_not_selected_text_color);
        mServerMode.setTextColor(textColor);

        updateDownloadedList();
    }

    @Override
    protected void getCDNContentList() {
        // fetch the music list from the content vendor while the refresh animation shows
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                Log.d("MusicContentView", "ContentVendor updateList: " + "Music");
                mSwipeRefreshLayout.setRefreshing(true);

                // The connection test reports to mCallback on its own and is started in the same
                // runnable as the list request, so nothing here orders their completion.
                ContentUtils.testVimeoConnection(mCallback);

                // The result comes back through mUpdateListCallback; the spinner keeps running
                // until stopRefreshAnimation is called.
                ContentCenterActivity.getContentVendor().getList("Music", mUpdateListCallback, true);
            }
        });
    }

    @Override
    protected void stopRefreshAnimation() {
        // Posted so the spinner change runs on the swipe layout's UI thread, which lets callers on
        // other threads use it.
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
        Log.d("MusicContentView", "onDestroyView");

        // Detaches the views and then clears the context fields, so no reference to the old view
        // tree or Activity is kept; onCreateView sets them again.
        if (mFrameLayout != null) {
            mFrameLayout.removeAllViews();
        }

        if (mRecyclerView != null) {
            mRecyclerView.removeAllViews();
        }

        mActivity = null;
        mContext = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MusicContentView", "onPause");

        if (mRecyclerViewContentAdapter != null) {
            mRecyclerViewContentAdapter.onPause();
        }

        if (mRecyclerViewDownloadedAdapter != null) {
            mRecyclerViewDownloadedAdapter.onPause();
        }
    }

    @Override
    public void getMaxVisibleItemPosition() {
        // findLastVisibleItemPosition gives -1 when nothing is visible, which Math.max ignores: a
        // recorded 5 with 3 visible stays 5, and 8 visible raises it to 8. The cast needs
        // mActivity to be a non-null ContentCenterActivity.
        maxPosition = Math.max(maxPosition, ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition());
        ((ContentCenterActivity) mActivity).setMusicMaxPosition(maxPosition);
    }
}
