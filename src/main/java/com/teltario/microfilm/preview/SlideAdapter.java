/*
 * Binds slideshow theme tiles in a preview grid. Each tile shows a thumbnail, a name, an optional
 * new badge, an optional photo count and a check frame for the selected slide, all sized from
 * screen width and orientation. getView fills a recycled ViewHolder, picks one of two ThemeInfo
 * layouts, and attaches a click listener that either opens ContentCenterActivity or switches the
 * selected slide. Switching a slide rewrites the slide info of script 0 and, unless the user chose
 * music for that theme, puts music derived from the slide into the music manager. Thumbnails load
 * on AsyncImageLoder tasks tracked per position in mTaskPool under mObject, land in mMemoryCache,
 * and are shown by a later bind while mIsNeedUpdate for that position is still true.
 */
package com.teltario.microfilm.preview;

import android.content.Intent;
import android.content.res.Configuration;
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
import com.teltario.microfilm.script.SlideScript;
import com.teltario.microfilm.util.MusicManager;
import com.teltario.microfilm.util.SlideManager;

import java.lang.ref.WeakReference;

public class SlideAdapter extends MicroMovieAdapter {
	private String TAG = "SlideAdapter";
	/**
	 * Reused on each portrait bind to receive the real display size, which includes areas taken by
	 * system bars, so column widths follow the full screen width.
	 */
	private DisplayMetrics dm = new DisplayMetrics();
	/**
	 * Lock around mTaskPool, so the cancel-and-replace in ThemeInfo and the removal in
	 * AsyncImageLoder.onPostExecute are done under the same monitor.
	 */
	private Object mObject = new Object();
	/**
	 * Position whose name is drawn selected alongside position 0. It starts at 1 and takes the
	 * position of each click that passes the control-panel check.
	 */
	private int mFocusItemPos = 1;
	
	public SlideAdapter(MicroMovieActivity activity) {
		mActivity = activity;
		// Slide used by InitialAdapter and as the fallback selection in getView while SelectedID
		// is still -1.
		mStartPosition = 1;
	}
	
	/**
	 * Runs the base initialization, points script 0 at the slide at mStartPosition, then sets its
	 * music unless the user already picked music for that theme.
	 */
	public void InitialAdapter(){
		super.InitialAdapter();
		((SlideScript)mActivity.mScriptManager.getScript(0)).setSlideInfo(((SlideManager)mActivity.mScriptManager).getSlide(mStartPosition));
        // Music is replaced only when the theme has no music element yet or its element was not
        // chosen by the user, so a user pick survives the switch.
        if (mActivity.mMusicManager.getMusicElement(mActivity.mScriptManager.getScript(0).getThemeId()) == null ||
        		!mActivity.mMusicManager.IsUserSelectMusic(mActivity.mScriptManager.getScript(0).getThemeId())) {
            // Content slides take their own music path with duration -1. Other slides take the
            // file for script 0's music id with that music's default duration.
            if (mActivity.mScriptManager.getIsContent(mStartPosition))
                mActivity.mMusicManager.putMusicElement(mActivity.mScriptManager.getThemeID(0),
                		mActivity.mScriptManager.getMusicPath(mStartPosition), null, 0, -1, false, true);
            else
                mActivity.mMusicManager.putMusicElement(mActivity.mScriptManager.getThemeID(0),
                		MusicManager.getFilePath(mActivity.mScriptManager.getScript(0).getMusicId()), null, 0,
                		MusicManager.getDefaultMusicDuration(mActivity.mScriptManager.getScript(0).getMusicId()), false, true);
        }
	}
	
	/**
	 * Reruns only the base initialization. Slide info and music set by InitialAdapter are left as
	 * they are.
	 */
	public void UpdateAdapter() {
		super.InitialAdapter();
	}

	/**
	 * Applies the same music rule as InitialAdapter, but for the given slide id. The theme's order
	 * list is cleared first, and the base class records the selection last.
	 */
	@Override
	public void setSelectedID(long selectedID) {
		((SlideScript)mActivity.mScriptManager.getScript(0)).setSlideInfo(((SlideManager)mActivity.mScriptManager).getSlide(selectedID));
		mActivity.mMicroMovieOrder.removeOrderList(mActivity.mScriptManager.getScript(0).getThemeId());
        if (mActivity.mMusicManager.getMusicElement(mActivity.mScriptManager.getScript(0).getThemeId()) == null ||
        		!mActivity.mMusicManager.IsUserSelectMusic(mActivity.mScriptManager.getScript(0).getThemeId())) {
            if (mActivity.mScriptManager.getIsContent(selectedID))
                mActivity.mMusicManager.putMusicElement(mActivity.mScriptManager.getThemeID(0),
                		mActivity.mScriptManager.getMusicPath(selectedID), null, 0, -1, false, true);
            else
                mActivity.mMusicManager.putMusicElement(mActivity.mScriptManager.getThemeID(0),
                		MusicManager.getFilePath(mActivity.mScriptManager.getScript(0).getMusicId()), null, 0,
                		MusicManager.getDefaultMusicDuration(mActivity.mScriptManager.getScript(0).getMusicId()), false, true);
        }
		super.setSelectedID(selectedID);
	}
	
    /**
     * Layout used when the columns resource is not positive. The tile is a columnWidth square, and
     * the thumbnail is scaled by columnWidth over the select-frame width. Example: columnWidth
     * 178, frame width 200 and theme width 150 give a ratio of 0.89 and a 133 pixel thumbnail
     * after truncation.
     */
    public void ThemeInfo(int position, View convertView, ViewHolder mViewHolder, int columnWidth) {
        int mSelectImageWidth = mActivity.getResources()
                .getDimensionPixelSize(R.dimen.asus_micromovie_theme_select_width);
        int mThemeImageWidth = mActivity.getResources()
                .getDimensionPixelSize(R.dimen.asus_micromovie_theme_00_width);
        float ratio = (float) columnWidth / mSelectImageWidth;
        int adjustImageWidth = (int) (mThemeImageWidth * ratio);
		//play image
		View mThemeLayout = convertView.findViewById(R.id.micromovie_theme_pic_layout);
		LinearLayout.LayoutParams mThemeLayoutParams = new LinearLayout.LayoutParams(
                columnWidth, columnWidth);
        mThemeLayout.setLayoutParams(mThemeLayoutParams);
        
        RelativeLayout.LayoutParams mImageViewLayoutParams = new RelativeLayout.LayoutParams(
        		adjustImageWidth, adjustImageWidth);
        mImageViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mViewHolder.mThemeImage.setLayoutParams(mImageViewLayoutParams);
        
        long mSlideID = ((SlideManager)mActivity.mScriptManager).getSlide(position).getSlideId();
        //check ID and Loading Image
        if( (mSlideID != -1 && mViewHolder.mSlideID != mSlideID) || mIsNeedUpdate.get(position) ){
	        mViewHolder.mSlideID = mSlideID;
	        mViewHolder.mThemeImage.setBackgroundColor(0);
	        // On a cache hit the drawable is shown and the pending flag is cleared. This is how a
	        // finished background load reaches the tile on a later bind.
	        if( mMemoryCache.get(mViewHolder.mSlideID) != null){//already loaded
	        	mIsNeedUpdate.set(position, false);
	        	mViewHolder.mThemeImage.setImageDrawable(mMemoryCache.get(mViewHolder.mSlideID));//Loading Image
	        }else {//not loaded yet
	        	// The flag stays set so the next bind checks the cache again.
	        	mIsNeedUpdate.set(position, true);
	        	synchronized (mObject) {
	        		//already loading and cancel it
		        	if(mTaskPool.get(position) != null) {
		        		mTaskPool.get(position).cancel(true);
		                mTaskPool.remove(position);
		        	}
			        AsyncImageLoder mTask = new AsyncImageLoder(mViewHolder);
			        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{position});
			        mTaskPool.put(position, mTask);
		        }
			}
        }
        
        // Position 0 always shows the fixed "more" drawable. It is set after the loading step, so
        // it replaces any cached image.
        if(position == 0){
			mViewHolder.mThemeImage.setImageDrawable(mActivity.getResources().getDrawable(
            R.drawable.asus_micromovie_theme_more));
		}
        //select image
        RelativeLayout.LayoutParams mSelectImageViewLayoutParams = new RelativeLayout.LayoutParams(
        		columnWidth, columnWidth);
        mSelectImageViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mViewHolder.mSelectView.setLayoutParams(mSelectImageViewLayoutParams);
        
        //theme title
		mViewHolder.mThemeName.setText(((SlideManager)mActivity.mScriptManager).getSlide(position).getSlideName(false));
        mViewHolder.mThemeName.setClickable(true);
        mViewHolder.mThemeName.setFocusable(true);
        mViewHolder.mThemeName.setFocusableInTouchMode(true);
        // Names at position 0 and at the last clicked position are drawn selected. All others are
        // reset, because the holder may come from another position.
        if(position ==0 || position == mFocusItemPos){
        	mViewHolder.mThemeName.setSelected(true);
        }else{
        	mViewHolder.mThemeName.setSelected(false);
        }
		// The badge changes only for content slides. Other slides keep the INVISIBLE state getView
		// set before calling here.
		if(mActivity.mScriptManager.getIsContent(position)){
			if(mActivity.mScriptManager.getIsShowNewIcon(position))
				mViewHolder.mThemeBadge.setVisibility(View.VISIBLE);
			else
				mViewHolder.mThemeBadge.setVisibility(View.INVISIBLE);	
		}
 
    }
    
    /**
     * Layout used when the columns resource is positive. The content is columnWidth wide and the
     * picture frame is an imageWidth square. The thumbnail keeps the intrinsic width of the
     * theme_00 drawable, centred.
     */
    public void ThemeInfo(int position, View convertView, ViewHolder mViewHolder, 
						  int columnWidth, int imageWidth) {
    	//play image
		RelativeLayout mThemeLayout = (RelativeLayout)convertView.findViewById(R.id.micromovie_theme_content);
		RelativeLayout.LayoutParams mThemeLayoutParams = new RelativeLayout.LayoutParams(
                columnWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mThemeLayout.setLayoutParams(mThemeLayoutParams);
        
        RelativeLayout mThemePicLayout = (RelativeLayout)convertView.findViewById(R.id.micromovie_theme_pic_layout);
        
        RelativeLayout.LayoutParams mThemePicLayoutParams = new RelativeLayout.LayoutParams(
        		imageWidth, imageWidth);

        mThemePicLayout.setLayoutParams(mThemePicLayoutParams);
		
		ImageView mImageView = (ImageView)convertView.findViewById(R.id.micromovie_theme_pic);
		// The image size comes from a drawable's intrinsic width, not from the column width, so it
		// does not scale with the screen.
		int MixThemeImageWidth =  mActivity.getResources().getDrawable(
                R.drawable.asus_micromovie_theme_00).getIntrinsicWidth();
		
		RelativeLayout.LayoutParams mImageViewLayoutParams = new RelativeLayout.LayoutParams(
				MixThemeImageWidth, MixThemeImageWidth);
		mImageViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mImageView.setLayoutParams(mImageViewLayoutParams);
		
		long mSlideID = ((SlideManager)mActivity.mScriptManager).getSlide(position).getSlideId();
		
		 //check ID and Loading Image
        if( (mSlideID != -1 && mViewHolder.mSlideID != mSlideID) || mIsNeedUpdate.get(position) ){
	        mViewHolder.mSlideID = mSlideID;
	        mViewHolder.mThemeImage.setBackgroundColor(0);
	        if( mMemoryCache.get(mViewHolder.mSlideID) != null){//already loaded
	        	mIsNeedUpdate.set(position, false);
	        	mViewHolder.mThemeImage.setImageDrawable(mMemoryCache.get(mViewHolder.mSlideID));//Loading Image
	        }else {//not loaded yet
	        	mIsNeedUpdate.set(position, true);
	        	synchronized (mObject) {
	        		//already loading and cancel it
		        	if(mTaskPool.get(position) != null) {
		        		mTaskPool.get(position).cancel(true);
		                mTaskPool.remove(position);
		        	}
			        AsyncImageLoder mTask = new AsyncImageLoder(mViewHolder);
			        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{position});
			        mTaskPool.put(position, mTask);
		        }
			}
        }
		
		//theme title
		mViewHolder.mThemeName.setText(((SlideManager)mActivity.mScriptManager).getSlide(position).getSlideName(false));
        mViewHolder.mThemeName.setClickable(true);
        mViewHolder.mThemeName.setFocusable(true);
        mViewHolder.mThemeName.setFocusableInTouchMode(true);
        if(position ==0 || position == mFocusItemPos)
        	mViewHolder.mThemeName.setSelected(true);
        else
        	mViewHolder.mThemeName.setSelected(false);
		if(mActivity.mScriptManager.getIsContent(position)){
			if(mActivity.mScriptManager.getIsShowNewIcon(position))
				mViewHolder.mThemeBadge.setVisibility(View.VISIBLE);
			else
				mViewHolder.mThemeBadge.setVisibility(View.INVISIBLE);	
		}
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
        // New rows inflate the layout and fill a holder. The holder starts with the slide id at
        // this position, or -1 when there is no slide.
        if ( convertView == null ) {
        	mViewHolder = new ViewHolder();
	        convertView = LayoutInflater.from(mActivity).inflate(R.layout.asus_micromovie_slideshow, null);
	        mViewHolder.mThemeView = (View)convertView.findViewById(R.id.micromovie_theme);
	        // The ripple background applies only from Lollipop on. Earlier versions keep the
	        // layout's own background.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				mViewHolder.mThemeView.setBackground(mActivity.getResources().getDrawable(R.drawable.theme_ripple_selector));
			}
	        mViewHolder.mThemeImage = (ImageView) convertView.findViewById(R.id.micromovie_theme_pic);
	        if(((SlideManager)mActivity.mScriptManager).getSlide(position) != null)
	        	mViewHolder.mSlideID = ((SlideManager)mActivity.mScriptManager).getSlide(position).getSlideId();
	        else
	        	mViewHolder.mSlideID = -1;
	        mViewHolder.mCheckView = (ImageView) convertView.findViewById(R.id.micromovie_theme_check);
	        mViewHolder.mSelectView = (ImageView) convertView.findViewById(R.id.micromovie_theme_select);
	        mViewHolder.mPhotoNumber = convertView.findViewById(R.id.micromovie_theme_num);
	        mViewHolder.mPhotoNumber_icon = (ImageView) convertView.findViewById(R.id.micromovie_theme_icon);
	        mViewHolder.mPhotoNumber_number = (TextView) convertView.findViewById(R.id.micromovie_theme_count);
	        mViewHolder.mThemeName = (TextView) convertView.findViewById(R.id.micromovie_theme_name);
	        mViewHolder.mThemeBadge = (ImageView) convertView.findViewById(R.id.micromovie_theme_select_badge);
	        // For a real slide, the pending flag is raised so the first bind loads its thumbnail.
	        // With an empty list a single entry is appended; otherwise the entry at position is
	        // overwritten.
	        if(mViewHolder.mSlideID != -1){
		        if(mIsNeedUpdate.size() !=0)
		        	mIsNeedUpdate.set(position, true);
		        else
		        	mIsNeedUpdate.add(true);
		        mViewHolder.mThemeImage.setBackgroundColor(0);
	        }
	        convertView.setTag(mViewHolder);
        } else {
        	mViewHolder = (ViewHolder)convertView.getTag();
			// A recycled row loses its old listener, so it stays unclickable unless the bind below
			// succeeds.
			mViewHolder.mThemeView.setOnClickListener(null);
        }
        //finish initial
        if(!(((SlideManager)mActivity.mScriptManager).getSlide(position) == null 
        		|| !mActivity.mScriptManager.IsPrePared())){
	        //no selection yet
			if(SelectedID == -1 && mActivity.mScriptManager.IsPrePared()){
				SelectedID = ((SlideManager)mActivity.mScriptManager).getSlide(mStartPosition).getSlideId();
				Log.e(TAG, "SelectedID: "+ SelectedID);
			}
			
			convertView.setPadding(5, 5, 5, 5);			//Padding

			// All overlays are hidden first because the holder may carry state from another
			// position. The code below turns on only what this slide needs.
			mViewHolder.mCheckView.setVisibility(View.INVISIBLE);		//checkIcon
			mViewHolder.mSelectView.setVisibility(View.INVISIBLE);		//selectFrame
			mViewHolder.mPhotoNumber.setVisibility(View.INVISIBLE);		//photoNumber
			mViewHolder.mThemeBadge.setVisibility(View.INVISIBLE);		//ThemeBadge
			mViewHolder.mThemeView.setOnClickListener(getOnClickListener(position, convertView));//View Listener
			
			if(((SlideManager)mActivity.mScriptManager).getSlide(position).getSlideId() == SelectedID){
				mViewHolder.mCheckView.setVisibility(View.VISIBLE);
				mViewHolder.mSelectView.setVisibility(View.VISIBLE);
			}
			//Theme ColorText
			mViewHolder.mThemeName.setTextColor(mActivity.getResources().getColor(R.color.minimovie_theme_name_color));
			
	 		//Content Center
	 		if(((SlideManager)mActivity.mScriptManager).getSlide(position).getSlideId() == 10000000000000L){
		        // This branch handles slide id 10000000000000L, the tile whose click opens
		        // ContentCenterActivity. It gets a bottom gap in portrait, no gap in landscape,
		        // and the main app colour for its name.
		        if( mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		        	mViewHolder.mThemeView.setPadding(0, 0, 0, 0);
		        else
		        	mViewHolder.mThemeView.setPadding(0, 0, 0, 
	    					mActivity.getResources().getDimensionPixelSize(R.dimen.micromovie_theme_gap_portrait));
	 			mViewHolder.mThemeName.setTextColor(mActivity.getResources().getColor(R.color.app_main_color));
	 		}else{
	 	        // Other slides get a top gap in landscape and a bottom gap in portrait, plus the
	 	        // select-frame drawable. For Instagram slideshows they also get a visible photo
	 	        // count taken from script 0 for this slide.
	 	        if( mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	 	        	mViewHolder.mThemeView.setPadding(0, mActivity.getResources().getDimensionPixelSize(
	 	                    R.dimen.micromovie_theme_gap_landscape), 0, 0);
	 	        else
		        	mViewHolder.mThemeView.setPadding(0, 0, 0, 
	    					mActivity.getResources().getDimensionPixelSize(R.dimen.micromovie_theme_gap_portrait));

	 			mViewHolder.mSelectView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.asus_micromovie_theme_select));
	 			if(mActivity.getIsSlideshowInstagram()){
	 				mViewHolder.mPhotoNumber_number.setText(String.valueOf(((SlideScript)mActivity.mScriptManager.getScript(0)).
	 																	   getInstagramImageCount(((SlideManager)mActivity.mScriptManager).
	 																			   				  getSlide(position))));
	 				mViewHolder.mPhotoNumber.setVisibility(View.VISIBLE);
	 			}
	 		}
	 		//column and row
	 		int columnNums = mActivity.getResources().getInteger(
                    R.integer.micromovie_theme_columns);
	 		int imageWidth = mActivity.getResources().getDimensionPixelSize(
                    R.dimen.asus_micromovie_theme_select_width);
	 		
	 		// A positive column count from resources splits the real width evenly and uses the
	 		// five-argument layout. Example: 1080 pixels over 3 columns gives 360.
	 		if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
	 			mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
	 			if(columnNums > 0){//wallpaper
	 				//column width(imageview + padding)
                    int columnWidth = (int)((float)dm.widthPixels / (float)columnNums);
                    ThemeInfo(position, convertView, mViewHolder, columnWidth, imageWidth);
	 			}else{
	 				//column number
	 				columnNums = dm.widthPixels / imageWidth;
	            	//padding and spotgap
	                int padding = mActivity.getResources().getDimensionPixelSize(
                            R.dimen.preview_portrait_padding);
	                int spotGap = 10; 
	                // Without a column count, the count is how many select frames fit across. The
	                // width then loses a 10 pixel gap per column and the padding on both sides, is
	                // divided, and 90 percent is kept. Example: width 1080, frame 200 and padding
	                // 20 give 5 columns, and (1080 - 50 - 40) / 5 = 198, times 0.9 = 178.
	                int columnWidth = (int)(((dm.widthPixels - spotGap * columnNums - padding * 2.0f) / (float)columnNums) * 0.9f);     
	            	ThemeInfo(position, convertView, mViewHolder, columnWidth);
	 			}
	 		}else{
	 			if(columnNums > 0){//wallpaper
	 				// In landscape with a positive column count, each column is 2.2 frame widths,
	 				// so a 200 pixel frame gives 440.
	 				int columnWidth = (int)(imageWidth * 2.2f);//2.0 + padding(0.2)
	 				ThemeInfo(position, convertView, mViewHolder, columnWidth, imageWidth);
	 			}else {
	 				// The compound assignment truncates to int, so 200 becomes 180. That value is
	 				// then passed as the column width of the four-argument layout.
	 				imageWidth *= 0.9f;
	 				ThemeInfo(position, convertView, mViewHolder, imageWidth);
	 			}
	 		}
        }
        
        return convertView;
	}
	
	/**
	 * Builds the listener for one tile, capturing position and convertView at bind time.
	 */
	private View.OnClickListener getOnClickListener(final int position ,final View convertView){
		View.OnClickListener listener = new View.OnClickListener(){
			public void onClick(View v){
				// Clicks are ignored entirely while checkControlPanelStartTrack reports true.
				// Otherwise the position becomes the focused one, even if later checks stop the
				// click.
				if(!mActivity.checkControlPanelStartTrack()){
					mFocusItemPos = position;
					//initial success
					if(mActivity.checkInitial()){
						// With no media info in the application, the click does nothing further.
						if(((MicroFilmImpl)mActivity.getApplicationContext()).getMediaInfo().size() == 0)
							return;
						//disable hightlight
						ImageView mHightLight  = (ImageView) convertView.findViewById(R.id.micromovie_theme_select_badge);
						// Clicking hides the new badge on this tile. The new state is cleared in
						// the script manager only for content slides.
						if(mActivity.mScriptManager.getIsShowNewIcon(position)){
			            	if(mActivity.mScriptManager.getIsContent(position))
			            		mActivity.mScriptManager.DisableNewIcon(position);
			            	mHightLight.setVisibility(View.INVISIBLE);
			            }
						//Content Center
						if(((SlideManager)mActivity.mScriptManager).getSlide(position).getSlideId() == 10000000000000L){
							//GA
							AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Get more", "Slideshow", null);
							
							// For the content-center tile, after the event is sent,
							// ContentCenterActivity opens with request code 5 only if
							// checkCTANetworkPermission passes.
							SendMSG(2);
							if(MicroFilmImpl.checkCTANetworkPermission(mActivity, 4)){
								SendMSG(3);
								Intent intent = new Intent();
								intent.setClass(mActivity.getApplicationContext(), ContentCenterActivity.class);
								intent.putExtra(ContentCenterActivity.CONTENT_PAGE, "Slideshow");
								intent.putExtra(ContentCenterActivity.CONTENT_MODE, mActivity.getMode());
								intent.putExtra("extra_from_slideshow_preview", true);
								mActivity.startActivityForResult(intent, 5);
							}
						}else{
							//change selected id
							if(SelectedID != ((SlideManager)mActivity.mScriptManager).getSlide(position).getSlideId()){
					            setSelectedID(((SlideManager)mActivity.mScriptManager).getSlide(position).getSlideId());
					    		// After the selection change, the music rule is applied once more,
					    		// using this position.
					    		notifyDataSetChanged();
					            //Music
					    		if(!mActivity.mMusicManager.IsUserSelectMusic(mActivity.mScriptManager.getScript(0).getThemeId()))
						    		if(mActivity.mScriptManager.getIsContent(position))
						    			mActivity.mMusicManager.putMusicElement(mActivity.mScriptManager.getThemeID(0),
						    					mActivity.mScriptManager.getMusicPath(position), null, 0, -1, false, true);
						    		else
						    			mActivity.mMusicManager.putMusicElement(mActivity.mScriptManager.getThemeID(0),
						    					MusicManager.getFilePath(mActivity.mScriptManager.getScript(0).getMusicId()), null, 0,
						    					MusicManager.getDefaultMusicDuration(mActivity.mScriptManager.getScript(0).getMusicId()), false, true);
							}
				            SendMSG(0);
						}
					}
				}
			}};
		return listener;
	}

	/**
	 * Walks the adapter items and recycles the bitmaps behind each image view of every ViewHolder
	 * item, then lets the base class finish. Each view's drawable is cast to BitmapDrawable.
	 */
	@Override
    public void onDestroy() {
        for (int i = 0; i < getCount(); i++) {
            // Items that are not ViewHolders are skipped.
            if (!(getItem(i) instanceof ViewHolder)) {
                continue;
            }
            if (((ViewHolder)getItem(i)).mThemeImage != null) {
                ((BitmapDrawable)((ViewHolder)getItem(i)).mThemeImage.getDrawable()).getBitmap().recycle();
            }
            if (((ViewHolder)getItem(i)).mCheckView != null) {
                ((BitmapDrawable)((ViewHolder)getItem(i)).mCheckView.getDrawable()).getBitmap().recycle();
            }
            if (((ViewHolder)getItem(i)).mSelectView != null) {
                ((BitmapDrawable)((ViewHolder)getItem(i)).mSelectView.getDrawable()).getBitmap().recycle();
            }
            if (((ViewHolder)getItem(i)).mPhotoNumber_icon != null) {
                ((BitmapDrawable)((ViewHolder)getItem(i)).mPhotoNumber_icon.getDrawable()).getBitmap().recycle();
            }
            if (((ViewHolder)getItem(i)).mThemeBadge != null) {
                ((BitmapDrawable)((ViewHolder)getItem(i)).mThemeBadge.getDrawable()).getBitmap().recycle();
            }
        }
        super.onDestroy();
    }
	
	
    // ViewHolder for off the view switch
	public class ViewHolder{
		public View mThemeView;
		public ImageView mThemeImage;
		public ImageView mCheckView;
		public ImageView mSelectView;
		public View mPhotoNumber;
		public ImageView mPhotoNumber_icon;
		public TextView mPhotoNumber_number;
		public TextView mThemeName;	
		public ImageView mThemeBadge;
		/**
		 * Id of the slide last shown in this holder, where -1 means none. ThemeInfo compares it
		 * with the current slide id to decide whether a thumbnail load is needed.
		 */
		public long mSlideID;
		
		public ViewHolder(){
			mSlideID = -1;
		}
	}
	
	/**
	 * Loads one thumbnail off the main thread and stores it in mMemoryCache. The holder is held
	 * weakly, so a pending task does not keep a discarded row alive.
	 */
	private class AsyncImageLoder extends AsyncTask<Integer, Void, Drawable>{
		  private WeakReference<ViewHolder> imageViewReference;
		  private int position =-1;
	           
		  public AsyncImageLoder(ViewHolder view) {
				imageViewReference = new WeakReference<ViewHolder>(view);
		  }
		 
		  @Override
		  protected Drawable doInBackground(Integer... params) {
			  ViewHolder mViewHolder = imageViewReference.get();
			  LruCache<Long, Drawable> cache = mMemoryCache;
			  // The position is recorded so onPostExecute can remove this task from mTaskPool.
			  position = params[0];
			  Drawable mDrawable = null;
			  
			  // Returns null when the holder has been collected, the task was cancelled, the
			  // activity is destroyed, or the position is negative.
			  if(mViewHolder == null || isCancelled() || mActivity.isDestroyed() || position < 0)
	            	return null;
			  
			  // Another task may have filled the cache in the meantime, so the cache is checked
			  // before loading.
			  if(cache != null && cache.get(mViewHolder.mSlideID)!=null){
        		  mDrawable = cache.get(mViewHolder.mSlideID);
              }else{
            	  try {
            		  // The slide is looked up by the holder's slide id. Any exception or
            		  // OutOfMemoryError is printed and leaves the result null.
            		  mDrawable = ((SlideManager)mActivity.mScriptManager).getSlide(mViewHolder.mSlideID).getThemeImage(mActivity);
                      if(cache != null){
                    	  cache.put(mViewHolder.mSlideID, mDrawable);
                      }
            	  }catch (Exception e) {
                      e.printStackTrace();
                  } catch (OutOfMemoryError e) {
                      e.printStackTrace();
                  }
              }
				
				if(mDrawable == null) {
		            Log.e(TAG, "Thumbnail is null at position: " + position);
		            mDrawable = null;
		        }				
	    	
	            return mDrawable;
	    }
		
		  @Override
		  protected void onPostExecute(Drawable drawable) {	
		    	// When the task was cancelled or the activity is gone, the bitmap is recycled. The
		    	// drawable is never put into a view here; the tile picks it up from the cache on a
		    	// later bind.
		    	if(isCancelled() || mActivity.isDestroyed()){
		    		if(drawable != null){
		    			((BitmapDrawable) drawable).getBitmap().recycle();
		    			drawable = null;
		    		}
		    	}
	
		    	// SendMSG(4) is sent for each task reaching this point. The task's position entry
		    	// is then removed from mTaskPool under mObject.
		    	SendMSG(4);
		    	synchronized (mObject) {
		    		if(mTaskPool != null && position >= 0)
		    			mTaskPool.remove(position);
				}
		    	super.onPostExecute(drawable);
		  }
	  }
}
