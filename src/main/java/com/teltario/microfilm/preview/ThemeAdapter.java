/*
 * Binds the theme grid of the micro movie preview. getView inflates or reuses a cell and fills a
 * ViewHolder. It marks the selected theme, styles the "get more" and mix theme entries, and hands
 * sizing and content to one of two ThemeInfo overloads, chosen by orientation and the configured
 * column count. Thumbnails come from the inherited mMemoryCache; on a miss ThemeInfo starts an
 * AsyncImageLoder, tracked per position in mTaskPool under the mObject lock, and the position's
 * mIsNeedUpdate flag stays set until a later bind finds the image cached. Clicks update
 * SelectedID, mFocusItemPos and the mix-theme flag, then post messages through SendMSG or open the
 * content center, while InitialAdapter, also reached through UpdateAdapter, registers a music
 * element for each theme lacking one.
 */
package com.teltario.microfilm.preview;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.contentmanager.app.ContentCenterActivity;
import com.teltario.microfilm.util.MusicManager;

import java.lang.ref.WeakReference;

/**
 *  Adapt themes for the micro movie preview.
 */
public class ThemeAdapter extends MicroMovieAdapter {
    /**
     * Tag used by the thumbnail loader's error log.
     */
    private String TAG = "ThemeAdapter";
    /**
     * Reused by getView to receive the display's real metrics in portrait, so no new object is
     * made per bind.
     */
    private DisplayMetrics dm = new DisplayMetrics();
    /**
     * Lock shared by both ThemeInfo overloads and AsyncImageLoder.onPostExecute, so cancelling,
     * replacing and removing mTaskPool entries do not interleave.
     */
    private Object mObject = new Object();

    /**
     * True after a click on the mix theme entry; a second consecutive click on it then sends
     * message 1 instead of 0. Clicks on any other entry, including "get more", clear it, and
     * setMixThemeSelectFlag can set it from outside.
     */
    private boolean edit_mix_theme_flag = false;
    /**
     * Position whose theme name is drawn selected besides position 0; it starts at 2, matching
     * mStartPosition, and each click moves it to the clicked position.
     */
    private int mFocusItemPos = 2;

    public ThemeAdapter(MicroMovieActivity activity) {
        super();
        // getView takes the default SelectedID from this position while no theme has been chosen.
        mActivity = activity;
        mStartPosition = 2;
    }


    /**
     * Register the music element of each theme that has none yet.
     */
    @Override
    public void InitialAdapter() {
        // Walks every position and registers a music element only when the music manager has none
        // for that theme id. Content themes use the script manager's music path and pattern path;
        // other themes with a script get a null path and the pattern MusicManager derives from the
        // script's music id; a position with neither is skipped. Existing elements are left
        // untouched, so repeated calls add only the missing ones.
        super.InitialAdapter();
        for (int i = 0; i < getCount(); i++) {
            if(mActivity.mMusicManager.getMusicElement(mActivity.mScriptManager.getThemeID(i)) == null){
                if(mActivity.mScriptManager.getIsContent(i)){
                    mActivity.mMusicManager.putMusicElement(mActivity.mScriptManager.getThemeID(i), mActivity.mScriptManager.getMusicPath(i), mActivity.mScriptManager.getMusicPatternPath(i),0,-1,false,false);
                }else if(mActivity.mScriptManager.getScript(i)!=null){
                    mActivity.mMusicManager.putMusicElement(mActivity.mScriptManager.getThemeID(i), null, MusicManager.getMusicPattern(mActivity.mScriptManager.getScript(i).getMusicId()),0,-1,false,false);
                }
            }
        }

    }

    /**
     * Re-run the adapter initialisation.
     */
    @Override
    public void UpdateAdapter(){
        // Re-checks all positions through InitialAdapter; since it only fills gaps, themes already
        // registered keep their elements.
        InitialAdapter();
    }

    /**
     * Update theme content when only one item is shown per column.
     */
    public void ThemeInfo(int position, View convertView, ViewHolder mViewHolder, int columnWidth) {
        // Single-column layout: the theme image is scaled by the ratio of cell width to select
        // frame width. Example: columnWidth 300 and a select width of 200 give ratio 1.5, so a 120
        // px theme image becomes 180 px square, centred in a 300 by 300 cell.
        int mSelectImageWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.asus_micromovie_theme_select_width);
        int mThemeImageWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.asus_micromovie_theme_00_width);

        float ratio = (float) columnWidth / (float) mSelectImageWidth;
        int adjustImageWidth = (int) ((float) mThemeImageWidth * ratio);

        View mThemeLayout = convertView.findViewById(R.id.micromovie_theme_pic_layout);
        LinearLayout.LayoutParams mThemeLayoutParams = new LinearLayout.LayoutParams(columnWidth, columnWidth);
        mThemeLayout.setLayoutParams(mThemeLayoutParams);

        RelativeLayout.LayoutParams mImageViewLayoutParams = new RelativeLayout.LayoutParams(adjustImageWidth, adjustImageWidth);
        mImageViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mViewHolder.mThemeImage.setLayoutParams(mImageViewLayoutParams);

        // A theme id of -1 means none, and then only the position's flag can trigger a load.
        long mThemeID = mActivity.mScriptManager.getScript(position).getThemeId();
        // Reload when the slot now shows a different valid theme than the holder last held, or
        // when the position is still flagged. A freshly inflated holder already carries its theme
        // id, so its first load relies on the flag set in getView.
        if ((mThemeID != -1 && mViewHolder.mThemeID != mThemeID) || mIsNeedUpdate.get(position)) {
            mViewHolder.mThemeID = mThemeID;
            mViewHolder.mThemeImage.setBackgroundColor(Color.TRANSPARENT);
            // On a cache hit the image is shown at once and the flag cleared, so later binds of
            // the same theme skip this block.
            if(mMemoryCache.get(mViewHolder.mThemeID)!= null){
                mIsNeedUpdate.set(position, false);
                mViewHolder.mThemeImage.setImageDrawable(mMemoryCache.get(mViewHolder.mThemeID));
            }else{
                // The flag stays set so each later bind retries until the background load has
                // filled the cache; the loader itself never sets the image on the view.
                mIsNeedUpdate.set(position, true);
                synchronized (mObject){
                    // At most one loader per position: an older one for this position is cancelled
                    // and replaced, so fast scrolling does not pile up tasks.
                    if(mTaskPool.get(position)!=null){
                        mTaskPool.get(position).cancel(true);
                        mTaskPool.remove(position);
                    }
                    AsyncImageLoder mTask = new AsyncImageLoder(mViewHolder);
                    // The thread pool executor lets thumbnails load in parallel rather than
                    // queueing on AsyncTask's default serial executor.
                    mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,position);
                    mTaskPool.put(position, mTask);
                }
            }
        }


        // In this single-column layout position 0 always shows the "more" drawable, overriding any
        // cached image set above.
        if (position == 0) {
            mViewHolder.mThemeImage.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.asus_micromovie_theme_more));
        }

        // The select frame covers the whole square cell.
        RelativeLayout.LayoutParams mSelectImageViewLayoutParams = new RelativeLayout.LayoutParams(columnWidth, columnWidth);
        mSelectImageViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mViewHolder.mSelectView.setLayoutParams(mSelectImageViewLayoutParams);

        // Count and name are rewritten on every bind, because the holder may have shown another
        // position before.
        mViewHolder.mPhotoNumber_number.setText(String.valueOf(mActivity.mScriptManager.getScript(position).getItemCount()));
        mViewHolder.mThemeName.setText(mActivity.mScriptManager.getScript(position).getThemeName(false));
        mViewHolder.mThemeName.setClickable(true);
        mViewHolder.mThemeName.setFocusable(true);
        mViewHolder.mThemeName.setFocusableInTouchMode(true);

        // Only position 0 and the last clicked position get the selected state; all others are
        // cleared so a recycled view does not keep a stale one.
        if(position == 0 || position == mFocusItemPos){
             mViewHolder.mThemeName.setSelected(true);
        }else{
            mViewHolder.mThemeName.setSelected(false);
        }

        // The badge is only updated for content themes; other themes keep the INVISIBLE state
        // getView set just before this call.
        if(mActivity.mScriptManager.getIsContent(position)){
            if(mActivity.mScriptManager.getIsShowNewIcon(position)){
                mViewHolder.mThemeBadge.setVisibility(View.VISIBLE);
            }else{
                mViewHolder.mThemeBadge.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Update theme content when two or more items are shown per column.
     */
    public void ThemeInfo(int position, View convertView, ViewHolder mViewHolder, int columnWidth, int imageWidth) {

        // Multi-column layout: the cell is columnWidth wide with wrapped height, the picture area
        // is an imageWidth square, and the theme image is sized to the intrinsic width of the
        // reference theme drawable rather than scaled. Content, selection and badge handling
        // mirror the single-column overload, without the position 0 override and without resizing
        // the select frame.
        RelativeLayout mThemeLayout = (RelativeLayout) convertView.findViewById(R.id.micromovie_theme_content);
        RelativeLayout.LayoutParams mThemeLayoutParams = new RelativeLayout.LayoutParams(columnWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mThemeLayout.setLayoutParams(mThemeLayoutParams);

        RelativeLayout mThemePicLayout = (RelativeLayout) convertView.findViewById(R.id.micromovie_theme_pic_layout);
        RelativeLayout.LayoutParams mThemePicLayoutParams = new RelativeLayout.LayoutParams(imageWidth, imageWidth);
        mThemePicLayout.setLayoutParams(mThemePicLayoutParams);

        ImageView mImageView = (ImageView) convertView.findViewById(R.id.micromovie_theme_pic);
        int MixThemeImageWidth = mActivity.getResources().getDrawable(R.drawable.asus_micromovie_theme_00).getIntrinsicWidth();
        RelativeLayout.LayoutParams mImageViewLayoutParams = new RelativeLayout.LayoutParams(MixThemeImageWidth, MixThemeImageWidth);
        mImageViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mImageView.setLayoutParams(mImageViewLayoutParams);

        long mThemeID = mActivity.mScriptManager.getScript(position).getThemeId();
        // Same reload rule as the single-column overload: the theme changed or the position is
        // still flagged.
        if ((mThemeID != -1 && mViewHolder.mThemeID != mThemeID) || mIsNeedUpdate.get(position)) {
            mViewHolder.mThemeID = mThemeID;
            mViewHolder.mThemeImage.setBackgroundColor(Color.TRANSPARENT);
            if(mMemoryCache.get(mViewHolder.mThemeID)!= null){
                mIsNeedUpdate.set(position, false);
                mViewHolder.mThemeImage.setImageDrawable(mMemoryCache.get(mViewHolder.mThemeID));
            }else{
                mIsNeedUpdate.set(position, true);
                // Same lock and one-task-per-position rule as the single-column overload.
                synchronized (mObject){
                    if(mTaskPool.get(position)!=null){
                        mTaskPool.get(position).cancel(true);
                        mTaskPool.remove(position);
                    }
                    AsyncImageLoder mTask = new AsyncImageLoder(mViewHolder);
                    mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,position);
                    mTaskPool.put(position, mTask);
                }
            }
        }

        mViewHolder.mPhotoNumber_number.setText(String.valueOf(mActivity.mScriptManager.getScript(position).getItemCount()));
        mViewHolder.mThemeName.setText(mActivity.mScriptManager.getScript(position).getThemeName(false));
        mViewHolder.mThemeName.setClickable(true);
        mViewHolder.mThemeName.setFocusable(true);
        mViewHolder.mThemeName.setFocusableInTouchMode(true);

        if(position == 0 || position == mFocusItemPos){
            mViewHolder.mThemeName.setSelected(true);
        }else{
            mViewHolder.mThemeName.setSelected(false);
        }

        if(mActivity.mScriptManager.getIsContent(position)){
            if(mActivity.mScriptManager.getIsShowNewIcon(position)){
                mViewHolder.mThemeBadge.setVisibility(View.VISIBLE);
            }else{
                mViewHolder.mThemeBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Generate theme layout by convertView. If convertView is null, a new view is inflate and
     * use ViewHolder to reduce findViewById cost.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // On inflation the holder records the position's theme id (or -1 when there is no script)
        // and caches every child view. On reuse the old click listener is removed first, so a view
        // whose script is missing or not yet prepared ends up with no listener.
        ViewHolder mViewHolder;
        if (convertView == null) {
            mViewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.asus_micromovie_theme, null);

            mViewHolder.mThemeView = convertView.findViewById(R.id.micromovie_theme);

            // The ripple selector background is only applied from API 21, where ripple drawables
            // exist.
            if (Build.VERSION.SDK_INT >= 21) {
                mViewHolder.mThemeView.setBackground(mActivity.getResources().getDrawable(R.drawable.theme_ripple_selector));
            }

            mViewHolder.mThemeImage = (ImageView) convertView.findViewById(R.id.micromovie_theme_pic);
            if(mActivity.mScriptManager.getScript(position)!=null){
                mViewHolder.mThemeID = mActivity.mScriptManager.getScript(position).getThemeId();
            }else{
                mViewHolder.mThemeID = -1;
            }
            mViewHolder.mInstagram = (ImageView) convertView.findViewById(R.id.micromovie_theme_instagram);
            mViewHolder.mShadowView = (ImageView) convertView.findViewById(R.id.micromovie_theme_shadow);
            mViewHolder.mCheckView = (ImageView) convertView.findViewById(R.id.micromovie_theme_check);
            mViewHolder.mSelectView = (ImageView) convertView.findViewById(R.id.micromovie_theme_select);
            mViewHolder.mPhotoNumber = convertView.findViewById(R.id.micromovie_theme_num);
            mViewHolder.mPhotoNumber_icon = (ImageView) convertView.findViewById(R.id.micromovie_theme_icon);
            mViewHolder.mPhotoNumber_number = (TextView) convertView.findViewById(R.id.micromovie_theme_count);
            mViewHolder.mThemeName = (TextView) convertView.findViewById(R.id.micromovie_theme_name);
            mViewHolder.mThemeBadge = (ImageView) convertView.findViewById(R.id.micromovie_theme_select_badge);

            // Flag this position for image loading; while the flag list is still empty, one entry
            // is appended instead of set.
            if (mViewHolder.mThemeID != -1) {
                if(mIsNeedUpdate.size() != 0){
                    mIsNeedUpdate.set(position, true);
                }else {
                    mIsNeedUpdate.add(true);
                }

                mViewHolder.mThemeImage.setBackgroundColor(Color.TRANSPARENT);
            }
            // The tag lets the reuse branch fetch this holder instead of repeating the
            // findViewById calls.
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
            mViewHolder.mThemeView.setOnClickListener(null);
        }



        // Everything below needs the script and a prepared script manager; otherwise the view is
        // returned as inflated or recycled.
        if (mActivity.mScriptManager.getScript(position) != null && mActivity.mScriptManager.IsPrePared()) {

            // Until a theme is chosen, the theme at mStartPosition counts as selected, so the grid
            // opens with a highlighted entry.
            if (SelectedID == -1 && mActivity.mScriptManager.IsPrePared() == true) {
                SelectedID = mActivity.mScriptManager.getScript(mStartPosition).getThemeId();
            }

            convertView.setPadding(5, 5, 5, 5);

            // Overlays are reset first because a recycled view may carry the previous position's
            // selection; only the selected theme turns them back on below.
            mViewHolder.mShadowView.setVisibility(View.INVISIBLE);
            mViewHolder.mCheckView.setVisibility(View.INVISIBLE);
            mViewHolder.mSelectView.setVisibility(View.INVISIBLE);
            mViewHolder.mPhotoNumber.setVisibility(View.VISIBLE);
            mViewHolder.mThemeBadge.setVisibility(View.INVISIBLE);

            mViewHolder.mThemeView.setOnClickListener(getOnClickListener(position, convertView));

            if (mActivity.mScriptManager.getScript(position).getThemeId() == SelectedID) {
                mViewHolder.mShadowView.setVisibility(View.VISIBLE);
                mViewHolder.mCheckView.setVisibility(View.VISIBLE);
                mViewHolder.mSelectView.setVisibility(View.VISIBLE);
            }

            // In mode 1002 the photo count is hidden for every entry.
            if (mActivity.getMode() == 1002) {
                mViewHolder.mPhotoNumber.setVisibility(View.INVISIBLE);
            }

            mViewHolder.mThemeName.setTextColor(mActivity.getResources().getColor(R.color.minimovie_theme_name_color));

            // "get more" item
            if (mActivity.mScriptManager.getThemeID(position) == 10000000000000L) {
                if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    mViewHolder.mThemeView.setPadding(0, 0, 0, 0);
                }else{
                    mViewHolder.mThemeView.setPadding(0, 0, 0, mActivity.getResources().getDimensionPixelSize(R.dimen.micromovie_theme_gap_portrait));
                }

                mViewHolder.mThemeName.setTextColor(mActivity.getResources().getColor(R.color.app_main_color));
                mViewHolder.mShadowView.setBackgroundColor(Color.TRANSPARENT);
                mViewHolder.mCheckView.setVisibility(View.INVISIBLE);
                mViewHolder.mSelectView.setVisibility(View.INVISIBLE);
                mViewHolder.mPhotoNumber.setVisibility(View.INVISIBLE);
            } else if (mActivity.mScriptManager.getThemeID(position) == 9999999999999L) { // mix theme item
                if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    mViewHolder.mThemeView.setPadding(0, mActivity.getResources().getDimensionPixelSize(R.dimen.micromovie_theme_gap_landscape), 0, 0);
                }else{
                    mViewHolder.mThemeView.setPadding(0, 0, 0, mActivity.getResources().getDimensionPixelSize(R.dimen.micromovie_theme_gap_portrait));
                }

                mViewHolder.mShadowView.setBackgroundColor(Color.argb(48, 0, 0, 0));
                mViewHolder.mCheckView.setVisibility(View.INVISIBLE);
                mViewHolder.mSelectView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.minimovie_ic_themeedit));

                if (mActivity.mScriptManager.getScript(position).getItemCount()==0) {
                    mViewHolder.mPhotoNumber.setVisibility(View.INVISIBLE);
                }

            } else {
                // Regular themes get a transparent shadow and the standard select frame, with top
                // padding in landscape and bottom padding in portrait, like the mix entry.
                if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    mViewHolder.mThemeView.setPadding(0, mActivity.getResources().getDimensionPixelSize(R.dimen.micromovie_theme_gap_landscape), 0, 0);
                }else{
                    mViewHolder.mThemeView.setPadding(0, 0, 0, mActivity.getResources().getDimensionPixelSize(R.dimen.micromovie_theme_gap_portrait));
                }

                mViewHolder.mShadowView.setBackgroundColor(Color.TRANSPARENT);
                mViewHolder.mSelectView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.asus_micromovie_theme_select));
            }




            // The mInstagram marker follows the script's IsInstagram flag on every bind.
            if (mActivity.mScriptManager.getScript(position).IsInstagram()) {
                mViewHolder.mInstagram.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.mInstagram.setVisibility(View.INVISIBLE);
            }

            // Sizing inputs are a column count resource and the select frame width; a count above
            // 0 picks the multi-column overload.
            int columnNums = mActivity.getResources().getInteger(R.integer.micromovie_theme_columns);
            int imageWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.asus_micromovie_theme_select_width);


            if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { //portrait
                mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                if (columnNums > 0) { // two or more items in one column
                    // Portrait multi-column: the real screen width is split evenly, e.g. 1080 px
                    // across 3 columns gives 360 px cells.
                    int columnWidth = (int) ((float) dm.widthPixels / (float)columnNums);
                    ThemeInfo(position, convertView, mViewHolder, columnWidth, imageWidth);
                } else { // only one item in one column
                    // Portrait single-column: the count is how many select frames fit across. Then
                    // 10 px per column and the padding on both sides are removed, and 90% of each
                    // share is kept. Example: 1080 px, frame 300 and padding 20 give 3 columns and
                    // (1080 - 30 - 40) / 3 * 0.9 = 303 px.
                    columnNums = dm.widthPixels / imageWidth;
                    int padding = mActivity.getResources().getDimensionPixelSize(R.dimen.preview_portrait_padding);
                    int columnWidth = (int) (((float) ((dm.widthPixels-(columnNums*10.0f)-(padding*2.0f)))/columnNums)*0.9f);
                    ThemeInfo(position, convertView, mViewHolder, columnWidth);
                }
            } else { //landscape
                if (columnNums > 0) { // two or more items in one column
                    // Landscape multi-column: the cell is a fixed 2.2 times the frame width, so a
                    // 200 px frame gives a 440 px cell whatever the screen width.
                    int columnWidth =(int)(((float)imageWidth)*2.2f);
                    ThemeInfo(position, convertView, mViewHolder, columnWidth, imageWidth);
                } else { // only one item in one column
                    // Landscape single-column: 90% of the frame width serves as the cell width,
                    // e.g. 200 px becomes 180 px.
                    imageWidth=(int)(((float)imageWidth)*0.9f);
                    ThemeInfo(position, convertView, mViewHolder, imageWidth);
                }
            }
        }

        return convertView;
    }

    /**
     * Set themes listener to response.
     */
    private View.OnClickListener getOnClickListener(final int position, final View convertView) {
        // A fresh listener is built on each bind and captures this position and view, so a
        // recycled view acts for the position it currently shows.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A pending control panel track start blocks the click entirely, before the focus
                // position moves.
                if (mActivity.checkControlPanelStartTrack()) {
                    return;
                }

                // Focus moves before the initial check, so a click rejected below still changes
                // which name is drawn selected on the next redraw.
                mFocusItemPos = position;

                if (!mActivity.checkInitial()) {
                    return;
                }

                // While the application holds no media, nothing beyond the focus change happens.
                if (((MicroFilmImpl) mActivity.getApplicationContext()).getMediaInfo().size() != 0) { // not empty
                    if (mActivity.mScriptManager.getThemeID(position) != 10000000000000L) {
                        // Every entry except "get more" becomes the selected theme. The mode theme
                        // name is the id cast to int plus 1001, e.g. id 3 gives "1004", and
                        // notifyDataSetChanged redraws the highlights.
                        setSelectedID(mActivity.mScriptManager.getScript(position).getThemeId());
                        MicroMovieActivity.setModeThemeName(Integer.toString((int) mActivity.mScriptManager.getScript(position).getThemeId() + 1001));
                        notifyDataSetChanged();
                    } 

                    // The badge hidden here is looked up in the captured view; the new-icon flag
                    // is cleared in the script manager only for content themes.
                    ImageView mHightLight = (ImageView) convertView.findViewById(R.id.micromovie_theme_select_badge);

                    if(mActivity.mScriptManager.getIsShowNewIcon(position)){
                        if(mActivity.mScriptManager.getIsContent(position)){
                            mActivity.mScriptManager.DisableNewIcon(position);
                        }
                        mHightLight.setVisibility(View.INVISIBLE);
                    }

                    if (mActivity.mScriptManager.getThemeID(position) == 10000000000000L) {
                        // Sends a tracking event for the "get more" press.
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Get more", "Theme", null);
                        //go to theme download mode
                        edit_mix_theme_flag = false;
                        // Message 2 is sent before the permission check, so it goes out even when
                        // the content center is not opened. Message 3 and the launch follow only
                        // when checkCTANetworkPermission returns true.
                        SendMSG(2);
                        if (MicroFilmImpl.checkCTANetworkPermission(mActivity, 3)) {
                            SendMSG(3);
                            Intent intent = new Intent();
                            intent.setClass(mActivity.getApplicationContext(), ContentCenterActivity.class);
                            intent.putExtra(ContentCenterActivity.CONTENT_PAGE, "Theme");
                            intent.putExtra(ContentCenterActivity.CONTENT_MODE, mActivity.getMode());
                            intent.putExtra("extra_from_theme_preview", true);
                            // The result comes back to the activity with request code 5, not to
                            // this adapter.
                            mActivity.startActivityForResult(intent, 5);
                        }
                    } else if (mActivity.mScriptManager.getThemeID(position) == 9999999999999L) {
                        // A repeated click on the mix entry sends 1; the first click sends 0 and
                        // arms the flag.
                        if (edit_mix_theme_flag) {
                            SendMSG(1);
                        } else {
                            edit_mix_theme_flag = true;
                            SendMSG(0);
                        }
                    } else {
                        edit_mix_theme_flag = false;
                        SendMSG(0);
                    }
                }
            }
        };
        return listener;
    }

    public void setMixThemeSelectFlag(boolean mixedThemeSelected) {
        // Lets the activity sync the mix-theme flag, which decides whether the next click on the
        // mix entry sends message 0 or 1.
        edit_mix_theme_flag = mixedThemeSelected;
    }

    /**
     * For items that are ViewHolder instances, recycles the bitmap behind each non-null image view
     * before the superclass cleanup; other item types are passed over.
     */
    @Override
    public void onDestroy() {

        for (int i = 0; i < getCount(); i++) {
            if (!(getItem(i) instanceof ViewHolder))
                continue;
            if (((ViewHolder) getItem(i)).mThemeImage != null)
                ((BitmapDrawable) ((ViewHolder) getItem(i)).mThemeImage.getDrawable()).getBitmap().recycle();
            if (((ViewHolder) getItem(i)).mInstagram != null)
                ((BitmapDrawable) ((ViewHolder) getItem(i)).mInstagram.getDrawable()).getBitmap().recycle();
            if (((ViewHolder) getItem(i)).mShadowView != null)
                ((BitmapDrawable) ((ViewHolder) getItem(i)).mShadowView.getDrawable()).getBitmap().recycle();
            if (((ViewHolder) getItem(i)).mCheckView != null)
                ((BitmapDrawable) ((ViewHolder) getItem(i)).mCheckView.getDrawable()).getBitmap().recycle();
            if (((ViewHolder) getItem(i)).mSelectView != null)
                ((BitmapDrawable) ((ViewHolder) getItem(i)).mSelectView.getDrawable()).getBitmap().recycle();
            if (((ViewHolder) getItem(i)).mPhotoNumber_icon != null)
                ((BitmapDrawable) ((ViewHolder) getItem(i)).mPhotoNumber_icon.getDrawable()).getBitmap().recycle();
            if (((ViewHolder) getItem(i)).mThemeBadge != null)
                ((BitmapDrawable) ((ViewHolder) getItem(i)).mThemeBadge.getDrawable()).getBitmap().recycle();
        }
        super.onDestroy();
    }

    /**
     * Use ViewHolder to reduce findViewById cost.
     */
    public class ViewHolder {
        public View mThemeView;
        /**
         * -1 means no theme; ThemeInfo compares this with the position's theme id to decide
         * whether to reload.
         */
        public long mThemeID = -1;
        public ImageView mThemeImage;
        public ImageView mInstagram;
        public ImageView mShadowView;
        public ImageView mCheckView;
        public ImageView mSelectView;
        public View mPhotoNumber;
        public ImageView mPhotoNumber_icon;
        public TextView mPhotoNumber_number;
        public TextView mThemeName;
        public ImageView mThemeBadge;

    }

    /**
     * AysncTask for update theme bitmap in parallel.
     */
    private class AsyncImageLoder extends AsyncTask<Integer, Void, Drawable> {
        /**
         * The weak reference keeps a pending load from holding the holder and its views alive.
         */
        private WeakReference<ViewHolder> imageViewReference;
        /**
         * Set from the execute argument; it stays -1 until doInBackground runs, and onPostExecute
         * skips pool removal in that case.
         */
        private int position = -1;

        public AsyncImageLoder(ViewHolder viewholder) {
            imageViewReference = new WeakReference<ViewHolder>(viewholder);
        }

        /**
         * Returns null without work when the holder was collected, the task cancelled, the
         * activity destroyed or the position negative. Otherwise it reads the holder's theme id at
         * run time and checks the cache; on a miss it loads the image through that theme's script
         * and stores it. Exceptions and out-of-memory errors are caught and leave the result null,
         * which is then logged.
         */
        @Override
        protected Drawable doInBackground(Integer... params) {
            Drawable mThumbnail = null;
            ViewHolder mViewHolder = imageViewReference.get();
            LruCache<Long, Drawable> cache = mMemoryCache;
            position = params[0];
            if ( mViewHolder != null && !isCancelled() && !mActivity.isDestroyed() && position >= 0) {
                if (cache != null && cache.get(mViewHolder.mThemeID)!=null) {
                    mThumbnail = cache.get(mViewHolder.mThemeID);
                }else{
                    try{
                        mThumbnail = mActivity.mScriptManager.getScript(mViewHolder.mThemeID).getThemeImage(mActivity);

                        if (cache != null){
                            cache.put(mViewHolder.mThemeID,mThumbnail);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }catch (OutOfMemoryError e){
                        e.printStackTrace();
                    }
                }

                if (mThumbnail == null) {
                    Log.e(TAG,"Thumbnail is null at position: " + position);
                }
            }
            return mThumbnail;
        }

        /**
         * The result is never set on a view. It is recycled if the task was cancelled or the
         * activity destroyed, message 4 is posted, and the position's entry is dropped from
         * mTaskPool under the shared lock.
         */
        @Override
        protected void onPostExecute(Drawable result) {
            if ((isCancelled() || mActivity.isDestroyed()) && result != null) {
                ((BitmapDrawable) result).getBitmap().recycle();
                result = null;
            }

            SendMSG(4);
            synchronized (mObject){
                if(mTaskPool!= null&& position >= 0){
                    mTaskPool.remove(position);
                }
            }
            super.onPostExecute(result);
        }
    }
}
