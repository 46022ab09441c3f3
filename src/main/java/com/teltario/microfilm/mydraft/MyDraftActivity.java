/*
 * Builds and shows the list of saved drafts, and can jump straight into the preview of an instant
 * draft. onCreate sets up the RecyclerView, its DraftAdapter and the starting ad positions, and
 * reads the instant, draft-type and picking flags from the saved state or else from the launching
 * intent. Each onResume rebuilds the shared draft list from the mydraft table, keeping only drafts
 * whose describe.json still matches its stored SHA-1 checksum. Each draft's name and icon come
 * from a built-in theme or slideshow class, or from contentelement rows. After loading, a country
 * code is resolved and the config is loaded, and if ads are allowed Facebook native ads are
 * requested for the adapter; permission results set a flag that recreates the activity once focus
 * returns.
 */
package com.teltario.microfilm.mydraft;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.JsonReader;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.teltario.lib.cv.ContentVendor;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.PermissionCheck;
import com.teltario.microfilm.config.ContentDB;
import com.teltario.microfilm.config.ContentLoader;
import com.teltario.microfilm.contentmanager.ad.ADUtils;
import com.teltario.microfilm.contentmanager.ad.FacebookADManager;
import com.teltario.microfilm.contentmanager.ad.GTMConfig;
import com.teltario.microfilm.preview.MicroMovieActivity;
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
import com.teltario.microfilm.util.SHA1;
import com.facebook.ads.NativeAdsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The activity is its own controller: the database reads, the instant-draft launch, the permission
 * handling and the ad loading all run from its lifecycle callbacks.
 */
public class MyDraftActivity extends Activity {
    private SharedPreferences mSharePrefs;
    private AlertDialog mInstantDialog;
    /**
     * Static and set in onCreate; the helpers and the dialog callbacks use it as their Context,
     * and startMicroMovieActivity casts it back to MyDraftActivity.
     */
    private static Activity mActivity;
    private Context mContext;
    private ActionBar mActionBar;
    /**
     * Stays true only until onResume has handled the instant launch, so a later resume rebuilds
     * the list without relaunching the preview.
     */
    private boolean isInstant = false;
    /**
     * Restored from saved state or from the intent. It makes onResume finish the activity when the
     * application's messenger activity is gone or complete, and it is passed on to the preview
     * intent.
     */
    private boolean mFBPicking = false;

    /**
     * -1 means no notification type; onResume maps 0 and 1 to the weekday and weekend
     * notification-click events.
     */
    private int mDraftType = -1;
    /**
     * Saved across recreation so that the notification-click event is sent once per instant
     * launch, not on every resume. It is never read from the intent, so a fresh launch starts at
     * true.
     */
    private Boolean mInstantFirstIn = true;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private DraftAdapter mDraftAdapter;
    /**
     * The adapter gets this same list object, so onResume clears and refills it in place and then
     * tells the adapter that the data changed; replacing the reference would leave the adapter
     * showing a stale list.
     */
    private ArrayList<DraftInfo> mDraftInfoArrayList = new ArrayList<DraftInfo>();

    /**
     * Passed to the DraftAdapter constructor together with the ad positions; no other code in this
     * class changes it.
     */
    protected int mViewCount = 1;
    protected boolean mIsShowAD = false;
    /**
     * Starts with the positions the GTMConfig holds when onCreate runs; loadFBAD gives the adapter
     * the positions again after the config has been reloaded.
     */
    protected int[] mADPositions;
    /**
     * Static, so one lookup serves later instances too: checkCountryAndGetCacheData asks for the
     * region only while this is still empty.
     */
    private static String mCountryCode = "";
    private GTMConfig mGtmConfig;

    /**
     * Set by the permission callbacks and acted on in onWindowFocusChanged, which recreates the
     * activity once its window has focus again.
     */
    private boolean mNeedRecreate = false;

    /**
     * Holds the result of getDefaultID. When contentbox has no row of the asked type, it keeps the
     * defaults: ID -1, not preloaded.
     */
    private class ScriptInfo {
        public ScriptInfo(){ }

        public long mScriptID = -1;
        public boolean mIsPreload = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asus_mydraft_main);
        mActivity = this;
        mContext = this;

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(mContext);
        // Landscape (width greater than height at creation) makes the list scroll horizontally;
        // otherwise it scrolls vertically.
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(mDisplayMetrics);
        if (mDisplayMetrics.widthPixels > mDisplayMetrics.heightPixels) {
            ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
        } else {
            ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        }
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        // The config has to exist before the adapter, because the adapter is built with the ad
        // positions the config holds right now.
        mGtmConfig = new GTMConfig(this);
        mADPositions = mGtmConfig.getADPositions();
        mDraftAdapter = new DraftAdapter(mContext, mDraftInfoArrayList, mViewCount,mADPositions);

        mRecyclerView.setAdapter(mDraftAdapter);

        mActionBar= getActionBar();
        if(mActionBar != null) {
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setTitle(R.string.mydraft_title);
        }

        // Saved state comes first, so after a rotation the flags keep their handled values; in
        // particular isInstant, which onResume has already cleared, does not trigger a second
        // launch from the original intent.
        if(savedInstanceState != null){
            isInstant = savedInstanceState.getBoolean("isInstant",false);
            mDraftType = savedInstanceState.getInt("Notify_Draft_Type",-1);
            // The key is always written by onSaveInstanceState, so this reads back the stored
            // value; a missing key would give false.
            mInstantFirstIn = savedInstanceState.getBoolean("Instant_First_In");
            mFBPicking = savedInstanceState.getBoolean("fb-messenger-picking-flag",false);
        } else {
            isInstant = getIntent().getBooleanExtra("isInstant",false);
            mDraftType = getIntent().getIntExtra("Notify_Draft_Type",-1);
            mFBPicking =  getIntent().getBooleanExtra("fb-messenger-picking-flag",false);
        }
    }

    public boolean getFBPicking() {
        return mFBPicking;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isInstant",isInstant);
        outState.putInt("Notify_Draft_Type",mDraftType);
        outState.putBoolean("Instant_First_In", mInstantFirstIn);
        outState.putBoolean("fb-messenger-picking-flag", mFBPicking);
    }

    @Override
    public void onResume() {
        super.onResume();
        // finish() does not return from this method, so the list below is still built and the
        // trackers still run before the activity goes away.
        if (mFBPicking) {
            if ((((MicroFilmImpl)(getApplication())).mFbMessengerActivity == null)) {
                finish();
            } else if ((((MicroFilmImpl)(getApplication())).mFbMessengerActivity != null) &&
                    ((MicroFilmImpl)(getApplication())).mFbMessengerActivity.isComplete()) {
                finish();
            }
        }

        AsusTracker.sendView(MicroFilmImpl.getAppContext(), "/Theme-MyDraftPage");
        // getExternalFilesDir can return null when shared storage is not available; in that case
        // the list is not rebuilt and keeps its earlier contents.
        File mFilesDir = mActivity.getExternalFilesDir(null);
        String mStoragePath = mFilesDir != null ? mFilesDir.toString() : null;
        if(mStoragePath != null) {
            // onResume runs on every return to this screen, so the list is cleared before each
            // rebuild to avoid duplicate entries.
            mDraftInfoArrayList.clear();
            ContentLoader mContent = new ContentLoader(mActivity);
            ContentDB mContentDB = new ContentDB(mActivity);
            SQLiteDatabase db = mContentDB.getWritableDatabase();
            // Ascending type means themes (1) come before slideshows (13), which come before the
            // instant types. Because instant drafts are put at index 0 as they are read, rows of
            // types 1, 13, 1001 and 1002 end up listed as 1002, 1001, 1, 13.
            String sql = "SELECT * FROM mydraft ORDER BY type ASC";
            Cursor mCursor = db.rawQuery(sql, null);
            while (mCursor.moveToNext()) {
                int mID = mCursor.getInt(mCursor.getColumnIndex("id"));
                long mDate = mCursor.getLong(mCursor.getColumnIndex("lmdfytime"));
                String mCheckSum = mCursor.getString(mCursor.getColumnIndex("checksum"));
                // Each draft lives in its own folder named by its row id, e.g. id 7 gives
                // <storage>/Project/7/describe.json; a draft whose file is gone is skipped without
                // being listed.
                File mFile = new File(mStoragePath + "/Project/" + mID + "/", "describe.json");
                if(mFile.exists()) {
                    try {
                        // A checksum that differs from the stored one drops the draft silently.
                        // Any exception thrown while building the entry is caught below and also
                        // only drops this draft.
                        String mVerifyCheckSum = SHA1.CheckSum(mFile);
                        if(mVerifyCheckSum.equals(mCheckSum)) {
                            String mScriptFile = null;
                            int mCategory = mCursor.getInt(mCursor.getColumnIndex("type"));
                            long mSelectID = mCursor.getLong(mCursor.getColumnIndex("selectid"));
                            ThemeIcon mThemeIcon = new ThemeIcon();
                            String mName = null;
                            // Themes use categories 1 and 1001 and slideshows use 13 and 1002; in
                            // each pair the second value marks an instant draft, which gets the
                            // fixed thumbnail below.
                            switch (mCategory) {
                                case 1:
                                case 1001:
                                    Log.e("MyDraftActivity", "Content_Theme");
                                    // Built-in themes are resolved from fixed IDs without touching
                                    // the database; any other ID returns null and falls back to
                                    // the contentelement rows of downloaded content.
                                    Script mScript = getScript(mSelectID);
                                    if (mScript != null) {
                                        mThemeIcon = mScript.getThemeIcon();
                                        mName = mScript.getThemeName(false);
                                    } else {
                                        Log.e("MyDraftActivity", "Content_Theme Woops...mSelectID:" + mSelectID);
                                        // The element types read here map to the cases below: 1
                                        // gives the script file, 2 the thumbnail and 10 the
                                        // multilingual name map.
                                        String ContentSQL = "SELECT * FROM contentelement"
                                                + " WHERE refid = '" + mSelectID + "' AND ("
                                                + "type = '1' OR "
                                                + "type = '2' OR "
                                                + "type = '10')";
                                        Cursor ContentCursor = db.rawQuery(ContentSQL, null);
                                        // No elements for the selected ID means the draft points
                                        // at content that is no longer present, so the default
                                        // theme from contentbox is used instead.
                                        if (ContentCursor.getCount() == 0) {
                                            ScriptInfo mScriptInfo = getDefaultID(1);
                                            // A default that is not preloaded must have its own
                                            // elements; if it has none either, continue drops the
                                            // draft. With no contentbox row at all, the ID is -1
                                            // and the lookup for refid -1 is what decides.
                                            if (mScriptInfo.mIsPreload == false) {
                                                ContentSQL = "SELECT * FROM contentelement"
                                                        + " WHERE refid = '" + mScriptInfo.mScriptID + "' AND ("
                                                        + "type = '1' OR "
                                                        + "type = '2' OR "
                                                        + "type = '10')";
                                                ContentCursor.close();
                                                ContentCursor = db.rawQuery(ContentSQL, null);
                                                if (ContentCursor.getCount() == 0) {
                                                    ContentCursor.close();
                                                    continue;
                                                }
                                            } else {
                                                // A preloaded default is a built-in class;
                                                // ContentCursor still has no rows here, so the
                                                // element loop below is skipped and the cursor is
                                                // just closed.
                                                mScript = getScript(mScriptInfo.mScriptID);
                                                if (mScript != null) {
                                                    mThemeIcon = mScript.getThemeIcon();
                                                    mName = mScript.getThemeName(false);
                                                }
                                            }
                                        }
                                        if (ContentCursor.getCount() > 0) {
                                            // Each row fills one part of the entry; if several
                                            // rows have the same type, the last one read wins.
                                            while (ContentCursor.moveToNext()) {
                                                switch (ContentCursor.getInt(ContentCursor.getColumnIndex("type"))) {
                                                    case 1:
                                                        // The script path is kept only so that getName can
                                                        // read the name from it when no other source gave
                                                        // one.
                                                        mScriptFile = mStoragePath + "/Content/" + "a797e30923ac1be590300ce6b08e63b4e6dc6688" + "/" + ContentCursor.getString(ContentCursor.getColumnIndex("path"));
                                                        break;
                                                    case 2:
                                                        mThemeIcon.ThumbNailPath = mStoragePath + "/Content/" + "070155a2fd405231d1faeaa4afb906e882792d98" + "/" + ContentCursor.getString(ContentCursor.getColumnIndex("path"));
                                                        break;
                                                    case 10:
                                                        // getMultiName picks the entry for the current
                                                        // locale and falls back to English; it returns null
                                                        // when neither matches, and the name is then read
                                                        // from the script file.
                                                        HashMap<String, String> mMulti = mContent.readMapFile(mStoragePath + "/Content/" + "01ea98a62f2de21f5b3db72ab7ef97798ad63161" + "/", ContentCursor.getString(ContentCursor.getColumnIndex("path")));
                                                        mName = getMultiName(mMulti);
                                                        break;
                                                }
                                            }
                                        }
                                        ContentCursor.close();
                                    }
                                    break;
                                case 13:
                                case 1002:
                                    Log.e("MyDraftActivity", "Content_SlideShow");
                                    // Built-in slideshows are resolved by fixed IDs the same way
                                    // themes are; null sends the lookup to the contentelement
                                    // rows.
                                    SlideShow mSlideShow = getSlideShow(mSelectID);
                                    if (mSlideShow != null) {
                                        mThemeIcon = mSlideShow.getSlideIcon();
                                        mName = mSlideShow.getSlideName(false);
                                    } else {
                                        Log.e("MyDraftActivity", "Content_SlideShow Woops...mSelectID:" + mSelectID);
                                        // Same fallback as for themes, except that the script
                                        // element has type 13 instead of 1.
                                        String ContentSQL = "SELECT * FROM contentelement"
                                                + " WHERE refid = '" + mSelectID + "' AND ("
                                                + "type = '13' OR "
                                                + "type = '2' OR "
                                                + "type = '10')";
                                        Cursor ContentCursor = db.rawQuery(ContentSQL, null);
                                        if (ContentCursor.getCount() == 0) {
                                            // Type 13 asks contentbox for the default slideshow;
                                            // the skip and preload rules are the same as in the
                                            // theme branch.
                                            ScriptInfo mScriptInfo = getDefaultID(13);
                                            if (mScriptInfo.mIsPreload == false) {
                                                ContentSQL = "SELECT * FROM contentelement"
                                                        + " WHERE refid = '" + mScriptInfo.mScriptID + "' AND ("
                                                        + "type = '13' OR "
                                                        + "type = '2' OR "
                                                        + "type = '10')";
                                                ContentCursor.close();
                                                ContentCursor = db.rawQuery(ContentSQL, null);
                                                if (ContentCursor.getCount() == 0) {
                                                    ContentCursor.close();
                                                    continue;
                                                }
                                            } else {
                                                mSlideShow = getSlideShow(mScriptInfo.mScriptID);
                                                if (mSlideShow != null) {
                                                    mThemeIcon = mSlideShow.getSlideIcon();
                                                    mName = mSlideShow.getSlideName(false);
                                                }
                                            }
                                        }
                                        // The paths are built under fixed content directory names
                                        // as in the theme branch; only the script directory
                                        // differs.
                                        if (ContentCursor.getCount() > 0) {
                                            while (ContentCursor.moveToNext()) {
                                                switch (ContentCursor.getInt(ContentCursor.getColumnIndex("type"))) {
                                                    case 13:
                                                        mScriptFile = mStoragePath + "/Content/" + "76bd5c92727c584ad99c75747f6136d34ad3d1e0" + "/" + ContentCursor.getString(ContentCursor.getColumnIndex("path"));
                                                        break;
                                                    case 2:
                                                        mThemeIcon.ThumbNailPath = mStoragePath + "/Content/" + "070155a2fd405231d1faeaa4afb906e882792d98" + "/" + ContentCursor.getString(ContentCursor.getColumnIndex("path"));
                                                        break;
                                                    case 10:
                                                        HashMap<String, String> mMulti = mContent.readMapFile(mStoragePath + "/Content/" + "01ea98a62f2de21f5b3db72ab7ef97798ad63161" + "/", ContentCursor.getString(ContentCursor.getColumnIndex("path")));
                                                        mName = getMultiName(mMulti);
                                                        break;
                                                }
                                            }
                                        }
                                        ContentCursor.close();
                                    }
                                    break;
                            }
                            // The file name's JSON is read only as a last resort, after the
                            // built-in class and the name map gave nothing.
                            if (mName == null)
                                mName = getName(new File(mScriptFile));
                            DraftInfo mDraftInfo = new DraftInfo(mID, mCategory, mName, mDate, mThemeIcon);
                            // Instant drafts always show the fixed instant-draft drawable instead
                            // of a thumbnail file. They go to the front of the list, which is what
                            // the instant launch below depends on.
                            if (mCategory == 1001 || mCategory == 1002) {
                                mDraftInfo.getThumbnail().IsResources = true;
                                mDraftInfo.getThumbnail().ThumbNailResources = R.drawable.asus_micromovie_instantdraft;
                                mDraftInfo.getThumbnail().ThumbNailPath = null;
                                mDraftInfoArrayList.add(0, mDraftInfo);
                            } else
                                mDraftInfoArrayList.add(mDraftInfo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Called once per mydraft row, including rows that were skipped, so the adapter is
                // refreshed while the cursor is still being read.
                mDraftAdapter.notifyDataSetChanged();
            }
            // The cursor, the database and the helper are closed on every pass in which the
            // storage path existed.
            mCursor.close();
            db.close();
            mContentDB.close();
        }
        Log.e("MyDraftActivity", "mDraftInfoArrayList:"+mDraftInfoArrayList.size());
        // The permission check and the country/config/ad chain run on every resume, not only on
        // the first one.
        storagePermissionCheck(MyDraftActivity.this);
        checkCountryAndGetCacheData();
        if(isInstant) {
            mSharePrefs = getSharedPreferences("drafts-shareprefs", Context.MODE_PRIVATE);
            // Cleared before anything is launched, so a later resume, or the state saved after it,
            // does not trigger the preview again.
            isInstant = false;
            if(mInstantFirstIn) {
                switch (mDraftType) {
                    case 0:
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Instant MiniMovie (NEW)",
                                "Notification", "Notification Click Weekday" , null);
                        break;
                    case 1:
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Instant MiniMovie (NEW)",
                                "Notification", "Notification Click Weekend" , null);
                        break;
                    default:
                        break;
                }
                mInstantFirstIn = false;
            }
            Log.e("MyDraftActivity", "isInstant:"+isInstant);
            // This relies on the insertion order above: index 0 holds the last instant draft read.
            // With no draft loaded, nothing is launched.
            if (mDraftInfoArrayList.isEmpty())
                return;
            final DraftInfo info = mDraftInfoArrayList.get(0);
            // When the application's MicroFilmID is positive, the user has to confirm before the
            // preview is opened; otherwise it opens at once and this activity finishes.
            if(((MicroFilmImpl)(mActivity.getApplication())).MicroFilmID > 0){
                Log.e("MyDraftActivity", "Should show the dialog");
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, 5);
                TextView tv = new TextView(mActivity);
                tv.setText(mActivity.getResources().getString(
                        R.string.relunch_microfilm_msg, mActivity.getResources().getString(R.string.micromovie_title)));
                tv.setPadding(30, 30, 30, 30);
                builder.setMessage(tv.getText())
                        .setTitle(mActivity.getResources().getString(R.string.notice));
                builder.setCancelable(false);
                // The No button does nothing beyond the dialog's own dismissal, so the user stays
                // on the draft list.
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Instant MiniMovie (NEW)",
                                "Go into Preview Page", "Manually", null);
                        startMicroMovieActivity(info);
                    }
                });
                // Kept in a field so that onDestroy can dismiss a dialog that is still showing.
                mInstantDialog = builder.create();
                mInstantDialog.show();
            }
            else {
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Instant MiniMovie (NEW)",
                        "Go into Preview Page", "Automatically", null);
                startMicroMovieActivity(info);
                finish();
            }
        }
    }

    /**
     * Only categories 1001 and 1002 start the preview; the two branches differ only in the
     * MiniMovieMode value. Any other category does nothing, so the instant path launches nothing
     * when index 0 holds a regular draft.
     */
    private void startMicroMovieActivity(DraftInfo info){
        Intent mIntent = new Intent();
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The picking flag is read through the static activity field, so it is the value of the
        // most recently created instance.
        mIntent.putExtra("fb-messenger-picking-flag",((MyDraftActivity)mActivity).getFBPicking());
        switch(info.getCategory()) {
            case 1001:
                mIntent.putExtra("IsInstant", true);
                mIntent.setClass(mActivity.getApplicationContext(), MicroMovieActivity.class);
                mIntent.putExtra("FromProject", true);
                mIntent.putExtra("MiniMovieMode", 1001);
                mIntent.putExtra("DraftID", info.getDraftId());
                mActivity.startActivity(mIntent);
                break;
            case 1002:
                mIntent.putExtra("IsInstant", true);
                mIntent.setClass(mActivity.getApplicationContext(), MicroMovieActivity.class);
                mIntent.putExtra("FromProject", true);
                mIntent.putExtra("MiniMovieMode", 1002);
                mIntent.putExtra("DraftID", info.getDraftId());
                mActivity.startActivity(mIntent);
                break;
        }
    }

    /**
     * Only on Android M and later, and only when ShowAllRequestPermissions returns false, is the
     * storage permission requested, and then only if it is not already granted.
     */
    public void storagePermissionCheck(Activity activity) {
        //Check storage permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!PermissionCheck.ShowAllRequestPermissions(activity)) {
                if(!PermissionCheck.HasStoragePermission(activity)) {
                    PermissionCheck.ShowStorageRequestPermissions(activity);
                }
            }
        }
    }

    /**
     * Only request code 0 is handled; its result decides whether the activity has to be recreated.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        if(requestCode == 0){
            mNeedRecreate = PermissionCheck.CheckPermissionResult(this, permissions, grantResults);
        }
    }

    /**
     * Results for this request code can only set the recreate flag, never clear it, so a true
     * value from the permission callback survives.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 52314){
            if(!mNeedRecreate)
                mNeedRecreate = PermissionCheck.PermissionCheckOnResult(this);
        }
    }

    /**
     * Recreating only after focus comes back lets the permission dialog or settings screen close
     * first.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus && mNeedRecreate)
            recreate();
    }

    /**
     * Fetched by the "MiniMovie" key on each call; onDestroy deinits it through the same lookup.
     */
    private ContentVendor getContentVendor() {
        return ContentVendor.getInstance(mActivity, "MiniMovie");
    }

    /**
     * Both paths end in loadGTMConfig. When the region lookup returns null or empty, the device
     * locale's country is used, e.g. en_US gives "US"; the value is then kept in the static field.
     */
    private void checkCountryAndGetCacheData() {
        if (null == mCountryCode || mCountryCode.equals("")) {
            getContentVendor().getRegion(
                    new ContentVendor.OnRegionCallback() {
                        @Override
                        public void onResult(String countryCode) {
                            String rltCountryCode = countryCode;
                            if (null == rltCountryCode || rltCountryCode.equals("")) {
                                rltCountryCode = mContext.getResources().getConfiguration().locale
                                        .getCountry();
                            }
                            mCountryCode = rltCountryCode;
                            Log.d("MyDraftActivity", "CountryCode=" + rltCountryCode);
                            mGtmConfig.loadGTMConfig(mUpdateGTMConfigListener);
                        }
                    });
        } else {
            mGtmConfig.loadGTMConfig(mUpdateGTMConfigListener);
        }
    }

    /**
     * A finished config update leads on to the ad request; a failed one does nothing, so no ads
     * are shown on this screen.
     */
    private GTMConfig.UpdateGTMConfigListener mUpdateGTMConfigListener =
            new GTMConfig.UpdateGTMConfigListener() {
                @Override
                public void onUpdateDone() {
                    loadFBAD();
                }

                @Override
                public void onUpdateFail() {}
            };

    /**
     * ADUtils decides from the config, the country and the "my_drafts" key. Only when ads are
     * allowed are the adapter positions refreshed, the request limit from the config set and the
     * ads loaded through manager 3.
     */
    private void loadFBAD() {
        mIsShowAD = ADUtils.isShowAD(this, mGtmConfig, mCountryCode, "my_drafts");
        if (mIsShowAD) {
            mDraftAdapter.setADPositions(mGtmConfig.getADPositions());
            MicroFilmImpl.getFacebookADManager(3)
                    .setMaxRequestAdNumber(MyDraftActivity.this, mGtmConfig.getFBADMaxReqNum());
            MicroFilmImpl.getFacebookADManager(3)
                    .loadFacebookAD(mFacebookADListener);
        }
    }

    /**
     * Loaded ads go straight to the adapter, which places them; a failure is only logged and the
     * list shows no ads.
     */
    private FacebookADManager.FacebookADListener mFacebookADListener =
            new FacebookADManager.FacebookADListener() {
                @Override
                public void onADLoadedSuccess(NativeAdsManager ADMgr) {
                    if (mDraftAdapter != null) {
                        mDraftAdapter.addNativeAd(ADMgr);
                    }
                    Log.d("MyDraftActivity", "onADLoadedSuccess: " + this.toString());
                }

                @Override
                public void onADLoadedFail() {
                    Log.e("MyDraftActivity", "onADLoadedFail: " + this.toString());
                }
            };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The action bar's up arrow acts like Back and finishes this screen; other items go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    /**
     * The content vendor is deinitialised, the adapter's native ads are recycled, and a dialog
     * that is still showing is dismissed.
     */
    @Override
    public void onDestroy() {
        Log.d("MyDraftActivity", "onDestroy");
        super.onDestroy();
        getContentVendor().deinit();
        // destroy and recycle Facebook native ADs
        if (mDraftAdapter != null) {
            mDraftAdapter.recycleFBAD();
        }

        if(mInstantDialog != null){
            mInstantDialog.dismiss();
            mInstantDialog = null;
        }
    }

    /**
     * Maps fixed built-in theme IDs to their Script classes; any other ID returns null, which
     * makes the caller use the contentelement rows instead.
     */
    private Script getScript(long mID) {
        if(mID == 115030001L)
            return new Kids(mActivity);
        else if(mID == 114090003L)
            return new Memory(mActivity);
        else if(mID == 114090005L)
            return new Life(mActivity);
        else if(mID == 115010001L)
            return new Leisure(mActivity);
        else if(mID == 115020001L)
            return new Romance(mActivity);
        else if(mID == 9999999999999L)
            return new MuxTheme(mActivity);
        else
            return null;
    }

    /**
     * Picks the first contentbox row of the given type, ordered by lowest showindex, then newest
     * adddate, then highest id. An empty result keeps ID -1 and not preloaded; ispreload counts as
     * preloaded only when it equals 1.
     */
    private ScriptInfo getDefaultID(int type){
        ScriptInfo mScriptInfo = new ScriptInfo();
        ContentDB mContentDB = new ContentDB(mActivity);
        SQLiteDatabase db = mContentDB.getWritableDatabase();
        String sql = "SELECT * FROM contentbox WHERE type = '"+
                type+"' ORDER BY showindex ASC, adddate DESC, id DESC";
        Cursor mCursor = db.rawQuery(sql,null);
        if(mCursor.getCount() > 0){
            mCursor.moveToFirst();
            mScriptInfo.mScriptID = mCursor.getLong(mCursor.getColumnIndex("id"));
            mScriptInfo.mIsPreload = mCursor.getInt(mCursor.getColumnIndex("ispreload")) == 1 ? true : false;
        }
        mCursor.close();
        db.close();
        mContentDB.close();
        Log.e("MyDraftActivity","getDefaultID:"+mScriptInfo.mScriptID);
        return mScriptInfo;
    }

    /**
     * Slideshow counterpart of getScript. The slide Romance class is written out in full because
     * the theme Romance class is the one imported.
     */
    private SlideShow getSlideShow(long mID){
        if(mID == 615110001L)
            return new com.teltario.microfilm.script.Slide.Romance(mActivity);
        else if(mID == 615110002L)
            return new Lyric(mActivity);
        else if(mID == 615110003L)
            return new Jazz(mActivity);
        else if(mID == 615110004L)
            return new Happy(mActivity);
        else if(mID == 615110005L)
            return new Graceful(mActivity);
        else
            return null;
    }

    /**
     * Lookup order is the full locale string, then the language, then English. For example, locale
     * fr_CA with a map holding only "fr" and "en" gives the "fr" value. A null map, or a map with
     * none of these keys, gives null.
     */
    private String getMultiName(HashMap<String, String> mMulti){
        String mName = null;
        Locale mLocale = Locale.getDefault();
        if(mMulti != null && mMulti.containsKey(mLocale.toString())) {
            mName = mMulti.get(mLocale.toString());
        } else if (mMulti != null && mMulti.containsKey(mLocale.getLanguage())) {
            mName = mMulti.get(mLocale.getLanguage());
        } else if (mMulti != null) {
            mLocale = Locale.ENGLISH;
            if (mMulti.containsKey(mLocale.toString())) {
                mName = mMulti.get(mLocale.toString());
            } else {
                mName = mMulti.get(mLocale.getLanguage());
            }
        }
        return mName;
    }

    /**
     * Streams the top-level JSON object and stops at the first ThemeName or SlideName key. Any
     * read or parse error is printed, and the name found so far (null if none) is returned.
     */
    private String getName(File mFile) {
        String mName = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(mFile);
            JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("ThemeName")){
                    mName = reader.nextString();
                    break;
                } else if (name.equals("SlideName")){
                    mName = reader.nextString();
                    break;
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
        }
        return mName;
    }

    /**
     * Reports false once onResume has handled an instant launch, because isInstant is cleared
     * there.
     */
    public boolean getIsInstant(){
        return isInstant;
    }
}
