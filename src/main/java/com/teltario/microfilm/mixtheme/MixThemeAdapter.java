/*
 * Builds the grid of theme entries for MixThemeActivity and keeps it in step with maps held by the
 * activity, keyed by theme id. On construction, InitialTheme asks a ThemeManager to prepare
 * scripts and registers each script that has a thumbnail in the activity's mResourceThemeData,
 * mScriptPool and mSaveSelectedCount; on a restored instance it only seeds selection counts from
 * the activity's existing entries. It then starts one LoadingImgAsyncTask per entry, which decodes
 * the thumbnail off the main thread, writes it back into the shared activity map, bumps ThemeCount
 * and refreshes the grid. Once the count of loaded thumbnails equals the entry count, a Handler
 * message makes the activity run prepareResData. The activity passed in must be a
 * MixThemeActivity, because most methods cast it unconditionally.
 */
package com.teltario.microfilm.mixtheme;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.util.ScriptManager;
import com.teltario.microfilm.util.ThemeManager;

public class MixThemeAdapter  extends BaseAdapter {
    private String TAG = "MixThemeAdapter";
    /**
     * Selection count per theme id, started at 0 for every entry. getView reads it by position
     * with valueAt, not by key, so it must hold exactly the same ids as the activity's
     * mResourceThemeData for positions in the two maps to line up.
     */
    public LongSparseArray<Integer> mSaveSelectedCount = new LongSparseArray<Integer>();//檢查此選取的值
    /**
     * Scripts keyed by theme id, filled only on the fresh-build path of InitialTheme; a restored
     * instance leaves it empty.
     */
    public  LongSparseArray<Script> mScriptPool = new LongSparseArray<Script>();//剧本库
    private Activity mActivity;
    /**
     * Number of thumbnail loads that finished with a non-null drawable; onPostExecute compares it
     * with the entry count to detect the end of loading.
     */
    public int ThemeCount = 0;

    public MixThemeAdapter(Activity a) {

        // Stored before InitialTheme runs, because InitialTheme and every later method reach the
        // shared theme data through this reference.
        mActivity = a;
        InitialTheme();
    }

    private void InitialTheme() {
        Log.i(TAG, "InitialMixThemeAdapter...");
        // Reset so the completion check in onPostExecute counts only the loads started by this
        // call.
        ThemeCount = 0;
        ScriptManager mScriptManager = new ThemeManager(mActivity);
        mScriptManager.PrepareScript();

        // With no saved instance, the entries are built from the scripts. Otherwise the entries
        // already in the activity's map are reused, and only their selection counts are reset to
        // 0.
        if(!((MixThemeActivity) mActivity).mIsSaveInstanceYet) {
            for (int scriptIndex = 0; scriptIndex < mScriptManager.getScriptSize(); scriptIndex++) {
                Script mScript = mScriptManager.getScript(scriptIndex, 0);
                if (mScript != null) {
                    // skip the two reserved theme ids
                    if (mScript.getThemeId() != 9999999999999L && mScript.getThemeId() != 10000000000000L) {
                        // The thumbnail starts out null and is filled in later by
                        // LoadingImgAsyncTask, so a row can appear with an empty image until its
                        // load finishes.
                        Drawable theme_thumbnail = null;
                        boolean IsThumbNailResources = mScript.getThemeIcon().IsResources;
                        String ThumbNailPath = mScript.getThemeIcon().ThumbNailPath;
                        int ThumbNailResources = mScript.getThemeIcon().ThumbNailResources;
                        long theme_id = mScript.getThemeId();
                        String theme_name = mScript.getThemeName(false);
                        // These counts start at zero; getView shows theme_photo_slogan_count as
                        // the row's photo count.
                        int theme_photo_boundary_count = 0;
                        int theme_photo_slogan_count = 0;
                        int theme_time = 0;
                        // Only themes with a thumbnail path or a resource id other than -1 are
                        // added. A skipped theme goes into none of the three maps, which keeps
                        // their key sets identical.
                        if (ThumbNailPath != null || ThumbNailResources != -1) {
                            // ResourceData is an inner class of the activity, so it is created
                            // through the activity instance.
                            MixThemeActivity.ResourceData mResThemeData = ((MixThemeActivity) mActivity).new ResourceData(theme_thumbnail, IsThumbNailResources, ThumbNailPath, ThumbNailResources,
                                    theme_name, theme_id, theme_photo_boundary_count, theme_photo_slogan_count, theme_time);
                            ((MixThemeActivity) mActivity).mResourceThemeData.put(theme_id, mResThemeData);
                            mScriptPool.put(mScript.getThemeId(), mScript);
                            mSaveSelectedCount.put(mScript.getThemeId(), 0);
                        }
                    }
                }

            }
        }else{//for SaveInstance state
            // Restore path: each id already in the activity's map gets a zero selection count, so
            // mSaveSelectedCount again matches that map key for key.
            for (int i = 0; i < ((MixThemeActivity) mActivity).mResourceThemeData.size(); i++) {
                long theme_id = ((MixThemeActivity) mActivity).mResourceThemeData.valueAt(i).theme_id;
                mSaveSelectedCount.put(theme_id, 0);
            }
        }

            if (((MixThemeActivity) mActivity).mResourceThemeData.size() > 0){
                // Loads are started from the last index down. Because getView shows index size-1
                // at position 0, the rows at the top of the grid get their thumbnails first.
                for (int i = ((MixThemeActivity) mActivity).mResourceThemeData.size() - 1; i >= 0 ; i--){
                    long theme_id = ((MixThemeActivity) mActivity).mResourceThemeData.valueAt(i).theme_id;
                    // The task finds its entry through the id given to the constructor.
                    LoadingImgAsyncTask imageLoader = new LoadingImgAsyncTask(theme_id);
                    imageLoader.execute(theme_id);
                }
            }
    }

    /**
     * Below is ViewTag
     */
    class ViewTag {
        ImageView thumbnail;
        ImageView focus_img;
        TextView theme_select_count;
        TextView theme_photo_count;
        TextView theme_name;
        /**
         * theme_id and count are overwritten on every bind, so a recycled view always carries the
         * values of the row it shows now.
         */
        long theme_id;
        int count;

        public ViewTag(ImageView thumbnail, ImageView focus_img, TextView theme_select_count, TextView theme_photo_count,
                       TextView theme_name, long theme_id, int count) {
            this.thumbnail = thumbnail;
            this.focus_img = focus_img;
            this.theme_select_count = theme_select_count;
            this.theme_photo_count = theme_photo_count;
            this.theme_name = theme_name;
            this.theme_id = theme_id;
            this.count = count;
        }

    }

    /**
     * The count includes entries whose thumbnails are still loading, so rows are listed before
     * their images arrive.
     */
    public int getCount() {
        return ((MixThemeActivity) mActivity).mResourceThemeData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Below is getView
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewTag viewTag;
        LayoutInflater myInflater = LayoutInflater.from(mActivity);
        // Entries are shown in reverse key order. With 5 entries, position 0 maps to index 4 and
        // position 4 to index 0.
        int index =  ((MixThemeActivity) mActivity).mResourceThemeData.size() - position -1;

        // All sizing below runs only when a view is inflated. A recycled view keeps the layout
        // params it got when it was first built.
        if (convertView == null) {//re-load new view process
            convertView = myInflater.inflate(R.layout.mix_theme_resource_item, null);
            viewTag = new ViewTag((ImageView) convertView.findViewById(R.id.mix_theme_resource_image),
                    (ImageView) convertView.findViewById(R.id.mix_theme_resource_select),
                    (TextView) convertView.findViewById(R.id.mix_theme_resource_select_count),
                    (TextView) convertView.findViewById(R.id.mix_theme_resource_photo_count),
                    (TextView) convertView.findViewById(R.id.mix_theme_resource_name),
                    0,
                    0);

            DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // This integer resource chooses the layout style: 0 gives grid cells scaled to the
            // screen, and any other value gives fixed-size rows with the name beside the icon.
            int dpi_mode = mActivity.getResources().getInteger(R.integer.mixtheme_resource_800dp);
            if (dpi_mode == 0) {
                        int mSpacing, mColumns, mEdge, mFrameEdge;
                        int mInitialFrameEdge = mActivity.getResources().getDrawable(R.drawable.asus_micromovie_theme_select).getIntrinsicWidth();/*FRAME圖片 大小 */
                        int mInitialThemeEdge = mActivity.getResources().getDrawable(R.drawable.asus_micromovie_theme_00).getIntrinsicWidth();/* 預覽圖片 大小 */
                        // The frame drawable is wider than the thumbnail drawable. This ratio
                        // later scales the frame so it surrounds the computed thumbnail size in
                        // the same proportion.
                        float mEdgeRatio = (float) mInitialFrameEdge / mInitialThemeEdge;/* FRAME : 預覽圖片 SIZE 比例大小 */

                        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            mSpacing = mActivity.getResources().getDimensionPixelSize(R.dimen.micromovie_mixtheme_resourceSpace_portrait);
                            mColumns = mActivity.getResources().getInteger(R.integer.micromovie_mixtheme_resourceColumn_portrait);
                            // The short screen side is used in portrait. With a width of 1080,
                            // spacing of 10 and 3 columns: (1080-20)/3 = 353, and 353-20 = 333 px
                            // per thumbnail.
                            mEdge = (Math.min(metrics.widthPixels, metrics.heightPixels)  - (mSpacing * 2)) / (mColumns);
                            mEdge = mEdge - (mSpacing * 2);/* 預覽圖片 edge ( Theme 圖片大小 )*/

                        } else {
                            mSpacing = mActivity.getResources().getDimensionPixelSize(R.dimen.micromovie_mixtheme_resourceSpace_landscape);
                            // A ratio of 3 from MultiWindowUtils selects the normal landscape
                            // column count; any other value uses the multi-window column count.
                            if( MultiWindowUtils.calculateMultiWindowRatio(mActivity) == 3){
                                mColumns = mActivity.getResources().getInteger(R.integer.micromovie_mixtheme_resourceColumn_landscape);
                            }else{
                                mColumns = mActivity.getResources().getInteger(R.integer.micromovie_mixtheme_resourceColumn_landscape_multi_window);
                            }
                            // In landscape the long screen side is divided among the columns, with
                            // the same spacing deducted as in portrait.
                            mEdge = (Math.max(metrics.widthPixels, metrics.heightPixels)  - (mSpacing * 2)) / (mColumns);
                            mEdge = mEdge - (mSpacing * 2);/* 預覽圖片 edge ( Theme 圖片大小 )*/
                        }
                        // The cast truncates. Example: a 333 px thumbnail with a ratio of 1.2
                        // gives a 399 px frame.
                        mFrameEdge = (int) (mEdge * mEdgeRatio);/* FRAME積按FRAME比例大小放大 */

                        RelativeLayout.LayoutParams mThemeIconLayout = new RelativeLayout.LayoutParams(mFrameEdge, mFrameEdge);
                        mThemeIconLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        convertView.findViewById(R.id.mix_theme_resource_view).setLayoutParams(mThemeIconLayout);
                        convertView.findViewById(R.id.mix_theme_resource_select_info).setLayoutParams(mThemeIconLayout);
                        convertView.findViewById(R.id.mix_theme_resource_select_mask).setLayoutParams(mThemeIconLayout);

                        RelativeLayout.LayoutParams mThemeImageView = new RelativeLayout.LayoutParams(mEdge, mEdge);
                        mThemeImageView.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        convertView.findViewById(R.id.mix_theme_resource_image).setLayoutParams(mThemeImageView);
                        convertView.findViewById(R.id.mix_theme_resource_select_count).setLayoutParams(mThemeImageView);
                        ((ImageView) convertView.findViewById(R.id.mix_theme_resource_image)).setScaleType(ImageView.ScaleType.FIT_XY);

                        RelativeLayout.LayoutParams mThemePhotoCountLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        mThemePhotoCountLayout.addRule(RelativeLayout.ALIGN_START, R.id.mix_theme_resource_view);
                        mThemePhotoCountLayout.addRule(RelativeLayout.ALIGN_END, R.id.mix_theme_resource_view);
                        mThemePhotoCountLayout.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.mix_theme_resource_view);
                        // Equal margins of half the frame-to-thumbnail difference keep the
                        // photo-count strip inside the frame. With 399 and 333 that is 33 px on
                        // each side.
                        mThemePhotoCountLayout.leftMargin = (mFrameEdge - mEdge) / 2;
                        mThemePhotoCountLayout.bottomMargin = (mFrameEdge - mEdge) / 2;
                        mThemePhotoCountLayout.rightMargin = (mFrameEdge - mEdge) / 2;
                        convertView.findViewById(R.id.mix_theme_resource_photo_count_layout).setLayoutParams(mThemePhotoCountLayout);
                        convertView.findViewById(R.id.mix_theme_resource_photo_count_layout).setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.theme_gradient_bg));
            } else {
                            int mEdge, mInitialFrameEdge, mInitialThemeEdge;
                            mInitialThemeEdge = mActivity.getResources().getDrawable(R.drawable.asus_micromovie_theme_00).getIntrinsicWidth();/*for theme 圖片*/
                            mInitialFrameEdge = mActivity.getResources().getDrawable(R.drawable.asus_micromovie_theme_select).getIntrinsicWidth();/*for frame 圖片*/
                            // The fixed-size style uses the frame drawable's own width as the cell
                            // edge, with no scaling to the screen.
                            mEdge = mInitialFrameEdge;
                            RelativeLayout.LayoutParams mThemeIconLayout = new RelativeLayout.LayoutParams(mEdge, mEdge);
                            convertView.findViewById(R.id.mix_theme_resource_view).setLayoutParams(mThemeIconLayout);
                            convertView.findViewById(R.id.mix_theme_resource_select_info).setLayoutParams(mThemeIconLayout);
                            convertView.findViewById(R.id.mix_theme_resource_select_mask).setLayoutParams(mThemeIconLayout);

                            /** theme icon  **/
                            RelativeLayout.LayoutParams mThemeImageView = new RelativeLayout.LayoutParams(mInitialThemeEdge, mInitialThemeEdge);
                            mThemeImageView.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            // The select-count overlay gets the thumbnail's intrinsic size,
                            // centred in the frame. In this branch the image view keeps the params
                            // it was inflated with.
                            convertView.findViewById(R.id.mix_theme_resource_select_count).setLayoutParams(mThemeImageView);//re-layout view
                             ((ImageView) convertView.findViewById(R.id.mix_theme_resource_image)).setScaleType(ImageView.ScaleType.FIT_XY);

                            /** theme name **/
                            RelativeLayout.LayoutParams mThemeNameView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            // The name starts two-fifths of the way down the frame. A 100 px frame
                            // gives a 40 px top margin.
                            mThemeNameView.topMargin = (mEdge * 2 / 5);
                            // The name sits 8 px past the frame on the start side. The margin goes
                            // on the right instead when the layout direction is RTL.
                            if(mActivity.getResources().getConfiguration().getLayoutDirection() != View.LAYOUT_DIRECTION_RTL){
                                mThemeNameView.leftMargin = (mEdge+8);
                            }else{
                                mThemeNameView.rightMargin = (mEdge+8);
                            }
                            convertView.findViewById(R.id.mix_theme_resource_name).setLayoutParams(mThemeNameView);

                            /** theme photo count **/
                            RelativeLayout.LayoutParams mThemePhotoCountLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            // The photo count sits under the name and uses the same start-side
                            // offset, mirrored for RTL.
                            mThemePhotoCountLayout.addRule(RelativeLayout.BELOW, R.id.mix_theme_resource_name);
                            if(mActivity.getResources().getConfiguration().getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
                                mThemePhotoCountLayout.leftMargin = (mEdge + 8);
                            }else{
                                mThemePhotoCountLayout.rightMargin = (mEdge + 8);
                            }
                            mThemePhotoCountLayout.topMargin = 2;
                            convertView.findViewById(R.id.mix_theme_resource_photo_count_layout).setLayoutParams(mThemePhotoCountLayout);
                            convertView.findViewById(R.id.mix_theme_resource_photo_count_layout).setPadding(0,0,0,0);/*reset padding*/

                            /** theme select count **/
                            ((TextView) convertView.findViewById(R.id.mix_theme_resource_select_count)).setTextSize(45);
                            // This spacing between items in the photo-count row also switches side
                            // for RTL.
                            LinearLayout.LayoutParams mThemePhotoCount = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            if(mActivity.getResources().getConfiguration().getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
                                mThemePhotoCount.leftMargin = 2;
                            }else{
                                mThemePhotoCount.rightMargin = 2;
                            }
                            convertView.findViewById(R.id.mix_theme_resource_photo_count).setLayoutParams(mThemePhotoCount);
                            ((TextView) convertView.findViewById(R.id.mix_theme_resource_photo_count)).setTextColor(Color.parseColor("#505050"));
            }
            // The tag is set only on a newly inflated view, so recycled views return their holder
            // through getTag.
            convertView.setTag(viewTag);
        } else {
            viewTag = (ViewTag) convertView.getTag();
        }

        // When index is not below the map size, the row is cleared instead of reading a missing
        // entry.
        if (index < ((MixThemeActivity) mActivity).mResourceThemeData.size()) {
            // The drawable is still null until this entry's task finishes. notifyDataSetChanged in
            // onPostExecute then rebinds the row with the image.
            viewTag.thumbnail.setImageDrawable(((MixThemeActivity) mActivity).mResourceThemeData.valueAt(index).theme_thumbnail);
            viewTag.theme_id = ((MixThemeActivity) mActivity).mResourceThemeData.valueAt(index).theme_id;
            viewTag.count = ((MixThemeActivity) mActivity).mResourceThemeData.valueAt(index).theme_photo_slogan_count;
            viewTag.theme_name.setText(((MixThemeActivity) mActivity).mResourceThemeData.valueAt(index).theme_name);

        } else {//index >= size
            viewTag.thumbnail.setImageDrawable(null);
            viewTag.theme_id = 0;
            viewTag.count = 0;
            viewTag.theme_name.setText(null);
        }

        // The marquee runs from the selected state, with -1 repeating it without end. Focusability
        // is switched off again at the end, so the name view does not stay focusable.
        viewTag.theme_name.setFocusable(true);
        viewTag.theme_name.setFocusableInTouchMode(true);
        viewTag.theme_name.setSelected(true);
        viewTag.theme_name.setMarqueeRepeatLimit(-1);
        viewTag.theme_name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        viewTag.theme_name.setSingleLine(true);
        viewTag.theme_name.setFocusable(false);

        // Theme photo count
        viewTag.theme_photo_count.setText(String.valueOf(viewTag.count));
        // Theme selected count
        if(mSaveSelectedCount.valueAt(index) != 0){
            // A nonzero count shows both the number and the selection frame; a zero count hides
            // both. The number is read by position, which relies on mSaveSelectedCount having the
            // same keys as mResourceThemeData.
            viewTag.theme_select_count.setText(String.valueOf(mSaveSelectedCount.valueAt(index)));
            viewTag.theme_select_count.setVisibility(View.VISIBLE);
            viewTag.focus_img.setVisibility(View.VISIBLE);
        }else{
            viewTag.theme_select_count.setText(String.valueOf(mSaveSelectedCount.valueAt(index)));
            viewTag.theme_select_count.setVisibility(View.INVISIBLE);
            viewTag.focus_img.setVisibility(View.INVISIBLE);
        }

            return convertView;
    }

    /**
     * Below is Handler mechanism
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The only message handled is 0, sent once every thumbnail has loaded; any other value
            // is ignored.
            switch (msg.what) {

                case 0: //MSG_INITIAL_DONE
                    Log.i(TAG, "handleMessage MSG_INITIAL_DONE...");
                    // This type check guards the call, although other methods cast the activity
                    // without one.
                    if(mActivity instanceof MixThemeActivity){
                        ((MixThemeActivity) mActivity).prepareResData();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The message is queued instead of calling prepareResData directly, so prepareResData runs
     * after the current callback and its notifyDataSetChanged have returned.
     */
    public void SendMSG(int msg) {
        Message m = new Message();
        m.what = msg;
        mHandler.sendMessage(m);
    }

    /**
     * Below is LoadingImgAsyncTask
     */
    public class LoadingImgAsyncTask extends AsyncTask<Long, Void, Drawable> {
        /**
         * Key into the activity's mResourceThemeData; the task reads its thumbnail source there
         * and writes the result back there.
         */
        private long themeid;

        public LoadingImgAsyncTask(long id) {
            themeid = id;
        }

        @Override
        protected Drawable doInBackground(Long... params) {
            Drawable result = null;

            // The entry is read on the background thread from the map shared with the UI thread.
            boolean IsResources = ((MixThemeActivity) mActivity).mResourceThemeData.get(themeid).IsThumbNailResources;
            String ThumbNailPath = ((MixThemeActivity) mActivity).mResourceThemeData.get(themeid).ThumbNailPath;
            int ThumbNailResources = ((MixThemeActivity) mActivity).mResourceThemeData.get(themeid).ThumbNailResources;

            // A file path is decoded only when the entry is not a resource; otherwise a resource
            // id above -1 is loaded. Any other combination returns null, for example a resource
            // flag with id -1.
            if (!IsResources && ThumbNailPath != null) {
                // decodeFile returns null if the file cannot be decoded. The BitmapDrawable
                // wrapper is still created, so the entry still counts as loaded.
                Bitmap bitmap = BitmapFactory.decodeFile(ThumbNailPath);
                result = new BitmapDrawable(mActivity.getResources(), bitmap);
            } else if (IsResources && ThumbNailResources > -1) {
                result = ((mActivity.getResources().getDrawable(ThumbNailResources)));
            }

            return result;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            super.onPostExecute(result);
            // A null result is dropped without counting. If any entry yields null, ThemeCount
            // never reaches the map size and message 0 is never sent.
            if (result != null) {
                ((MixThemeActivity) mActivity).mResourceThemeData.get(themeid).theme_thumbnail = result;
                // Example: with 4 entries the first three non-null results only refresh the grid,
                // and the fourth also sends MSG_INITIAL_DONE.
                ThemeCount++;
                // Rebinds the visible rows so the new thumbnail shows without waiting for a
                // scroll.
                notifyDataSetChanged();
                if(((MixThemeActivity) mActivity).mResourceThemeData.size() == ThemeCount)
                    SendMSG(0);//MSG_INITIAL_DONE
            }
        }
    }

}
