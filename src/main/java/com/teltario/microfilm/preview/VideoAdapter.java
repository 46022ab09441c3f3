/*
 * Backs a grid of video-show themes in VideoShowActivity. getView binds each theme tile and sizes
 * it, by orientation and a column-count resource, through one of the two ThemeInfo overloads.
 * Thumbnails come from an LruCache keyed by theme id, or from AsyncImageLoder tasks tracked per
 * position in mTaskPool. Tapping a tile either opens ContentCenterActivity for the "get more"
 * entry, or changes the selected theme and its default music through setSelectedID. Progress is
 * reported to the MicroMovieListener as numeric codes posted through mHandler. InitialAdapter must
 * run once the script manager is prepared, because it sizes the per-position mIsNeedUpdate flags
 * that getView and ThemeInfo index.
 */
package com.teltario.microfilm.preview;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.contentmanager.app.ContentCenterActivity;
import com.teltario.microfilm.script.VideoScript;
import com.teltario.microfilm.util.MusicManager;
import com.teltario.microfilm.util.VideoManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Items are read straight from the activity's script manager, cast to VideoManager, by position;
 * the adapter keeps only view and thumbnail state of its own.
 */
public class VideoAdapter extends BaseAdapter {
    protected VideoShowActivity mActivity;
    /**
     * Lock held by ThemeInfo and onPostExecute while they read or change mTaskPool.
     */
    private final Object mObject = new Object();
    private DisplayMetrics dm = new DisplayMetrics();
    private static final String TAG = "VideoAdapter";

    /**
     * Pending thumbnail loads keyed by adapter position; a position holds at most one task,
     * because ThemeInfo cancels the old one before registering a new one.
     */
    private SparseArray<AsyncTask> mTaskPool = new SparseArray<AsyncTask>();

    /**
     * One flag per position, true while that tile's thumbnail still has to be applied from the
     * cache or a loader; InitialAdapter refills it with one false per item.
     */
    private ArrayList<Boolean> mIsNeedUpdate = new ArrayList<Boolean>();

    private int maxMemory = (int) Runtime.getRuntime().maxMemory();

    /**
     * Cache budget is a tenth of the heap limit in bytes, e.g. a 256 MB limit gives about 25.6 MB
     * of bitmaps.
     */
    private int cacheSize = maxMemory / 10;

    /**
     * Position whose theme name gets the selected state besides position 0; clicks move it.
     */
    private int mFocusItemPos = 1;
    /**
     * Theme id of the selected tile, -1 until the first prepared getView picks the theme at
     * mStartPosition.
     */
    private long SelectedID = -1;
    /**
     * Static and reset to 1 by each constructor, so every adapter instance shares one start
     * position.
     */
    public static int mStartPosition;
    private MicroMovieListener mUpdatelistener;

    /**
     * Thumbnails keyed by theme id; onDestroy evicts the cache and sets it to null.
     */
    private LruCache<Long, Drawable> mMemoryCache = new LruCache<Long, Drawable>(cacheSize) {
        @Override
        protected int sizeOf(Long key, Drawable value) {
            // Every cached drawable must be a BitmapDrawable; its weight is the bitmap's byte
            // count, e.g. 512x512 at 4 bytes per pixel costs 1,048,576.
            return ((BitmapDrawable) value).getBitmap().getByteCount();
        }
    };

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that builds the
     * adapter and delivers there.
     */
    private final Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // Translates internal codes 0 to 3 into listener codes 3, 4, 6 and 7; with no listener
            // set, messages are dropped.
            if (mUpdatelistener != null) {
                switch (msg.what) {
                    case 0:
                        MicroFilmImpl.debugLog('i', TAG, "(debug) ", "handleMessage (L:75): MSG_STOP_PLAY", null);
                        mUpdatelistener.doUpdate(3);
                        break;
                    case 1:
                        MicroFilmImpl.debugLog('i', TAG, "(debug) ", "handleMessage (L:79): MSG_UPDATE", null);
                        mUpdatelistener.doUpdate(4);
                        break;
                    case 2:
                        MicroFilmImpl.debugLog('i', TAG, "(debug) ", "handleMessage (L:83): MSG_PAUSE", null);
                        mUpdatelistener.doUpdate(6);
                        break;
                    case 3:
                        MicroFilmImpl.debugLog('i', TAG, "(debug) ", "handleMessage (L:87): MSG_UPDATE_ADAPTER", null);
                        mUpdatelistener.doUpdate(7);
                        break;
                    default:
                        break;
                }
            }
        }


    };

    /**
     * Resetting the static start position here also affects any other live instance.
     */
    public VideoAdapter(VideoShowActivity activity) {
        mActivity = activity;
        mStartPosition = 1;
    }

    /**
     * No item object or stable id is exposed; tiles resolve their data by position through the
     * script manager.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The item count is the script manager's script size, so the grid follows that manager.
     */
    @Override
    public int getCount() {
        return mActivity.mScriptManager.getScriptSize();
    }

    /**
     * Cached sub-views of one tile, stored as the convertView tag so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        private View mThemeView;
        private ImageView mThemeImage;
        /**
         * Theme currently shown by this tile; loaders compare against it before drawing, -1
         * meaning none.
         */
        private long mVideoShowThemeId = -1;
        private ImageView mCheckView;
        private ImageView mSelectView;
        private View mPhotoNumber;
        private ImageView mPhotoNumber_icon;
        private TextView mPhotoNumber_number;
        private TextView mThemeName;
        private ImageView mThemeBadge;
    }

    /**
     * Loads one thumbnail off the UI thread and applies it only if the target holder still shows
     * the same theme.
     */
    private class AsyncImageLoder extends AsyncTask<Integer, Void, Drawable> {
        private WeakReference<ViewHolder> imageViewReference;
        private int position = -1;
        /**
         * Copied at construction, so the task keeps loading the theme the holder had then, even if
         * the holder is rebound meanwhile.
         */
        private final long mThemeId;

        /**
         * Holds the holder weakly so a pending load does not keep a discarded row alive.
         */
        public AsyncImageLoder(ViewHolder viewholder) {
            imageViewReference = new WeakReference<ViewHolder>(viewholder);
            mThemeId = viewholder.mVideoShowThemeId;
        }

        @Override
        protected Drawable doInBackground(Integer... params) {
            Drawable mDrawable;
            ViewHolder mViewHolder = imageViewReference.get();
            LruCache<Long, Drawable> cache = mMemoryCache;
            position = params[0];
            // Gives up with null when the holder was collected, the task was cancelled, the
            // activity is destroyed or no valid position was passed.
            if (mViewHolder != null && !isCancelled() && !mActivity.isDestroyed() && position >= 0) {
                mDrawable = null;
                // The null check guards against onDestroy having already set mMemoryCache to null.
                if (cache != null && cache.get(mThemeId) != null) {
                    mDrawable = cache.get(mThemeId);
                } else {
                    // A failed load, including OutOfMemoryError, is printed and leaves the
                    // drawable null. LruCache rejects a null value with NullPointerException,
                    // which lands in the same catch, so a null image is never cached.
                    try {
                        mDrawable = ((VideoManager)mActivity.mScriptManager).getVideoShow(mThemeId).getThemeImage(mActivity);
                        if(cache != null){
                            cache.put(mThemeId, mDrawable);
                        }
                    } catch (Exception | OutOfMemoryError e)
                    {
                        e.printStackTrace();
                    }
                }
                // Only logs; the null result still reaches onPostExecute, which then clears the
                // image.
                if (mDrawable == null) {
                    Log.e(TAG, "Thumbnail is null at position: " + position);
                    mDrawable = null;
                }

            } else {
                mDrawable = null;
            }

            return mDrawable;
        }

        /**
         * Runs on the UI thread once the background load has returned.
         */
        @Override
        protected void onPostExecute(Drawable result) {
            if ((isCancelled() || mActivity.isDestroyed()) && result != null) {
                ((BitmapDrawable) result).getBitmap().recycle();
                result = null;
            }
            // The id comparison stops a late result from landing on a recycled row that now shows
            // another theme.
            ViewHolder holder = imageViewReference.get();
            if (holder != null && holder.mVideoShowThemeId == mThemeId) {
                holder.mThemeImage.setImageDrawable(result);
            }
            // Code 3 becomes listener code 7 (MSG_UPDATE_ADAPTER) whether or not an image was
            // applied.
            SendMSG(3);
            synchronized (mObject) {
                // mTaskPool is null after onDestroy, hence the check before removing this
                // position's entry.
                if (mTaskPool != null && position >= 0)
                    mTaskPool.remove(position);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Static read of the shared start position.
     */
    public static int getStartPosition(){
        return mStartPosition;
    }

    /**
     * Binds one tile: builds or reuses the holder, sets selection marks and click handling, then
     * sizes the tile and starts or applies its thumbnail through ThemeInfo.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder mViewHolder;
        if (convertView == null) {
            mViewHolder = new ViewHolder();
            LayoutInflater li = LayoutInflater.from(mActivity);
            convertView = li.inflate(R.layout.asus_micromovie_slideshow, null);
            mViewHolder.mThemeView = (View) convertView.findViewById(R.id.micromovie_theme);
            // The ripple selector is only set on API 21 and later; older devices keep the layout's
            // own background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mViewHolder.mThemeView.setBackground(
                        mActivity.getResources().getDrawable(
                                R.drawable.theme_ripple_selector));
            }
            mViewHolder.mThemeImage = (ImageView) convertView.findViewById(R.id.micromovie_theme_pic);
            // Seeds the holder with this position's theme id; -1 marks a position with no video
            // show.
            if (((VideoManager)mActivity.mScriptManager).getVideoShow(position) != null) {
                mViewHolder.mVideoShowThemeId = ((VideoManager)mActivity.mScriptManager).getVideoShow(position).getVideoThemeId() ;
            } else {
                mViewHolder.mVideoShowThemeId = -1;
            }
            mViewHolder.mCheckView = (ImageView) convertView.findViewById(R.id.micromovie_theme_check);
            mViewHolder.mSelectView = (ImageView) convertView.findViewById(R.id.micromovie_theme_select);
            mViewHolder.mPhotoNumber = (View) convertView.findViewById(R.id.micromovie_theme_num);
            mViewHolder.mPhotoNumber_icon = (ImageView) convertView.findViewById(R.id.micromovie_theme_icon);
            mViewHolder.mPhotoNumber_number = (TextView) convertView.findViewById(R.id.micromovie_theme_count);
            mViewHolder.mThemeName = (TextView) convertView.findViewById(R.id.micromovie_theme_name);
            mViewHolder.mThemeBadge = (ImageView) convertView.findViewById(R.id.micromovie_theme_select_badge);

            // When the flag list is non-empty it must already have an entry at this position,
            // which InitialAdapter provides by adding one per item.
            if (mViewHolder.mVideoShowThemeId != -1) {
                if (mIsNeedUpdate.size() != 0) {
                    mIsNeedUpdate.set(position, true);
                } else {
                    mIsNeedUpdate.add(true);
                }
                mViewHolder.mThemeImage.setBackgroundColor(Color.TRANSPARENT);
            }

            convertView.setTag(mViewHolder);
        } else {
            // Drops the old listener so a recycled row cannot fire for its previous position
            // before the new one is attached.
            mViewHolder = (ViewHolder) convertView.getTag();
            mViewHolder.mThemeView.setOnClickListener(null);
        }

        // Rows are only filled once the script manager is prepared and the position has a video
        // show; otherwise the inflated view is returned unbound.
        if (((VideoManager)mActivity.mScriptManager).getVideoShow(position) != null  && mActivity.mScriptManager.IsPrePared()) {
            // The first prepared bind chooses the theme at mStartPosition, 1 by default, as the
            // selection.
            if (SelectedID == -1 && mActivity.mScriptManager.IsPrePared()) {
                SelectedID = ((VideoManager)mActivity.mScriptManager).getVideoShow(mStartPosition).getVideoThemeId();
                Log.e("VideoAdapter", "SelectedID: " + SelectedID);
            }

            Resources res = mActivity.getResources();

            // Raw pixels, not density-scaled.
            convertView.setPadding(5, 5, 5, 5);

            // Reset all marks first, because a recycled view may carry marks from another
            // position.
            mViewHolder.mCheckView.setVisibility(View.INVISIBLE);
            mViewHolder.mSelectView.setVisibility(View.INVISIBLE);
            mViewHolder.mPhotoNumber.setVisibility(View.INVISIBLE);
            mViewHolder.mThemeBadge.setVisibility(View.INVISIBLE);

            mViewHolder.mThemeView.setOnClickListener(getOnClickListener(position, convertView));
            // Check and select marks show only on the tile whose theme id equals SelectedID.
            if (((VideoManager)mActivity.mScriptManager).getVideoShow(position).getVideoThemeId() == SelectedID) {
                mViewHolder.mCheckView.setVisibility(View.VISIBLE);
                mViewHolder.mSelectView.setVisibility(View.VISIBLE);
            }
            mViewHolder.mThemeName.setTextColor(res.getColor(R.color.minimovie_theme_name_color));

            // The "get more" entry that opens the content center
            if (((VideoManager)mActivity.mScriptManager).getVideoShow(position).getVideoThemeId() == 10000000000000L) {
                // The theme id 10000000000000L marks the "get more" tile: no padding in landscape,
                // a bottom gap in portrait, and a name in the app's main color.
                int orientation = mActivity.getResources().getConfiguration().orientation;
                if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mViewHolder.mThemeView.setPadding(0, 0, 0, 0);
                } else {
                    mViewHolder.mThemeView.setPadding(0, 0, 0, res.getDimensionPixelSize(R.dimen.micromovie_theme_gap_portrait));
                }

                mViewHolder.mThemeName.setTextColor(res.getColor(R.color.app_main_color));

            } else {
                // Ordinary themes get a top gap in landscape and a bottom gap in portrait.
                if(res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mViewHolder.mThemeView.setPadding(0, res.getDimensionPixelSize(R.dimen.micromovie_theme_gap_landscape), 0, 0);
                } else {
                    mViewHolder.mThemeView.setPadding(0, 0, 0, res.getDimensionPixelSize(R.dimen.micromovie_theme_gap_portrait));
                }
                mViewHolder.mSelectView.setImageDrawable(res.getDrawable(R.drawable.asus_micromovie_theme_select));
            }

            // A positive column count picks the five-argument ThemeInfo; zero or less derives the
            // width and uses the four-argument one.
            int columnNums=res.getInteger(R.integer.micromovie_theme_columns);
            int mSelectImageWidth=res.getDimensionPixelSize(R.dimen.asus_micromovie_theme_select_width);

            if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // getRealMetrics includes system bars, so the width is the full physical screen
                // width.
                mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

                if(columnNums > 0) {
                    // e.g. 1080 px across 3 columns gives 360 px per tile.
                    int columnWidth=(int) ((float)dm.widthPixels/columnNums);
                    ThemeInfo(position, convertView, mViewHolder, columnWidth, mSelectImageWidth);
                } else {
                    // e.g. 1080 px with a 200 px select width fits 5 columns.
                    columnNums=(int) (dm.widthPixels/mSelectImageWidth);
                    int paddingwith = res.getDimensionPixelSize(R.dimen.preview_portrait_padding);
                    // Subtracts 10 px per column and padding on both sides, then keeps 90%, e.g.
                    // (1080 - 50 - 32) / 5 = 199.6, times 0.9 gives 179.
                    int columnWidth = (int) (((dm.widthPixels - 10 * columnNums - paddingwith * 2) / (float) columnNums) * 0.9f);
                    ThemeInfo(position, convertView, mViewHolder, columnWidth);
                }

            } else {

                if(columnNums > 0) {
                    // Landscape with a column count widens the tile to 2.2 select widths, e.g. 200
                    // px gives 440.
                    int columnWidth = (int) (mSelectImageWidth * 2.2f);
                    ThemeInfo(position, convertView, mViewHolder, columnWidth, mSelectImageWidth);
                } else {
                    // e.g. a 200 px select width gives 180 px tiles.
                    int columnWidth = (int) (mSelectImageWidth * 0.9f);
                    ThemeInfo(position, convertView, mViewHolder, columnWidth);
                }

            }
        }

        return convertView;
    }

    /**
     * Does nothing until the script manager is prepared. It rebuilds the flags, empties the
     * thumbnail cache and points script 0 at the start theme, then installs default music unless
     * the user picked some.
     */
    public void InitialAdapter(){
        if(mActivity.mScriptManager.IsPrePared()) {
            mActivity.mScriptManager.InitialScript();

            // One false per item, sized by getCount, which getView and ThemeInfo later index by
            // position.
            mIsNeedUpdate.clear();
            for (int i = 0; i < getCount(); i++) {
                mIsNeedUpdate.add(false);
            }

            // Evicting forces thumbnails to be reloaded for the freshly initialised scripts.
            if (mMemoryCache != null) {
                mMemoryCache.evictAll();
            }

            ((VideoScript)mActivity.mScriptManager.getScript(0)).setVideoInfo(((VideoManager)mActivity.mScriptManager).getVideoShow(mStartPosition));

            // Default music is written when script 0's theme has no music element yet, or has one
            // the user did not choose.
            if(mActivity.mMusicManager.getMusicElement(mActivity.mScriptManager.getScript(0).getThemeId()) == null
                    || !mActivity.mMusicManager.IsUserSelectMusic(mActivity.mScriptManager.getScript(0).getThemeId())) {
                // A content theme uses its own music path with duration -1; a built-in theme uses
                // the file for script 0's music id and that id's default duration.
                if (mActivity.mScriptManager.getIsContent(mStartPosition)) {
                    mActivity.mMusicManager.putMusicElement(mActivity.mScriptManager.getThemeID(0), mActivity.mScriptManager.getMusicPath(mStartPosition), null
                            , 0, -1, false, true);
                } else {
                    mActivity.mMusicManager.putMusicElement(mActivity.mScriptManager.getThemeID(0), MusicManager.getFilePath(mActivity.mScriptManager.getScript(0).getMusicId()), null
                            , 0, MusicManager.getDefaultMusicDuration(mActivity.mScriptManager.getScript(0).getMusicId()), false, true);
                }
            }
        }
    }

    /**
     * Same work as InitialAdapter.
     */
    public void UpdateAdapter() {
        InitialAdapter();
    }

    /**
     * Listener that receives the codes mHandler translates; without one, messages are ignored.
     */
    public void setUpdateLintener(MicroMovieListener updateListener ) {
        this.mUpdatelistener = updateListener;
    }

    /**
     * Posts the code to mHandler, so delivery happens later on the handler's thread, not inside
     * this call.
     */
    private void SendMSG(int msg){
        Message m = new Message();
        m.what = msg;
        mHandler.sendMessage(m);
    }

    public long getSelectedID() {
        return SelectedID;
    }

    /**
     * Besides storing the id, this points script 0 at the show for that id and applies the same
     * default-music rule as InitialAdapter, keyed by the id.
     */
    public void setSelectedID(long selectedID) {
        this.SelectedID = selectedID;

        ((VideoScript)mActivity.mScriptManager.getScript(0)).setVideoInfo(((VideoManager)mActivity.mScriptManager).getVideoShow(selectedID));

        if(mActivity.mMusicManager.getMusicElement(mActivity.mScriptManager.getScript(0).getThemeId()) == null
                || !mActivity.mMusicManager.IsUserSelectMusic(mActivity.mScriptManager.getScript(0).getThemeId())) {
            if (mActivity.mScriptManager.getIsContent(selectedID)) {
                mActivity.mMusicManager.putMusicElement(mActivity.mScriptManager.getThemeID(0), mActivity.mScriptManager.getMusicPath(selectedID), null
                        , 0, -1, false, true);
            } else {
                mActivity.mMusicManager.putMusicElement(mActivity.mScriptManager.getThemeID(0), MusicManager.getFilePath(mActivity.mScriptManager.getScript(0).getMusicId()), null
                        , 0, MusicManager.getDefaultMusicDuration(mActivity.mScriptManager.getScript(0).getMusicId()), false, true);
            }
        }
    }

    /**
     * Cancels pending loads and drops the pool and the cache, setting both fields to null; loaders
     * and onPostExecute check for that.
     */
    public void onDestroy() {
        if (mTaskPool != null) {
            // Walks backwards so removeAt does not shift entries still to be visited.
            for (int i = mTaskPool.size() - 1; i >= 0; i--) {
                if (mTaskPool.valueAt(i) != null && !mTaskPool.valueAt(i).isCancelled()) {
                    mTaskPool.valueAt(i).cancel(true);
                    mTaskPool.removeAt(i);
                }
            }
            // Tasks already cancelled are skipped above; nulling the pool makes onPostExecute stop
            // touching it.
            mTaskPool = null;
        }

        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
            mMemoryCache = null;
        }


        for (int i = 0; i < getCount(); i++) {
            if (getItem(i) == null)
                continue;

            if (((ViewHolder) getItem(i)).mThemeImage != null)
                ((BitmapDrawable) ((ViewHolder) getItem(i)).mThemeImage.getDrawable()).getBitmap().recycle();

            if (((ViewHolder) getItem(i)).mCheckView != null)
                ((BitmapDrawable) ((ViewHolder) getItem(i)).mCheckView.getDrawable()).getBitmap().recycle();

            if (((ViewHolder) getItem(i)).mSelectView != null)
                ((BitmapDrawable) ((ViewHolder) getItem(i)).mSelectView.getDrawable()).getBitmap().recycle();

            if (((ViewHolder) getItem(i)).mPhotoNumber_icon != null)
                ((BitmapDrawable) ((ViewHolder) getItem(i)).mPhotoNumber_icon.getDrawable()).getBitmap().recycle();

            if (((ViewHolder) getItem(i)).mThemeBadge != null)
                ((BitmapDrawable) ((ViewHolder) getItem(i)).mThemeBadge.getDrawable()).getBitmap().recycle();

        }


    }

    /**
     * Used when no column count is configured: the picture area is a columnWidth square and the
     * thumbnail is scaled by columnWidth over the select width.
     */
    private void ThemeInfo(final int position, View convertView, final ViewHolder mViewHolder, final int columnWidth) {
        AsyncImageLoder mTask;
        Resources res=mActivity.getResources();

        int mSelectImageWidth=res.getDimensionPixelSize(R.dimen.asus_micromovie_theme_select_width);
        int mThemeImageWidth=res.getDimensionPixelSize(R.dimen.asus_micromovie_theme_00_width);
        // e.g. column 179 over select 200 is 0.895, so a 150 px theme image becomes 134 px.
        float ratio=(float)columnWidth/(float)mSelectImageWidth;
        int adjustImageWidth=(int) (mThemeImageWidth*ratio);

        //Theme screen layout
        View mThemeLayout=convertView.findViewById(R.id.micromovie_theme_pic_layout);
        LinearLayout.LayoutParams mThemeLayoutParams = new LinearLayout.LayoutParams(columnWidth, columnWidth);
        mThemeLayout.setLayoutParams(mThemeLayoutParams);

        RelativeLayout.LayoutParams mImageViewLayoutParams = new RelativeLayout.LayoutParams(adjustImageWidth, adjustImageWidth);
        mImageViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mViewHolder.mThemeImage.setLayoutParams(mImageViewLayoutParams);

        // Read fresh from the manager, because the holder may have been recycled from another
        // position.
        long videoThemeId = ((VideoManager)mActivity.mScriptManager).getVideoShow(position).getVideoThemeId();

        // Reloads when the position's theme differs from the one the holder shows, or when the
        // flag says the image is still owed.
        if ((videoThemeId != -1 && mViewHolder.mVideoShowThemeId
                != videoThemeId) || mIsNeedUpdate.get(position)) {
            // Updating the holder before creating the task lets the task capture the new id, which
            // onPostExecute then matches.
            mViewHolder.mVideoShowThemeId = videoThemeId;
            mViewHolder.mThemeImage.setBackgroundColor(Color.TRANSPARENT);
            // On a cache hit the image is applied now and the flag cleared; after an async load
            // the flag stays true until a later bind finds the image cached.
            if (mMemoryCache.get(mViewHolder.mVideoShowThemeId) != null) {
                mIsNeedUpdate.set(position, false);
                mViewHolder.mThemeImage.setImageDrawable(mMemoryCache.get(mViewHolder.mVideoShowThemeId));
            } else {
                mIsNeedUpdate.set(position, true);
                // Cancelling the previous task for this position keeps at most one loader per
                // position.
                synchronized (mObject) {
                    if (mTaskPool.get(position) != null) {
                        mTaskPool.get(position).cancel(true);
                        mTaskPool.remove(position);
                    }
                    mTask = new AsyncImageLoder(mViewHolder);
                    // THREAD_POOL_EXECUTOR lets several thumbnails load in parallel, unlike the
                    // default serial executor.
                    mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
                    mTaskPool.put(position, mTask);
                }

            }
        }

        // The select overlay covers the whole column square, centred over the thumbnail.
        RelativeLayout.LayoutParams mSelectImageViewLayoutParams=new RelativeLayout.LayoutParams(columnWidth, columnWidth);
        mSelectImageViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        mViewHolder.mSelectView.setLayoutParams(mSelectImageViewLayoutParams);

        mViewHolder.mThemeName.setText(((VideoManager)mActivity.mScriptManager).getVideoShow(position).getVideoShowName(false));
        mViewHolder.mThemeName.setClickable(true);
        mViewHolder.mThemeName.setFocusable(true);
        mViewHolder.mThemeName.setFocusableInTouchMode(true);
        // The name of position 0 and of the last-clicked position gets the selected state; all
        // others are cleared, since views are recycled.
        if (position == 0 || position == mFocusItemPos) {
            mViewHolder.mThemeName.setSelected(true);
        } else {
            mViewHolder.mThemeName.setSelected(false);
        }

        // The new badge is only toggled for content themes; other tiles keep the INVISIBLE state
        // getView set.
        if (mActivity.mScriptManager.getIsContent(position)) {
            if (mActivity.mScriptManager.getIsShowNewIcon(position)) {
                mViewHolder.mThemeBadge.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.mThemeBadge.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Used when a column count is configured: the content block is columnWidth wide, the picture
     * area is an imageWidth square, and the thumbnail takes the intrinsic width of the theme_00
     * drawable.
     */
    private void ThemeInfo(final int position, View convertView, final ViewHolder mViewHolder, final int columnWidth, final int imageWidth) {
        AsyncImageLoder mTask;

        RelativeLayout mThemeLayout = (RelativeLayout) convertView.findViewById(R.id.micromovie_theme_content);
        RelativeLayout.LayoutParams mThemeLayoutParams = new RelativeLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        mThemeLayout.setLayoutParams(mThemeLayoutParams);

        RelativeLayout mThemePicLayout = (RelativeLayout) convertView.findViewById(R.id.micromovie_theme_pic_layout);
        RelativeLayout.LayoutParams mThemePicLayoutParams = new RelativeLayout.LayoutParams(imageWidth, imageWidth);
        mThemePicLayout.setLayoutParams(mThemePicLayoutParams);

        ImageView mImageView = (ImageView) convertView.findViewById(R.id.micromovie_theme_pic);
        // The intrinsic width follows the drawable resource and the screen density, not the column
        // width.
        final int MixThemeImageWidth=mActivity.getResources().getDrawable(R.drawable.asus_micromovie_theme_00).getIntrinsicWidth();
        RelativeLayout.LayoutParams mImageViewLayoutParams = new RelativeLayout.LayoutParams(MixThemeImageWidth, MixThemeImageWidth);
        mImageViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mImageView.setLayoutParams(mImageViewLayoutParams);

        long VideoThemeId = ((VideoManager)mActivity.mScriptManager).getVideoShow(position).getVideoThemeId();
        // Same reload rule and loader bookkeeping as the four-argument overload.
        if ((VideoThemeId != -1 && mViewHolder.mVideoShowThemeId
                != VideoThemeId) || mIsNeedUpdate.get(position)) {
            mViewHolder.mVideoShowThemeId = VideoThemeId;
            mViewHolder.mThemeImage.setBackgroundColor(Color.TRANSPARENT);
            if (mMemoryCache.get(mViewHolder.mVideoShowThemeId) != null) {
                mIsNeedUpdate.set(position, false);
                mViewHolder.mThemeImage.setImageDrawable(mMemoryCache.get(mViewHolder.mVideoShowThemeId));
            } else {
                mIsNeedUpdate.set(position, true);
                synchronized (mObject) {
                    if (mTaskPool.get(position) != null) {
                        mTaskPool.get(position).cancel(true);
                        mTaskPool.remove(position);
                    }
                    mTask = new AsyncImageLoder(mViewHolder);
                    mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
                    mTaskPool.put(position, mTask);
                }

            }

        }

        mViewHolder.mThemeName.setText(((VideoManager)mActivity.mScriptManager).getVideoShow(position).getVideoShowName(false));
        mViewHolder.mThemeName.setClickable(true);
        mViewHolder.mThemeName.setFocusable(true);
        mViewHolder.mThemeName.setFocusableInTouchMode(true);
        if (position == 0 || position == mFocusItemPos) {
            mViewHolder.mThemeName.setSelected(true);
        } else {
            mViewHolder.mThemeName.setSelected(false);
        }

        if (mActivity.mScriptManager.getIsContent(position)) {
            if (mActivity.mScriptManager.getIsShowNewIcon(position)) {
                mViewHolder.mThemeBadge.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.mThemeBadge.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Builds the tile's click handler; position and view are captured at bind time and replaced on
     * each rebind.
     */
    private OnClickListener getOnClickListener(final int position, final View convertView) {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
            	MicroFilmImpl.debugLog('e',TAG, "(debug) ", "onClick (L:460): position: "+position, null);

                // Clicks are ignored while the control panel is tracking or the subtitle or
                // advanced-edit action mode is active.
                if(!mActivity.checkControlPanelStartTrack()
                        && !mActivity.mSubTitleCallback.getIsInActionMode()
                        && !mActivity.mAdvanceEditCallback.getIsInActionMode()) {

                    // Remembered so the next bind keeps this tile's name selected.
                    mFocusItemPos = position;
                    ImageView mHightLight = (ImageView) convertView.findViewById(R.id.micromovie_theme_select_badge);
                    // Clicking clears the new badge on screen; the stored flag is only cleared for
                    // content themes.
                    if(mActivity.mScriptManager.getIsShowNewIcon(position)) {
                        if (mActivity.mScriptManager.getIsContent(position)) {
                            mActivity.mScriptManager.DisableNewIcon(position);
                        }
                        mHightLight.setVisibility(View.INVISIBLE);
                    }

                    if (((VideoManager)mActivity.mScriptManager).getVideoShow(position).getVideoThemeId() == 10000000000000L) {

                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Get more", "Videoshow", null);

                        // Code 2 becomes listener code 6 (MSG_PAUSE) before any permission check,
                        // so playback is paused even if the content center never opens.
                        mActivity.setIsOutsideActivty(true);
                        SendMSG(2);

                        // Code 0 becomes listener code 3 (MSG_STOP_PLAY), sent only when the
                        // network permission check with request 5 passes.
                        if (MicroFilmImpl.checkCTANetworkPermission(mActivity, 5)) {
                            // stop the music before opening the content center
                            SendMSG(0);

                            Intent intent = new Intent();
                            intent.setClass(mActivity.getApplicationContext(), ContentCenterActivity.class);
                            intent.putExtra(ContentCenterActivity.CONTENT_PAGE, "VideoShow");
                            intent.putExtra(ContentCenterActivity.CONTENT_MODE, mActivity.getMode());
                            intent.putExtra("extra_from_videoshow_preview", true);
                            // Request code 5 tells the activity's result handling which screen
                            // returned.
                            mActivity.startActivityForResult(intent, 5);
                        }

                    } else {

                        // Clicking the already selected theme does nothing.
                        if (SelectedID != ((VideoManager)mActivity.mScriptManager).getVideoShow(position).getVideoThemeId()) {
                            setSelectedID(((VideoManager)mActivity.mScriptManager).getVideoShow(position).getVideoThemeId());
                            // Rebinds every tile so the check marks follow the new SelectedID.
                            notifyDataSetChanged();
                            // Music set by the user is kept; otherwise the default for the clicked
                            // position is written, after the one setSelectedID wrote by id.
                            if (mActivity.mMusicManager.IsUserSelectMusic(mActivity.mScriptManager.getScript(0).getThemeId())) {

                            } else {
                                if (mActivity.mScriptManager.getIsContent(position)) {
                                    mActivity.mMusicManager.putMusicElement(mActivity.mScriptManager.getThemeID(0), mActivity.mScriptManager.getMusicPath(position), null
                                            , 0, -1, false, true);
                                } else {
                                    mActivity.mMusicManager.putMusicElement(mActivity.mScriptManager.getThemeID(0), MusicManager.getFilePath(mActivity.mScriptManager.getScript(0).getMusicId()), null
                                            , 0, MusicManager.getDefaultMusicDuration(mActivity.mScriptManager.getScript(0).getMusicId()), false, true);
                                }
                            }
                            // Code 1 becomes listener code 4 (MSG_UPDATE) once the selection and
                            // music are in place.
                            SendMSG(1);
                        }
                    }

                } else {
                    MicroFilmImpl.debugLog('w', TAG, "(debug) ", "onClick (L:464): Control Panel Start Track, return", null);
                }


            }

        };
    }

}
