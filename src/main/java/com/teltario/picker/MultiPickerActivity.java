/*
 * Lets the user pick photos from the device's external image store, up to a limit, grouped into
 * albums that each start with a header row, and passes the chosen paths back to the caller or on
 * to a preview activity. A background task queries the media store twice, camera-folder photos
 * first and then every other non-GIF image, and fills parallel lists under a shared lock. Once the
 * lists are filled, a fresh adapter is built on the UI thread. Grid clicks toggle one image, or
 * every image of an album when its header is clicked, while the set of albums holding any
 * selection is kept in step. A content observer and a three-code handler debounce reloads when the
 * media store changes and keep a progress dialog up until the lists settle.
 */
package com.teltario.picker;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.AsusSystemProperties;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.preview.MicroMovieActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Each grid position matches one index in the parallel lists below, so every list must grow and
 * shrink together.
 */
public class MultiPickerActivity extends Activity {

    /**
     * Registered in onCreate and unregistered in onDestroy, so media-store changes trigger a
     * reload only while the activity exists.
     */
    private ObserverListener mObserverListener = new ObserverListener() ;
    private GridView mGridView;
    private TextView mNoPhotoTextView;
    private ActionBar mActionBar;
    private MultiPickerAdapter mAdapter;
    private Handler mHandler;
    /**
     * Holds at most one running load; each new load cancels the previous task before replacing it.
     */
    private LoadingTask mLoadingTask;

    private MenuItem mOkITEM;
    private MenuItem mCancelItem;

    /**
     * Lock shared by the loader, the teardown in onDestroy and the bounds-checked getters, so
     * readers never see the lists half rebuilt.
     */
    private Object mObject = new Object();
    /**
     * True while an observer-triggered reload is pending or running; it goes back to false only
     * when handler message 3 finds no further change queued.
     */
    private boolean mLoading = false;
    /**
     * Set when the media store changes during a load, so one more reload runs after the current
     * one instead of several overlapping.
     */
    private boolean mNeedUpdate = false;

    private ProgressDialog mProgressDialog;
    private Runnable mRunnable;
    /**
     * Image path per grid row, null on album header rows; indexOf on this list maps a selected
     * path back to its row.
     */
    public ArrayList<String> mImagePath = new ArrayList<String>();
    public ArrayList<String> mThumbNailID = new ArrayList<String>();
    public ArrayList<String> mAlbumName = new ArrayList<String>();
    public ArrayList<String> mAlbumBucketID = new ArrayList<String>();
    /**
     * Maps a bucket ID parsed as int to the number of images that follow its header row; a click
     * on a header reads it to know how many rows to select.
     */
    public SparseArray<Integer> mAlbumCount = new SparseArray<Integer>();
    public ArrayList<String> mOrientation = new ArrayList<String>();
    /**
     * Paths in selection order, never holding duplicates; its size is compared with MaxLimitSelect
     * before any add.
     */
    public ArrayList<String> mSelectPath = new ArrayList<String>();
    /**
     * Bucket IDs of albums with at least one selected image; the toggles below drop an album once
     * its last selected image is removed.
     */
    public ArrayList<String> mSelectBucketID = new ArrayList<String>();
    /**
     * Side length in pixels of a grid cell, worked out in onCreate from the larger screen
     * dimension.
     */
    public int mEdge = -1;

    /**
     * Hash of the lowercased camera folder path, so it can be compared with the integer BUCKET_ID
     * column of the media store.
     */
    public static final int CAMERA_BUCKET_ID = (Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera").toLowerCase().hashCode();
    public static final int SD_CAMERA_BUCKET_ID = (AsusSystemProperties.get("ro.epad.mount_point.microsd", "/Removable/MicroSD") + "/DCIM/Camera").toLowerCase().hashCode();
    /**
     * Matches images in either camera bucket whose path really lies under /DCIM/Camera/, leaving
     * GIFs out; the first query uses it so camera photos come first in the grid.
     */
    private static String BUCKET_CONTAIN_CAMERA_IMAGE = "(" + ImageColumns.BUCKET_ID + " = " + CAMERA_BUCKET_ID
            + " OR " + ImageColumns.BUCKET_ID + " = " + SD_CAMERA_BUCKET_ID + ")"
            + " AND " + ImageColumns.DATA + " LIKE '%/DCIM/Camera/%' "
            + " AND " + ImageColumns.MIME_TYPE + " not like \"image/gif\"";

    private SharedPreferences mSharePrefs;

    /**
     * Selection cap read from the launching intent, 20 when the extra is absent.
     */
    private int MaxLimitSelect;
    private boolean LaunchFromAddRemove;
    /**
     * Starts equal to LaunchFromAddRemove and is cleared after the first load, so the caller's
     * preselected paths are restored only once.
     */
    private boolean LoadFromAddRemove;

    private boolean isShowImagePress = false;
    public boolean isShowImage = false;
    /**
     * Static, so it stays shared across instances; it is set from the screen width each time
     * onCreate runs.
     */
    public static int mNumColumns = 0;
    /**
     * Static bitmap cache sized in bytes; onDestroy empties it and sets it to null.
     */
    public static LruCache<String, Bitmap> mMemoryCache;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports a screen view for the picker to the tracker.
        AsusTracker.sendView(MicroFilmImpl.getAppContext(),"/PhotoPicker");
        setContentView(R.layout.asus_micromovie_multipicker);

        Intent mIntent = getIntent();
        // The caller may cap the selection; if it does not, up to 20 photos may be chosen.
        MaxLimitSelect = mIntent.getIntExtra("MaxLimit", 20);
        LaunchFromAddRemove = mIntent.getBooleanExtra("LaunchFromAddRemove", false);
        if(LaunchFromAddRemove){
            LoadFromAddRemove = true;
        }else{
            LoadFromAddRemove = false;
        }

        mActionBar = getActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        setActionBarTitle();

        mSharePrefs = MultiPickerActivity.this.getSharedPreferences(
                "multipicker-shareprefs", MODE_PRIVATE);

        // The tips dialog appears only until it is first dismissed, because the dismiss listener
        // stores false under this key.
        boolean firstEnter = mSharePrefs.getBoolean(
                "first-enter-multipicker", true);
        if (firstEnter) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    MultiPickerActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle(R.string.tips);

            builder.setMessage(
                    getResources().getString(R.string.tips_create_video) +
                    "\n\n" +
                    getResources().getString(R.string.tips_get_all_photos));

            builder.setPositiveButton(android.R.string.ok, null);

            builder.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Runs on any dismissal, OK or back, so the tips are not shown again.
                    mSharePrefs.edit()
                            .putBoolean("first-enter-multipicker", false)
                            .commit();
                }
            });

            builder.show();
        }

        mNoPhotoTextView = (TextView) findViewById(R.id.no_photos_text);

        // The cache gets a quarter of the heap limit, measured in bytes because sizeOf returns the
        // bitmap byte count; for example, a 256 MB heap gives a 64 MB cache.
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        final int cacheSize = maxMemory / 4;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        // Message 1 shows the loading dialog, message 2 arrives when a load ends, and message 3
        // settles the state after a 500 ms quiet period.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch(msg.what){
                    case 1:
                        // Avoids stacking a second dialog when several changes arrive, and skips
                        // showing one on a destroyed activity, where it could not attach.
                        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                            if (!isDestroyed()) {
                                mProgressDialog = ProgressDialog.show(MultiPickerActivity.this, "", getString(R.string.loading), true);
                            }
                        }
                        break;
                    case 2:
                        // A change arrived during the load, so the pending reload is replaced by
                        // one fresh reload in 500 ms instead of the dialog being closed.
                        if (mNeedUpdate) {
                            mNeedUpdate = false;
                            mHandler.removeCallbacks(mRunnable);
                            mRunnable = createRunnable();
                            mHandler.postDelayed(mRunnable, 500);
                        } else {
                            // No change came in, so the check repeats once more after 500 ms via
                            // message 3 before the dialog is closed.
                            mHandler.sendEmptyMessageDelayed(3, 500);
                        }
                        break;
                    case 3:
                        // A late change can still arrive in the 500 ms window after message 2, so
                        // it is checked again here before loading is declared done.
                        if (mNeedUpdate) {
                            mNeedUpdate = false;
                            mHandler.removeCallbacks(mRunnable);
                            mRunnable = createRunnable();
                            mHandler.postDelayed(mRunnable, 500);
                            break;
                        }
                        // Clearing mLoading lets the next observer callback schedule a reload
                        // instead of just flagging mNeedUpdate.
                        mLoading = false;
                        if (mProgressDialog != null && !mNeedUpdate && !mLoading && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        break;
                }
            }
        };
        // Only the images collection is watched, and notifications for descendant URIs are not
        // requested.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mObserverListener);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The cell edge is a seventh of the longer screen side; for example, on a 1080x1920
        // portrait screen the edge is 1920 / 7 = 274 px.
        mEdge = Math.max(dm.widthPixels, dm.heightPixels) / 7;

        // Continuing that example, 1080 / 274 gives 3 columns, because integer division drops the
        // remainder.
        mNumColumns = dm.widthPixels / mEdge;

        mGridView = (GridView) findViewById(R.id.main_gridview);
        mGridView.setAdapter(mAdapter);
        mGridView.setNumColumns(mNumColumns);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View cView, int position, long id) {
                    // A null item means the clicked row is an album header, since header rows hold
                    // null in mImagePath.
                    String mPath = (String) mGridView.getItemAtPosition(position);
                    String albumBucketID = mAlbumBucketID.get(position);

                    if (mPath == null && albumBucketID != null) {
                        // Clicking a header selects its album if none of that album is selected
                        // yet; otherwise it clears every selected image of the album.
                        if (mSelectBucketID.contains(albumBucketID) == false) {
                            // Image rows follow their header directly, so for a header at position
                            // 10 with a count of 4, rows 11 through 14 are selected; the loop
                            // stops early with a toast once the cap is reached.
                            for (int i=1;i<=mAlbumCount.get(Integer.parseInt(albumBucketID));i++) {
                                if(MultiPickerActivity.this.MaxLimitSelect <= mSelectPath.size()){
                                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.over_limitation), Toast.LENGTH_SHORT).show();
                                    break;
                                }
                                // The album is recorded only when at least one image is actually
                                // added, because the cap check comes first.
                                if (mSelectBucketID.contains(albumBucketID) == false) {
                                    mSelectBucketID.add(albumBucketID);
                                }
                                String selectPath = mImagePath.get(position + i);
                                if (mSelectPath.contains(selectPath) == false) {
                                    mSelectPath.add(selectPath);
                                }
                            }
                        } else {
                            // Matches are collected first and removed afterwards, so mSelectPath
                            // is not changed while it is being indexed.
                            ArrayList<String> mDeSelectPath = new ArrayList<String>();
                            for (int i=0;i<mSelectPath.size();i++) {
                                int indexOfselectPath = mImagePath.indexOf(mSelectPath.get(i));
                                // Each selected path is mapped back to its row to read that row's
                                // bucket ID; paths missing from the current lists (-1) are kept.
                                if (indexOfselectPath != -1 && mAlbumBucketID.get(indexOfselectPath).equals(albumBucketID)) {
                                    mDeSelectPath.add(mSelectPath.get(i));
                                }
                            }
                            for (int i=0;i<mDeSelectPath.size();i++) {
                                mSelectPath.remove(mDeSelectPath.get(i));
                            }
                            mSelectBucketID.remove(albumBucketID);
                        }
                    } else {
                        // A click on an image toggles it: removing it may also drop its album from
                        // mSelectBucketID, while adding it is refused at the cap.
                        if (mSelectPath.contains(mPath)) {
                            mSelectPath.remove(mPath);
                            if(mSelectPath.size() != 0){
                                // The loop stops at the first remaining selection from the same
                                // album; if none matches by the last index, the album is dropped.
                                // For example, with 2 left from other albums, i = 1 reaches the
                                // removal.
                                for(int i=0;i<mSelectPath.size();i++){
                                    int indexOfselectPath = mImagePath.indexOf(mSelectPath.get(i));
                                    if (indexOfselectPath != -1 && mAlbumBucketID.get(indexOfselectPath).equals(albumBucketID)) {
                                        break;
                                    }
                                    if(i == mSelectPath.size()-1){
                                        mSelectBucketID.remove(albumBucketID);
                                    }
                                }
                            }else{
                                mSelectBucketID.remove(albumBucketID);
                            }
                        }
                        else {
                            if(MultiPickerActivity.this.MaxLimitSelect <= mSelectPath.size()){
                                Toast.makeText(getApplicationContext(), getResources().getText(R.string.over_limitation), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (mSelectBucketID.contains(albumBucketID) == false) {
                                mSelectBucketID.add(albumBucketID);
                            }
                            mSelectPath.add(mPath);
                        }
                    }
                    // The title count and the OK and Cancel states follow the selection, and the
                    // grid redraws so the checkmarks update.
                    setActionBarTitle();
                    ((BaseAdapter) mGridView.getAdapter()).notifyDataSetChanged();
                }
            });
    }

    /**
     * Plain flag setter; the flag is read back only through checkIsShowImagePress.
     */
    public void setIsShowImagePress(boolean flag) {
        isShowImagePress = flag;
    }

    public boolean checkIsShowImagePress() {
        return isShowImagePress;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("MultiPickerActivity", "onPause");
        // Popups are dismissed and released on pause so they do not outlive the window they are
        // attached to.
        if (mAdapter != null && mAdapter.popup != null) {
            mAdapter.popup.dismiss();
            mAdapter.popup = null;
        }
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    protected void onResume() {
        super.onResume();
        // A null adapter means no completed load for this instance, so a new load starts,
        // replacing any earlier task; otherwise only the views are refreshed.
        if (mGridView.getAdapter() == null) {
            if (mLoadingTask != null && !mLoadingTask.isCancelled()) {
                mLoadingTask.cancel(true);
                mLoadingTask = null;
            }
            mLoadingTask = new LoadingTask();
            mLoadingTask.execute();
        }
        else {
            ((BaseAdapter) mGridView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, refreshes the title, the menu states
        // and the grid.
        if(hasFocus){
            setActionBarTitle();
            if (mGridView.getAdapter() != null) {
                ((BaseAdapter) mGridView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        Log.e("MultiPickerActivity", "onDestroy");
        // Stops change callbacks first, so the observer cannot post a reload against a finishing
        // activity.
        getContentResolver().unregisterContentObserver(mObserverListener);
        if (mLoadingTask != null) {
            mLoadingTask.cancel(true);
            mLoadingTask = null;
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Clearing under the lock makes a running loader finish its pass before the lists are
        // emptied.
        synchronized(mObject) {
            if(mGridView != null) {
                mGridView.removeAllViewsInLayout();
            }
            if(mAdapter != null) {
                mAdapter.onDestory();
                mAdapter = null;
            }
            mThumbNailID.clear();
            mImagePath.clear();
            mAlbumName.clear();
            mAlbumBucketID.clear();
            mAlbumCount.clear();
            mOrientation.clear();
        }
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
            mMemoryCache = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.asus_micromovie_multipickermenu, menu);
        mOkITEM = menu.findItem(R.id.menu_ok);
        mCancelItem = menu.findItem(R.id.menu_cancel);
        // Both actions start disabled and are enabled by setActionBarTitle once something is
        // selected.
        mOkITEM.setEnabled(false);
        mCancelItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Bounds-checked read under the loader's lock; it returns null, not an exception, for an index
     * past the end.
     */
    public String getImagePath(int i){
            synchronized(mObject) {
                if(mImagePath.size() > i)
                    return mImagePath.get(i);
                else return null;
            }
    }

    /**
     * Same bounds-checked, locked read as getImagePath, but for the bucket ID of a row.
     */
    public String getAlbumBucketID(int i) {
            synchronized(mObject) {
                if(mAlbumBucketID.size() > i)
                    return mAlbumBucketID.get(i);
                else
                    return null;
            }
    }

    /**
     * Shows a confirm dialog with a styled message; only the OK button runs the given listener,
     * and Cancel just closes the dialog.
     */
    private void showMicroFilmDialog(String function, OnClickListener positive) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MultiPickerActivity.this,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(getResources().getString(R.string.micromovie_title));

        TextView tv = new TextView(MultiPickerActivity.this.getApplicationContext());
        tv.setText(getString(R.string.relunch_microfilm_msg, getString(R.string.micromovie_title)));
        tv.setPadding(30, 30, 30, 30);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        tv.setTextColor(Color.BLACK);

        builder.setView(tv);

        builder.setPositiveButton(android.R.string.ok, positive);

        OnClickListener negative = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        };
        builder.setNegativeButton(android.R.string.cancel, negative);

        builder.show();
    }
    PopupWindow popup;
    private void startpreview() {
        // Copies the selection into a new list and hands it to the preview activity, then
        // finishes, so back does not return to the picker.
        ArrayList<String> mFileList = new ArrayList<String>();
        for(int i=0;i<mSelectPath.size();i++){
            Log.e("MultiPickerActivity", "Path:"+mSelectPath.get(i));
            mFileList.add(mSelectPath.get(i));
        }
        Intent mIntent = new Intent();
        mIntent.setClass(getApplicationContext(), MicroMovieActivity.class);
        mIntent.putStringArrayListExtra("FilePath", mFileList);
        mIntent.putExtra("InActivity",true);
        startActivity(mIntent);
        finish();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_cancel:
                // Clears both selection lists together so that no album stays marked without any
                // selected image.
                mSelectPath.clear();
                mSelectBucketID.clear();
                setActionBarTitle();
                ((BaseAdapter) mGridView.getAdapter()).notifyDataSetChanged();
                return true;
            case R.id.menu_ok:
                // When started from the add/remove flow, the result goes back to the caller;
                // otherwise preview starts, behind a confirm dialog when this marker file exists.
                File mFile = new File(Environment.getExternalStorageDirectory().toString(), ".MFCheck");
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Pick Photo", "SelectItem: " + mSelectPath.size(), (long)mSelectPath.size());
                if (LaunchFromAddRemove) {
                    ArrayList<String> mSelectOrientation = new ArrayList<String>();
                    ArrayList<String> mSelectThumbnailID = new ArrayList<String>();
                    int imageAlbum;
                    for(int i=0;i<mSelectPath.size();i++){
                        // Orientation and thumbnail ID are looked up through each path's row, so
                        // the three result lists line up index by index.
                        imageAlbum = mImagePath.indexOf(mSelectPath.get(i));
                        mSelectOrientation.add(mOrientation.get(imageAlbum));
                        mSelectThumbnailID.add(mThumbNailID.get(imageAlbum));
                    }

                    Intent data = new Intent();
                    data.putStringArrayListExtra("AddSelectPath", mSelectPath);
                    data.putStringArrayListExtra("AddSelectOrientation", mSelectOrientation);
                    data.putStringArrayListExtra("AddSelectThumbnailID", mSelectThumbnailID);
                    setResult(RESULT_OK, data);
                    finish();
                } else if (mFile.exists()) {
                    OnClickListener check = new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startpreview();

                        }
                    };

                    showMicroFilmDialog(getResources().getString(R.string.micromovie_title), check);
                }else{
                    startpreview();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setActionBarTitle(){
        // Menu items are null until onCreateOptionsMenu runs, hence the check; OK and Cancel are
        // enabled only when something is selected.
        if(mSelectPath.size() > 0){
            if (mOkITEM != null && mCancelItem != null) {
                mOkITEM.setEnabled(true);
                mCancelItem.setEnabled(true);
            }
        }else{
            if (mOkITEM != null && mCancelItem != null) {
                mOkITEM.setEnabled(false);
                mCancelItem.setEnabled(false);
            }
        }

       // The title shows count and cap; for example, 3 picks with the default cap read as (3/20).
       mActionBar.setTitle(getResources().getText(R.string.select_photos)+" ("+mSelectPath.size()+"/"+MaxLimitSelect+")");
    }

    /**
     * Performs the same single-image toggle as a click on an image row, with the same cap check
     * and album bookkeeping, for a path and bucket given by the caller.
     */
    public void checkbox(String mPath, String albumBucketID){
        if (mSelectPath.contains(mPath)) {
            mSelectPath.remove(mPath);
            if(mSelectPath.size() != 0){
                // The album stays marked if any remaining selection maps to the same bucket;
                // otherwise it is removed when the last index is reached.
                for(int i=0;i<mSelectPath.size();i++){
                    int indexOfselectPath = mImagePath.indexOf(mSelectPath.get(i));
                    if (indexOfselectPath != -1 && mAlbumBucketID.get(indexOfselectPath).equals(albumBucketID)) {
                        break;
                    }
                    if(i == mSelectPath.size()-1){
                        mSelectBucketID.remove(albumBucketID);
                    }
                }
            }else{
                mSelectBucketID.remove(albumBucketID);
            }
        }
        else {
            if(MultiPickerActivity.this.MaxLimitSelect <= mSelectPath.size()){
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.over_limitation), Toast.LENGTH_SHORT).show();
                return;
            }
            if (mSelectBucketID.contains(albumBucketID) == false) {
                mSelectBucketID.add(albumBucketID);
            }
            mSelectPath.add(mPath);
        }
        setActionBarTitle();
        ((BaseAdapter) mGridView.getAdapter()).notifyDataSetChanged();

    }

    /**
     * Its handler is created on the thread that builds the activity, so onChange runs there and
     * can touch the flags without locking.
     */
    private class ObserverListener extends ContentObserver {

        public ObserverListener() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            Log.e("MultiPickerActivity", "URI: " + uri);
            // The loading dialog is shown at once, while the reload itself waits 500 ms so that
            // bursts of changes collapse into one query.
            mHandler.sendEmptyMessageDelayed(1, 0);
            if (!mLoading) {
                mLoading = true;
                mRunnable = createRunnable();
                mHandler.postDelayed(mRunnable, 500);
            } else {
                // A load is already pending, so only a flag is set; message 2 or 3 picks it up
                // after the current load.
                mNeedUpdate = true;
            }
        }
    }

    /**
     * Each runnable cancels the current load and starts a new one; the handler keeps at most one
     * pending, because callers remove the old one first.
     */
    private Runnable createRunnable() {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                if (mLoadingTask != null) {
                    mLoadingTask.cancel(true);
                    mLoadingTask = null;
                }
                mLoadingTask = new LoadingTask();
                mLoadingTask.execute();
            }
        };
        return runnable;
    }

    private class LoadingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mHandler.sendEmptyMessageDelayed(1, 0);
            // Lists and adapter are dropped before the query so the background pass fills empty
            // lists; the grid's views go too, since the old adapter is released.
            synchronized(mObject) {
                if(mGridView != null) {
                    mGridView.removeAllViewsInLayout();
                }
                if(mAdapter != null) {
                    mAdapter.onDestory();
                    mAdapter = null;
                }
                mThumbNailID.clear();
                mImagePath.clear();
                mAlbumName.clear();
                mAlbumBucketID.clear();
                mAlbumCount.clear();
                mOrientation.clear();
            }
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Returns at once if the activity was torn down between execute and this point,
            // leaving the lists empty.
            if(isDestroyed()){
                return null;
            }
            Cursor c = null;

            // Holds the lock for both queries, so the getters and onDestroy wait until the lists
            // are consistent.
            synchronized(mObject) {
                try {
                    // Sorting by album name, then bucket ID, keeps each album's rows together,
                    // which the header logic needs, with the newest photos first inside each
                    // album.
                    c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] { ImageColumns._ID,
                            ImageColumns.DATA,
                            ImageColumns.BUCKET_DISPLAY_NAME,
                            ImageColumns.BUCKET_ID,
                            ImageColumns.ORIENTATION,
                            ImageColumns.WIDTH,
                            ImageColumns.HEIGHT},
                            // exclude gif file
                            BUCKET_CONTAIN_CAMERA_IMAGE,
                            null,
                            ImageColumns.BUCKET_DISPLAY_NAME + " asc," +
                            ImageColumns.BUCKET_ID + " asc," +
                            ImageColumns.DATE_TAKEN + " desc");

                    // Counts images in the current album, so the count is written back when the
                    // next album starts or the loop ends.
                    int count = 0;
                    // Decode to check if it can be decoded
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    if(c != null){
                        for(int i = 0; i < c.getCount(); i++) {
                            if(isDestroyed() || isCancelled()) {
                                return null;
                            }
                            c.moveToPosition(i);
                            // The bounds-only decode runs only when the store lacks width or
                            // height, and rows whose bounds come back zero or negative are skipped
                            // as undecodable.
                            if (c.getString(5) == null || c.getString(6) == null) {
                                options.inSampleSize = 1024;
                                BitmapFactory.decodeFile(c.getString(1), options);
                                // load failed
                                if (options.outWidth <= 0 || options.outHeight <= 0) {
                                    continue;
                                }
                            }
                            // A bucket not yet in mAlbumCount starts a new album: the previous
                            // album's count is stored under the last row's bucket, and then a
                            // header row with null path, thumbnail and orientation is added.
                            if (mAlbumCount.get(c.getInt(3)) == null) {
                                //Thumbnail
                                if (count != 0) {
                                    mAlbumCount.put(Integer.parseInt(mAlbumBucketID.get(mAlbumBucketID.size() - 1)), count);
                                    count = 0;
                                }
                                mThumbNailID.add(null);
                                //Path
                                mImagePath.add(null);
                                //AlbumName
                                mAlbumName.add(c.getString(2));
                                //AlbumID
                                mAlbumBucketID.add(c.getString(3));
                                // The new bucket is stored with 0 so later rows of the album see
                                // it as known; the real count replaces this value when the album
                                // ends.
                                mAlbumCount.put(c.getInt(3), count);
                                //Orientation
                                mOrientation.add(null);
                            }
                            count ++;
                            //Thumbnail
                            mThumbNailID.add(c.getString(0));
                            //Path
                            mImagePath.add(c.getString(1));
                            //AlbumName
                            mAlbumName.add(c.getString(2));
                            //AlbumID
                            mAlbumBucketID.add(c.getString(3));
                            //Orientation
                            if(c.getString(4) == null){
                                mOrientation.add("0");
                            } else {
                                mOrientation.add(c.getString(4));
                            }
                        }
                        // The last album in the cursor has no following header to write its count,
                        // so it is written here.
                        if(count != 0){
                            mAlbumCount.put(Integer.parseInt(mAlbumBucketID.get(mAlbumBucketID.size() - 1)), count);
                            count = 0;
                        }
                    }
                    if (c != null) {
                        c.close();
                    }
                    c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] { ImageColumns._ID,
                            ImageColumns.DATA,
                            ImageColumns.BUCKET_DISPLAY_NAME,
                            ImageColumns.BUCKET_ID,
                            ImageColumns.ORIENTATION,
                            ImageColumns.WIDTH,
                            ImageColumns.HEIGHT},
                            // exclude gif file
                            ImageColumns.MIME_TYPE + " not like \"image/gif\"",
                            null,
                            ImageColumns.BUCKET_DISPLAY_NAME + " asc," +
                            ImageColumns.BUCKET_ID + " asc," +
                            ImageColumns.DATE_TAKEN + " desc");
                    if(c != null){
                        for(int i = 0; i < c.getCount(); i++) {
                            if(isDestroyed() || isCancelled()) {
                                return null;
                            }
                            c.moveToPosition(i);
                            // Skip camera images, they were loaded by the first query
                            if (c.getString(1).contains("DCIM/Camera") &&
                                    (c.getInt(3) == CAMERA_BUCKET_ID || c.getInt(3) == SD_CAMERA_BUCKET_ID)) {
                                continue;
                            }
                            if (c.getString(5) == null || c.getString(6) == null) {
                                options.inSampleSize = 1024;
                                BitmapFactory.decodeFile(c.getString(1), options);
                                // load failed
                                if (options.outWidth <= 0 || options.outHeight <= 0) {
                                    continue;
                                }
                            }
                            if (mAlbumCount.get(c.getInt(3)) == null) {
                                if (count != 0) {
                                    mAlbumCount.put(Integer.parseInt(mAlbumBucketID.get(mAlbumBucketID.size() - 1)), count);
                                    count = 0;
                                }
                                //Thumbnail
                                mThumbNailID.add(null);
                                //Path
                                mImagePath.add(null);
                                //AlbumName
                                mAlbumName.add(c.getString(2));
                                //AlbumID
                                mAlbumBucketID.add(c.getString(3));
                                mAlbumCount.put(c.getInt(3), count);
                                //Orientation
                                mOrientation.add(null);
                            }
                            count ++;
                            //Thumbnail
                            mThumbNailID.add(c.getString(0));
                            //Path
                            mImagePath.add(c.getString(1));
                            //AlbumName
                            mAlbumName.add(c.getString(2));
                            //AlbumID
                            mAlbumBucketID.add(c.getString(3));
                            //Orientation
                            if(c.getString(4) == null){
                                mOrientation.add("0");
                            } else {
                                mOrientation.add(c.getString(4));
                            }
                        }
                        // Stores the count for the last album of the second query, for the same
                        // reason as after the first loop.
                        if (count != 0) {
                            mAlbumCount.put(Integer.parseInt(mAlbumBucketID.get(mAlbumBucketID.size() - 1)), count);
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The activity may be gone by the time the load ends, so the views are not touched
            // then.
            if(isDestroyed()){
                return;
            }

            // The empty-state text appears when the load added no rows at all, header rows
            // included.
            if(mThumbNailID.size() == 0){
                mNoPhotoTextView.setVisibility(View.VISIBLE);
            }
            else{
                mNoPhotoTextView.setVisibility(View.GONE);
            }

            // Old selections are cleared because their row positions may have changed after the
            // reload.
            for(int i=mSelectPath.size()-1;i>=0;i--){
                mSelectPath.remove(i);
            }
            for(int i=mSelectBucketID.size()-1;i>=0;i--){
                mSelectBucketID.remove(i);
            }
            // On the first load in the add/remove flow, the caller's paths are reselected; paths
            // no longer present in the store are left out.
            if(LaunchFromAddRemove && LoadFromAddRemove){
                LoadFromAddRemove = false;
                int imageAlbum;
                ArrayList<String> mSelectOrientation = new ArrayList<String>();
                ArrayList<String> mSelectPathFromAdd = getIntent().getStringArrayListExtra("SelectPath");
                for(int i=0;i<mSelectPathFromAdd.size();i++){
                    imageAlbum = mImagePath.indexOf(mSelectPathFromAdd.get(i));
                    if(imageAlbum != -1){
                        mSelectPath.add(mSelectPathFromAdd.get(i));
                        String albumBucketID = mAlbumBucketID.get(imageAlbum);
                        if (mSelectBucketID.contains(albumBucketID) == false) {
                            mSelectBucketID.add(albumBucketID);
                        }
                    }
                }
            }
            // A new adapter is made on each load, after the lists are filled, so it only ever sees
            // complete data.
            mAdapter = new MultiPickerAdapter(MultiPickerActivity.this);
            mGridView.setAdapter(mAdapter);

            setActionBarTitle();
            ((BaseAdapter) mGridView.getAdapter()).notifyDataSetChanged();

            // Tells the handler the load finished, so it can either run one queued reload or close
            // the progress dialog.
            mHandler.sendEmptyMessageDelayed(2, 0);
        }
    }
}
