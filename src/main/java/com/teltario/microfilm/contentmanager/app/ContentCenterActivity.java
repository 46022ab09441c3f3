package com.teltario.microfilm.contentmanager.app;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;

import com.teltario.lib.cv.ContentVendor;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.contentmanager.data.ContentCallbackManager;
import com.teltario.microfilm.contentmanager.data.ContentDate;
import com.teltario.microfilm.contentmanager.util.ContentUtils;
import com.teltario.microfilm.util.FacebookInviteFriends;
import com.teltario.microfilm.util.MultiWindowUtils;

import java.util.ArrayList;

/**
 * The content store: one tab per content type (ViewPagerAdapter with the *ContentView fragments),
 * opened on the page that CONTENT_PAGE names (a type such as "Theme", "Slideshow", "VideoShow" or
 * "Music") or, without it, on the page of the CONTENT_MODE (1001 theme, 1002 slideshow, 1003
 * video show). Started for a result from an editor (request 5), it hands back RESULT_OK with
 * selected_id_from_inspiration when an item is applied from a card, or from ThemeDetailActivity
 * (request 25).
 *
 * The fragments queue their cached-list requests through insertArrayList; the vendor lists one
 * type at a time, and a fragment reports the end of its list (cache and CDN) with message 1 on
 * mHandler, which starts the next one.
 */
public class ContentCenterActivity extends FragmentActivity {
    private static final String TAG = "ContentCenterActivity";

    public static final String CONTENT_PAGE = "content_page";
    public static final String CONTENT_MODE = "content_mode";

    private static final String TOPIC = "MiniMovie";

    private static String mCountryCode = null;
    private static FacebookInviteFriends mFbInviteFriends;
    private static final ArrayList<ContentDate> mContentDateList = new ArrayList<ContentDate>();
    private static boolean mIsGettingList = false;

    private ViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    private ArrayList<String> mTitles;
    private int mThemeMaxPosition = 0;
    private int mSlideshowMaxPosition = 0;
    private int mMusicMaxPosition = 0;

    /**
     * Message 1: the list of one type is ready (or failed); the next queued type is listed.
     */
    public Handler mHandler = new ListHandler();

    private static class ListHandler extends Handler {
        ListHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                getNextList();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        MultiWindowUtils.updateStatusBar(this);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.content_center_title);
        }
        mFbInviteFriends = new FacebookInviteFriends(this);

        setContentView(R.layout.asus_cmcloud_content_center_activity);
        mViewPager = (ViewPager) findViewById(R.id.content_view_pager);

        // From a push notification the network may be used only once the CTA dialog allows it;
        // the dialog then recreates or finishes this activity.
        if (getIntent().getBooleanExtra("uf_sdk_from_push_notification", false)
                && !MicroFilmImpl.checkCTANetworkPermissionForPushNotification(this, 2)) {
            return;
        }

        // Each list starts afresh with this activity.
        synchronized (mContentDateList) {
            mContentDateList.clear();
            mIsGettingList = false;
        }
        mTitles = ContentUtils.getItems(this);
        mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), this, mTitles);
        // Every tab stays alive, so each list it queued reaches its end and the queue goes on.
        mViewPager.setOffscreenPageLimit(mTitles.size());
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setCurrentItem(getPagePosition(getIntent()));
    }

    /**
     * The tab of the CONTENT_PAGE type, else of the CONTENT_MODE, else the first.
     */
    private int getPagePosition(Intent intent) {
        String page = intent.getStringExtra(CONTENT_PAGE);
        if (page == null) {
            int mode = intent.getIntExtra(CONTENT_MODE, -1);
            if (mode == 1001) {
                page = "Theme";
            } else if (mode == 1002) {
                page = "Slideshow";
            } else if (mode == 1003) {
                page = "VideoShow";
            }
        }
        String title = ContentUtils.getStringByType(this, page);
        int position = mTitles.indexOf(title);
        Log.d(TAG, "page=" + page + ", position=" + position);
        return position < 0 ? 0 : position;
    }

    public static ContentVendor getContentVendor() {
        // The vendor is a process-wide instance; after deinit the next call builds a new one.
        return ContentVendor.getInstance(MicroFilmImpl.getAppContext(), TOPIC);
    }

    public static ContentCallbackManager getContentCallback() {
        return ContentCallbackManager.getInstance();
    }

    public static String getCountryCode() {
        return mCountryCode;
    }

    /**
     * Kept in lower case, as the items' country lists are compared (ContentUtils).
     */
    public static void setCountryCode(String countryCode) {
        mCountryCode = (countryCode == null) ? null : countryCode.toLowerCase();
    }

    /**
     * Which items were opened, by item ID, with the publish date seen (ContentUtils).
     */
    public static SharedPreferences getContentViewedSP() {
        return MicroFilmImpl.getAppContext().getSharedPreferences("content-viewed-shareprefs",
                Context.MODE_PRIVATE);
    }

    /**
     * The app's versionCode, compared with the version an item needs (ContentUtils).
     */
    public static int getVersionCode() {
        Context context = MicroFilmImpl.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static FacebookInviteFriends getFbInviteFriends() {
        return mFbInviteFriends;
    }

    /**
     * Queues a cached-list request of a tab; it runs now if no list is under way.
     */
    public static void insertArrayList(ContentDate contentDate) {
        boolean start;
        synchronized (mContentDateList) {
            mContentDateList.add(contentDate);
            start = !mIsGettingList;
        }
        if (start) {
            getNextList();
        }
    }

    private static void getNextList() {
        ContentDate next = null;
        synchronized (mContentDateList) {
            if (!mContentDateList.isEmpty()) {
                next = mContentDateList.remove(0);
            }
            mIsGettingList = (next != null);
        }
        if (next != null) {
            Log.d(TAG, "getList (cache): " + next.getType());
            getContentVendor().getList(next.getType(), next.getCallback(), false);
        }
    }

    public void setThemeMaxPosition(int position) {
        mThemeMaxPosition = position;
    }

    public void setSlideshowMaxPosition(int position) {
        mSlideshowMaxPosition = position;
    }

    public void setMusicMaxPosition(int position) {
        mMusicMaxPosition = position;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 25) {
            // A theme applied on its detail page goes back to the editor that opened the store.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        } else if (mFbInviteFriends != null
                && requestCode == mFbInviteFriends.getFacebookInviteInitialized()) {
            mFbInviteFriends.getManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        MultiWindowUtils.updateStatusBar(this, isInMultiWindowMode);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // How far down each list was seen.
        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Treasure Box", "Max position",
                "Theme", (long) mThemeMaxPosition);
        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Treasure Box", "Max position",
                "Slideshow", (long) mSlideshowMaxPosition);
        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Treasure Box", "Max position",
                "Music", (long) mMusicMaxPosition);
        mHandler.removeMessages(1);
        if (mFbInviteFriends != null) {
            mFbInviteFriends.release();
            mFbInviteFriends = null;
        }
    }
}
