/*
 * Supplies the cells of a photo and album picker grid whose data sits in parallel lists on the
 * activity (paths, thumbnail ids, album names, bucket ids, orientations), all read at the same
 * position; a cell is drawn as a folder when its thumbnail id is null. getView reuses cells
 * through a holder and starts one AsyncImageLoder per thumbnail, keeping running loaders in
 * mTaskPool keyed by thumbnail id so a reused cell can cancel the load for the id it used to show.
 * A transparent BitmapLoader placeholder on each ImageView points back to its loader, which lets
 * checkLoader avoid starting a second load for the same path. Once a thumbnail arrives, its
 * magnifier icon opens showPopupWindow, which shows a scaled thumbnail at once and lets
 * GetImageTask swap in a down-sampled decode of the full file. The popup's next and previous
 * buttons close it and reopen it at a neighbouring position.
 */
package com.teltario.picker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.util.Typefaces;

import java.lang.ref.WeakReference;

public class MultiPickerAdapter extends BaseAdapter
{
	
	/**
	 * Popup currently on screen; each showPopupWindow call replaces it.
	 */
	PopupWindow popup;
	/**
	 * Full-size decode for the open popup; opening a new popup cancels the previous one first.
	 */
	GetImageTask mShowImageTask;
	private MultiPickerActivity mActivity;	
	private Context mContext;
	/**
	 * Lock shared by every read and write of mTaskPool and by cancels of mShowImageTask.
	 */
	private Object mObject = new Object();
	/**
	 * Running thumbnail loaders keyed by thumbnail id; getView keeps at most one live task per
	 * key, and a task removes its own key when it finishes.
	 */
	private SparseArray<AsyncTask> mTaskPool = new SparseArray<AsyncTask>();
	
	public MultiPickerAdapter(MultiPickerActivity activity)
	{
		// The activity supplies every data list and the popup's window services, and the
		// application context is used to inflate cells and read display metrics.
		mActivity = activity;
		mContext = mActivity.getApplicationContext();
	}
	
	@Override
	public int getCount() 
	{		
		// The grid length is the path list's size, so every other parallel list must hold at least
		// this many entries.
		return mActivity.mImagePath.size();
	}
	
	@Override
	public Object getItem(int position) 
	{
		return mActivity.mImagePath.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The position doubles as the id, so ids shift whenever the lists change.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		MyGridViewHolder mViewHolder = null;
		if(convertView == null)
		{
			mViewHolder = new MyGridViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.asus_micromovie_multipickeritemitem, null);
			mViewHolder.mThumbNail = (ImageView)convertView.findViewById(R.id.imageitem);//照片
			// A null thumbnail id marks a folder cell; -1 is stored for it and no image load is
			// started.
			if(mActivity.mThumbNailID.get(position) != null){
				mViewHolder.mThumbNailID = Integer.parseInt(mActivity.mThumbNailID.get(position));
			}else{
				mViewHolder.mThumbNailID = -1;
			}
			mViewHolder.mAlbumFolder = (View)convertView.findViewById(R.id.albumfolder);//folder
			mViewHolder.mAlbumName = (TextView)convertView.findViewById(R.id.albumname);//folder的字
			mViewHolder.mAlbumNumber = (View)convertView.findViewById(R.id.albumnumber);//folder的小圖圖示
			mViewHolder.mAlbumNumber_Icon = (ImageView)convertView.findViewById(R.id.icon);
			mViewHolder.mAlbumNumber_Number = (TextView)convertView.findViewById(R.id.number);
			mViewHolder.mSelector = (ImageView)convertView.findViewById(R.id.imageselect);//點選的圖示
			mViewHolder.mSelectorBg = (ImageView)convertView.findViewById(R.id.imageselectbg);//folder中有選擇的背景
			mViewHolder.mImageShow = (ImageView)convertView.findViewById(R.id.imageshow);//點選放大圖示
			
			DisplayMetrics metrics=mContext.getResources().getDisplayMetrics();
	        float density=metrics.density;
			
			// Thumbnails are square, mEdge pixels on a side, and cropped to fill.
			RelativeLayout.LayoutParams params_iview =new RelativeLayout.LayoutParams(mActivity.mEdge, mActivity.mEdge);
			mViewHolder.mThumbNail.setLayoutParams(params_iview);		
			mViewHolder.mThumbNail.setBackgroundColor(Color.GRAY);
			mViewHolder.mThumbNail.setScaleType(ScaleType.CENTER_CROP);
			
			// checkLoader returns false only when the view's placeholder already belongs to a live
			// task for this same path.
			if(checkLoader(mActivity.mImagePath.get(position), mViewHolder.mThumbNail)){
				if(mViewHolder.mThumbNailID != -1){
					AsyncImageLoder mTask = new AsyncImageLoder(mViewHolder);
					BitmapLoader mBitmapLoader= new BitmapLoader(mTask);
					// The placeholder is set before execute so checkAsyncTask can find the task
					// from the view while it runs.
					mViewHolder.mThumbNail.setImageDrawable(mBitmapLoader);// 將要顯示的圖片先保存在載入中的圖片對像中
					mTask.execute(position);
					// Any live task already pooled under this id is cancelled and replaced, so the
					// pool never keeps two tasks for one id.
					synchronized(mObject){
						if(mTaskPool.get(mViewHolder.mThumbNailID) != null && !mTaskPool.get(mViewHolder.mThumbNailID).isCancelled() ){
							mTaskPool.get(mViewHolder.mThumbNailID).cancel(true);
							mTaskPool.remove(mViewHolder.mThumbNailID);
						}
						mTaskPool.put(mViewHolder.mThumbNailID, mTask);
					}
				}
			}
			
			RelativeLayout.LayoutParams params_folder =new RelativeLayout.LayoutParams(mActivity.mEdge, mActivity.mEdge);
			mViewHolder.mAlbumFolder.setLayoutParams(params_folder);
			mViewHolder.mSelectorBg.setLayoutParams(params_folder);//有選擇的背景
			
			mViewHolder.mAlbumName.setEllipsize(TextUtils.TruncateAt.END);//如果太長的話，會顯示（...）
			mViewHolder.mAlbumName.setTypeface(Typefaces.get(mActivity, "fonts/Roboto-Medium.ttf"));
			// Text scales with the cell: an mEdge of 200 px gives 31 px album names and, below, 29
			// px counts.
			mViewHolder.mAlbumName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.mEdge * 0.155f);
			
			RelativeLayout.LayoutParams params_albumnumber =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// The count badge starts at 68% of the edge, 136 px down in a 200 px cell, with 3 dp
			// side margins.
			params_albumnumber.setMargins(((int) (3.0f * density)), (int)(mActivity.mEdge * 0.68f), ((int) (3.0f * density)), 0);
			mViewHolder.mAlbumNumber.setLayoutParams(params_albumnumber);
			
			// The folder icon is 22% of the edge, 44 px in a 200 px cell, and the count sits to
			// its right.
			RelativeLayout.LayoutParams params_albumnumber_icon = new RelativeLayout.LayoutParams((int)(mActivity.mEdge * 0.22f), (int)(mActivity.mEdge * 0.22f));
			params_albumnumber_icon.addRule(RelativeLayout.CENTER_VERTICAL);
			params_albumnumber_icon.setMargins((int) (5.0f * density), 0, 0, 0);
			mViewHolder.mAlbumNumber_Icon.setLayoutParams(params_albumnumber_icon);
			
			RelativeLayout.LayoutParams params_albumnumber_number = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params_albumnumber_number.addRule(RelativeLayout.CENTER_VERTICAL);
			params_albumnumber_number.addRule(RelativeLayout.RIGHT_OF,R.id.icon);
			params_albumnumber_number.setMargins((int) (2.0f * density), 0, 0, 0);
			mViewHolder.mAlbumNumber_Number.setTypeface(Typefaces.get(mActivity, "fonts/Roboto-Regular.ttf"));
			mViewHolder.mAlbumNumber_Number.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.mEdge * 0.145f);
			mViewHolder.mAlbumNumber_Number.setLayoutParams(params_albumnumber_number);
			
			
			// The holder set up above is reached on later reuse through the tag.
			convertView.setTag(mViewHolder);
		}else{

			// Reused cell: a new load starts only if this position shows a different thumbnail
			// than the holder last did.
			mViewHolder = (MyGridViewHolder)convertView.getTag();	
			mViewHolder.mThumbNail.setBackgroundColor(Color.GRAY);
			int mThumbNailID_Temp = -1;
			if(mActivity.mThumbNailID.get(position) != null){
				mThumbNailID_Temp = Integer.parseInt(mActivity.mThumbNailID.get(position));
			}
			
			// Example: the holder showed id 57 and this position has id 90, so the task pooled
			// under 57 is cancelled and the new task is pooled under 90; the same id keeps the
			// current image.
			if(mThumbNailID_Temp != -1 && mThumbNailID_Temp != mViewHolder.mThumbNailID){
				AsyncImageLoder mTask = new AsyncImageLoder(mViewHolder);
				BitmapLoader mBitmapLoader= new BitmapLoader(mTask);
				mViewHolder.mThumbNail.setImageDrawable(mBitmapLoader);// 將要顯示的圖片先保存在載入中的圖片對像中
				mTask.execute(position);
				synchronized(mObject){
					if(mTaskPool.get(mViewHolder.mThumbNailID) != null && !mTaskPool.get(mViewHolder.mThumbNailID).isCancelled() ){
						mTaskPool.get(mViewHolder.mThumbNailID).cancel(true);
						mTaskPool.remove(mViewHolder.mThumbNailID);
					}
					mTaskPool.put(mThumbNailID_Temp, mTask);
				}
			}else if(mThumbNailID_Temp == -1 && mViewHolder.mThumbNailID != -1){
				synchronized(mObject){
					if(mTaskPool.get(mViewHolder.mThumbNailID) != null && !mTaskPool.get(mViewHolder.mThumbNailID).isCancelled() ){
						mTaskPool.get(mViewHolder.mThumbNailID).cancel(true);
						mTaskPool.remove(mViewHolder.mThumbNailID);
					}
				}
			}
			// The holder remembers which id it now shows; the next reuse compares against it.
			mViewHolder.mThumbNailID = mThumbNailID_Temp;
		}
		
		// Every overlay is hidden on each bind, then shown again below by the state of this
		// position.
		convertView.setPadding(1, 1, 1, 1);
		mViewHolder.mSelector.setVisibility(View.INVISIBLE);
		mViewHolder.mSelectorBg.setVisibility(View.INVISIBLE);
		mViewHolder.mAlbumFolder.setVisibility(View.INVISIBLE);
		mViewHolder.mImageShow.setVisibility(View.INVISIBLE);
		
		//只有folder才顯示名稱與數量
		if(mActivity.mAlbumName.get(position) != null && mActivity.mThumbNailID.get(position) == null){
			mViewHolder.mAlbumName.setText(mActivity.mAlbumName.get(position));
			int number = -1;
			if(mActivity.mAlbumBucketID.get(position) != null){
				number = Integer.parseInt(mActivity.mAlbumBucketID.get(position));
			}
			String string = null;
			if(number != -1){			
				string = mActivity.mAlbumCount.get(number).toString();
			}
			mViewHolder.mAlbumNumber_Number.setText(string);
			mViewHolder.mAlbumFolder.setVisibility(View.VISIBLE);
		}
		
		// Selected photos are dimmed with a multiply filter and get the check mark, and folders
		// whose bucket is selected get the check mark plus the tinted background.
		if(mActivity.mSelectPath.contains(mActivity.mImagePath.get(position))){
			mViewHolder.mThumbNail.setColorFilter(0xff777777, PorterDuff.Mode.MULTIPLY);//Ddrawable染色 			
			mViewHolder.mSelector.setVisibility(View.VISIBLE);
		}
		else if(mActivity.mSelectBucketID.contains(mActivity.mAlbumBucketID.get(position)) && mActivity.mThumbNailID.get(position) == null){
			mViewHolder.mSelector.setVisibility(View.VISIBLE);
			mViewHolder.mSelectorBg.setVisibility(View.VISIBLE);
		}
		else{
			mViewHolder.mThumbNail.clearColorFilter();
			mViewHolder.mSelector.setVisibility(View.INVISIBLE);
		}
		
		// The magnifier only appears on photo cells whose drawable has a real height; the
		// BitmapLoader placeholder is a ColorDrawable with intrinsic height -1, so it stays hidden
		// until the thumbnail is set.
		if(mActivity.mThumbNailID.get(position) == null || mViewHolder.mThumbNail.getDrawable().getIntrinsicHeight() == -1){//如果是folder就沒有小放大鏡
			mViewHolder.mImageShow.setVisibility(View.INVISIBLE);
		}else{
			mViewHolder.mImageShow.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
	
	/**
	 * Returns true when a load should start; a task on this view for another path is cancelled,
	 * and since mPath is set only inside doInBackground, a task that has not run yet counts as
	 * another path too.
	 */
	public boolean checkLoader( String url,ImageView iview){
        boolean enabled=true;
        AsyncImageLoder task=checkAsyncTask(iview);

        if (task!=null) {
            String bitmapURL=task.mPath;

            if (bitmapURL == null || !bitmapURL.equals(url)) {
                task.cancel(true);
            }else enabled=false;
        }

        return enabled;
    }
	
	public void onDestory(){
		// Cancels every pooled task not already cancelled; the entries stay in the pool and the
		// popup's task is not touched.
		synchronized(mObject){
			for(int i = 0 ; i < mTaskPool.size(); ++i){
				if(mTaskPool.valueAt(i) != null && !mTaskPool.valueAt(i).isCancelled()){
					mTaskPool.valueAt(i).cancel(true);
				}
			}
		}
		
	}
	
	// 取得ImageView目前對應的載入任務
	private AsyncImageLoder checkAsyncTask( ImageView imageview){
        // Returns null for a null view, for any drawable other than the placeholder, such as a
        // finished bitmap, or once the weak reference to the task has been cleared.
        if (imageview!=null) {
            Drawable  mDrawable  = imageview.getDrawable();

            if (mDrawable instanceof BitmapLoader) {
                 BitmapLoader  loadedDrawable = ( BitmapLoader) mDrawable;
                return loadedDrawable.getLoadImageTask();
            }
        }

        return null;
    }
	
	
	public static class BitmapLoader extends ColorDrawable{
		//保存載入該圖片的異步任務
        private  final  WeakReference< AsyncImageLoder> ImageLoadTaskReference;

        public BitmapLoader(AsyncImageLoder loadImageTask){
            super(Color.TRANSPARENT);
            ImageLoadTaskReference = new WeakReference< AsyncImageLoder>(loadImageTask);
        }

        public AsyncImageLoder getLoadImageTask(){
            return ImageLoadTaskReference.get();
        }
	}
	
	/**
	 * Views of one cell found once at inflation; mThumbNailID is the id last bound, or -1 for a
	 * folder.
	 */
	public class MyGridViewHolder
	{
		public ImageView mThumbNail;
		public int mThumbNailID;
		public View mAlbumFolder;
		public TextView mAlbumName;
		public ImageView mSelector;
		public ImageView mSelectorBg;
		public View mAlbumNumber;
		public TextView mAlbumNumber_Number;
		public ImageView mAlbumNumber_Icon;
		public ImageView mImageShow;
	}
	
	/**
	 * Loads one cell's thumbnail from the shared memory cache or MediaStore; its fields are filled
	 * in doInBackground and read later by onPostExecute and the magnifier's click handler.
	 */
	private class AsyncImageLoder  extends AsyncTask<Integer, Void, Bitmap>//Param / Progress / Result
	{
		public String mPath;
		public String mThumbNailId;
		public String mAlbumBucketID;
		public int mOrientation = 0;
		public int mPosition = 0;
		private WeakReference<MyGridViewHolder> imageViewReference;
		public AsyncImageLoder(MyGridViewHolder viewholder) {
			imageViewReference = new WeakReference<MyGridViewHolder>(viewholder);
		}
		
		protected Bitmap doInBackground(Integer ... params)
		{
			// The position is the only argument, and everything else is looked up from the
			// activity by it.
			mPosition = params[0];
			mPath = mActivity.getImagePath(params[0]);		
			mAlbumBucketID = mActivity.getAlbumBucketID(params[0]); 
			
			// No path means nothing to load; the result is null and the remaining fields keep
			// their defaults.
			if(mPath == null)return null;
			Bitmap mBitmap = null;
			mThumbNailId = mActivity.mThumbNailID.get(params[0]);
			if(mActivity.mOrientation.get(params[0]) != null)
				mOrientation = Integer.parseInt(mActivity.mOrientation.get(params[0]));
			
			// The cache is keyed by path and holds bitmaps that are already rotated.
			if(MultiPickerActivity.mMemoryCache != null && MultiPickerActivity.mMemoryCache.get(mPath) != null)
				mBitmap = MultiPickerActivity.mMemoryCache.get(mPath);
			else{
				try{
					// A null or non-numeric id makes parseLong throw, which the catch turns into a
					// null bitmap.
					mBitmap = MediaStore.Images.Thumbnails.getThumbnail(mActivity.getContentResolver(), (long)Long.parseLong(mThumbNailId), MediaStore.Images.Thumbnails.MINI_KIND, null);
				}catch (Exception e) {
					mBitmap = null;
				}

				if(mBitmap != null){
					// Rotates by the stored orientation in degrees, so 90 turns a 512x384
					// thumbnail into 384x512 before it is cached.
					if(mOrientation > 0){
						Matrix mtx = new Matrix();
						mtx.postRotate(mOrientation);
						mBitmap = Bitmap.createBitmap(mBitmap,0,0, mBitmap.getWidth(),mBitmap.getHeight(),mtx, true);
					}
					if(MultiPickerActivity.mMemoryCache != null)
						MultiPickerActivity.mMemoryCache.put(mPath, mBitmap);  
				}
			}
			if(mBitmap != null){
				return mBitmap;
			}
			return null;
		}
		
		// Once complete, see if imageView is still around and set bitmap.
		protected void onPostExecute( Bitmap result)
		{
			
			if(isCancelled()){
				result.recycle();
				result = null;
			}
			
			if (imageViewReference != null) {
				MyGridViewHolder mViewHolder = imageViewReference.get();

				if (mViewHolder != null) {
					final ImageView iview = mViewHolder.mThumbNail;
					final ImageView iselect = mViewHolder.mSelector;
					final ImageView isshowimage = mViewHolder.mImageShow;

					// The handler keeps this task's path, id, orientation and position; the
					// activity's press flag blocks a second popup, and the icon stays disabled
					// until the popup closes.
					isshowimage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!mActivity.checkIsShowImagePress()){
								mActivity.setIsShowImagePress(true);
								isshowimage.setEnabled(false);
							showPopupWindow(mPath,isshowimage,mAlbumBucketID,mThumbNailId,mOrientation,mPosition,R.style.PopupImageAnimation);
							}
						}
					});
					// Only photo results are drawn, and selection is applied again here because it
					// may have changed during the load.
					if(mThumbNailId != null && result != null){
						if(mActivity.mSelectPath.contains(mPath)){
							iview.setColorFilter(0xff777777, PorterDuff.Mode.MULTIPLY);//Ddrawable染色 			
							iselect.setVisibility(View.VISIBLE);
						}
						else{
							iview.clearColorFilter();
							iselect.setVisibility(View.INVISIBLE);
						}
						iview.setImageBitmap(result);
						if(mThumbNailId == null || result == null){
							//如果是folder就沒有小放大鏡
							isshowimage.setVisibility(View.INVISIBLE);
						}else{
							isshowimage.setVisibility(View.VISIBLE);
						}
					}
				}
				synchronized(mObject){
					// Removes this task's id from the pool once its result has been handled.
					if(mThumbNailId != null){ mTaskPool.remove(Integer.parseInt(mThumbNailId)); }
				}
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Shows the tapped image full screen: the MediaStore thumbnail for the id appears at once,
	 * scaled to the screen, and GetImageTask replaces it with a decode of the file at path;
	 * position indexes the activity's lists for next and previous, degree rotates both images, and
	 * animationStyle picks the entry animation.
	 */
	public void showPopupWindow(String path, final ImageView isshowimage, final String albumBucketID, final String mThumbNailId, int degree, int position, int animationStyle){
		  final String path_final = path;
		  final int position_final = position;
		  final int degree_final = degree;

		  // One-element arrays let the anonymous listeners below reach and recycle both bitmaps.
		  final Bitmap[] newbitmap = {null};
		  final Bitmap[] bitmap = {null};
		  
		  RelativeLayout viewGroup = (RelativeLayout) mActivity.findViewById(R.id.popup_image); 
	      LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	      View layout = layoutInflater.inflate(R.layout.asus_show_image, viewGroup); 
	      
	      final ImageView checkImageSelect = (ImageView) layout.findViewById(R.id.check_image_select); 
	      final ImageView myImage = (ImageView) layout.findViewById(R.id.show_image);
	      ImageView nextImage = (ImageView) layout.findViewById(R.id.change_view_image_next);
	      ImageView previousImage = (ImageView) layout.findViewById(R.id.change_view_image_previous);
	      // The check box and arrows are only set up when isShowImage is on; otherwise they keep
	      // their layout visibility.
	      if(mActivity.isShowImage){
	    	  if(mActivity.mSelectPath.contains(path))
	    	  {
	    		  checkImageSelect.setVisibility(View.VISIBLE);
	    		  checkImageSelect.setBackgroundDrawable(mActivity.getResources().getDrawable(android.R.drawable.checkbox_on_background));
	    	  }
	    	  else
	    	  {
	    		  checkImageSelect.setVisibility(View.VISIBLE);
	    		  checkImageSelect.setBackgroundDrawable(mActivity.getResources().getDrawable(android.R.drawable.checkbox_off_background));	    		        
	    	  }
	    	  // With 10 entries, position 1 hides previous, 9 hides next, and 5 shows both.
	    	  if(position<=1){
	    		  previousImage.setVisibility(View.INVISIBLE);
	    		  nextImage.setVisibility(View.VISIBLE);
	    	  }
	    	  else if(position>=mActivity.mImagePath.size()-1){
	    		  previousImage.setVisibility(View.VISIBLE);
	    		  nextImage.setVisibility(View.INVISIBLE);
	    	  }
	    	  else{
	    		  previousImage.setVisibility(View.VISIBLE);
	    		  nextImage.setVisibility(View.VISIBLE);	 
	    	  }
	      }

	      
	      popup = new PopupWindow(mActivity);
	      popup.setContentView(layout); 
	      popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
	      popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
	      popup.setFocusable(true);

	      DisplayMetrics displaymetrics = new DisplayMetrics();
	      mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

	      int height = displaymetrics.heightPixels;
	      int width = displaymetrics.widthPixels;
	      
	      // Loaded on the calling thread so the popup has an image the moment it appears.
	      bitmap[0] = MediaStore.Images.Thumbnails.getThumbnail(mActivity.getContentResolver(), (long)Long.parseLong(mThumbNailId),MediaStore.Images.Thumbnails.MINI_KIND, null);

	      Matrix matrix = new Matrix();
	
	      float scaleWidth = 1;
	      float scaleHeight = 1;
	
	      // Landscape takes the larger ratio unless the screen is taller than the bitmap; on a
	      // 1080x1920 screen a 512x384 thumbnail gives max(2.11, 5.0) but 1920 > 384, so 2.11 is
	      // used and it becomes 1080x810.
	      if (bitmap[0].getWidth() > bitmap[0].getHeight()) {
	    	  scaleWidth = Math.max(((float) width) / bitmap[0].getWidth(), ((float) height)/ bitmap[0].getHeight());//高乘以多少
	    	  
	            if (height > bitmap[0].getHeight()) {
	            	scaleWidth = ((float) width) / bitmap[0].getWidth();
	            }
	            scaleHeight = scaleWidth;
	      } else {//有包含長與寬一樣
	            // Portrait or square fits inside the screen: 384x512 gives min(2.81, 3.75) = 2.81,
	            // so 1080x1440.
	            scaleWidth = Math.min(((float) width)/ bitmap[0].getWidth(), ((float) height)/ bitmap[0].getHeight());
	            scaleHeight = scaleWidth;//縮小成小的
	      }

	      
	      matrix.postScale(scaleWidth, scaleHeight);
	      // Rotation is applied after scaling, so a 90 degree turn swaps the scaled width and
	      // height in the new bitmap.
	      matrix.postRotate(degree);
	      newbitmap[0] = Bitmap.createBitmap(bitmap[0], 0, 0, bitmap[0]
                  .getWidth(), bitmap[0].getHeight(), matrix,true);
	      myImage.setImageBitmap(newbitmap[0]);
	      // Tapping anywhere on the popup closes it, frees both bitmaps and re-enables the
	      // magnifier.
	      layout.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	mActivity.setIsShowImagePress(false);
	        	bitmap[0].recycle();
	        	newbitmap[0].recycle();
	 	        popup.dismiss();
	 	        isshowimage.setEnabled(true);
	        }
	      });
	      
	      checkImageSelect.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	// The activity toggles the selection, and the box then reflects whatever the
		        	// selection list now holds.
		        	mActivity.checkbox(path_final,albumBucketID);
		        	if(mActivity.mSelectPath.contains(path_final))
		        	{
		        		checkImageSelect.setBackgroundDrawable(mActivity.getResources().getDrawable(android.R.drawable.checkbox_on_background));		        		        
		        	}
		        	else
		        	{
		        		checkImageSelect.setBackgroundDrawable(mActivity.getResources().getDrawable(android.R.drawable.checkbox_off_background));		        		        
		        	}

		        }
		    });
	      
	      nextImage.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Moves to the next position, stepping one further if that entry has no path, then
	        	// closes this popup and reopens it there with the next-image animation.
	        	if(position_final+1<mActivity.mImagePath.size()){
	        		int next = position_final+1;
	        		String path = mActivity.getImagePath(next);
	        		if(path==null)
	        		{
	        			next++;
	        			path = mActivity.getImagePath(next);
	        		}
	        		String thumpnails = mActivity.mThumbNailID.get(next);
	        		int degree = 0;
	    			if(mActivity.mOrientation.get(next) != null)
	    			 degree = Integer.parseInt(mActivity.mOrientation.get(next));

	        		mActivity.setIsShowImagePress(false);
		        	bitmap[0].recycle();
		        	newbitmap[0].recycle();
		 	        popup.dismiss();
		 	        isshowimage.setEnabled(true);
		 	        showPopupWindow(path,isshowimage,albumBucketID,thumpnails,degree,next,R.style.PopupChangeImageNextAnimation);
	        	}
	        }
	      });
	      
	      previousImage.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Needs position - 1 > 0, so index 0 is never reached from here; a null path at
	        	// the target steps back one more.
	        	if(position_final-1>0){
	        		int previous = position_final-1;
	        		String path = mActivity.getImagePath(previous);
	        		if(path==null)
	        		{
	        			previous--;
	        			path = mActivity.getImagePath(previous);
	        		}
	        		String thumpnails = mActivity.mThumbNailID.get(previous);
	        		int degree = 0;
	    			if(mActivity.mOrientation.get(previous) != null)
	    			degree = Integer.parseInt(mActivity.mOrientation.get(previous));

	        		mActivity.setIsShowImagePress(false);
		        	bitmap[0].recycle();
		        	newbitmap[0].recycle();
		 	        popup.dismiss();
		 	        isshowimage.setEnabled(true);
		 	        showPopupWindow(path,isshowimage,albumBucketID,thumpnails,degree,previous,R.style.PopupChangeImagePreviousAnimation);
	        	}
	        }
	      });
	      
	  	  // Runs on every dismissal of this popup, including the back key, so the press flag and
	  	  // magnifier are reset however it closes.
	  	  popup.setOnDismissListener(new PopupWindow.OnDismissListener(){  
	          @Override  
	           public void onDismiss() {  
	        	isshowimage.setEnabled(true);
	        	mActivity.setIsShowImagePress(false);
	        	bitmap[0].recycle();
	        	newbitmap[0].recycle();
	 	        popup.dismiss();
	           }  
	      });


	      popup.setBackgroundDrawable(new BitmapDrawable());
	      popup.showAtLocation(layout, Gravity.CENTER, 0, 0); 

	      // Set after the popup is shown; update() applies the new style to the window on screen.
	      popup.setAnimationStyle(animationStyle);//設定成Animation資料夾下面的動畫設定檔

	      popup.update();
	      
	    	// The earlier full-size decode is cancelled so its result cannot land in the new
	    	// popup's ImageView.
	    	if(mShowImageTask != null)
	    	{ 
		    	synchronized(mObject){
		    		mShowImageTask.cancel(true);
		    	}
	    	}
    		mShowImageTask =(GetImageTask) new GetImageTask(path_final, myImage, degree_final
    	      );
	    	mShowImageTask.execute();
	}

	/**
	 * Decodes the full image file off the UI thread, sampled down near screen size, then scaled
	 * and rotated by the same rules as the thumbnail before being set on the popup's ImageView.
	 */
	class GetImageTask extends android.os.AsyncTask<String,Void,Bitmap>{  
	    private ImageView mImageView;  
	    private String mPath; 
	    private int mDegree;
	    
	    public GetImageTask(String path , ImageView myImage , int degree) 
	    {
	    	mPath = path;
	    	mImageView = myImage;
	    	mDegree = degree;
	    }
	    @Override  
	    protected Bitmap doInBackground(String... urls) {  
	      DisplayMetrics displaymetrics = new DisplayMetrics();
	      mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	      int height = displaymetrics.heightPixels;
	      int width = displaymetrics.widthPixels;
	      final BitmapFactory.Options opt = new BitmapFactory.Options();
	      // First pass reads only the image bounds into opt, so no pixels are allocated.
	      opt.inJustDecodeBounds = true;//BitmapFactory開始解析 bitmap時就不會佔用記憶體了，但是bitmap-height, bitmap-width還是會被賦值
          BitmapFactory.decodeFile(mPath, opt);
          // The sample size comes from those bounds, and the second decode then allocates the
          // reduced bitmap.
          opt.inSampleSize = calculateInSampleSize(opt, width, height);//先得到大於螢幕的圖片，再壓成螢幕大
          opt.inJustDecodeBounds = false;//BitmapFactory開始解析bitmap，可以開始佔用記憶體了！
          Bitmap bitmap = BitmapFactory.decodeFile(mPath, opt);
	      Matrix matrix = new Matrix();
	
	      float scaleWidth = 1;
	      float scaleHeight = 1;
	
	      // Same landscape and portrait scaling as the popup's thumbnail, now on the sampled
	      // bitmap.
	      if (bitmap.getWidth() > bitmap.getHeight()) {
	    	  scaleWidth = Math.max(((float) width) / bitmap.getWidth(), ((float) height)/ bitmap.getHeight());//高乘以多少
	    	  
	            if (height > bitmap.getHeight()) {
	            	scaleWidth = ((float) width) / bitmap.getWidth();
	            }
	            scaleHeight = scaleWidth;
	      } else {//有包含長與寬一樣
	            scaleWidth = Math.min(((float) width)/ bitmap.getWidth(), ((float) height)/ bitmap.getHeight());
	            scaleHeight = scaleWidth;//縮小成小的
	      }

	      
	      matrix.postScale(scaleWidth, scaleHeight);
	      matrix.postRotate(mDegree);
	      
	      
	      
	      // The output size is the sampled size times the scale, e.g. 2000x1500 at 0.54 gives
	      // 1080x810.
	      return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);//newWidth=bitmap-width*scaleWidth, newHeight=bitmap-height*scaleHeight
	      

	    }  
	    @Override  
	    protected void onPostExecute( Bitmap result){
	    	
	    	if(isCancelled()){
	    		result.recycle();
				result = null;
				
			}
	    	if(result != null){
	    		// A cancelled task does not reach here, so only the current popup's decode is
	    		// shown.
	    		mImageView.setImageBitmap(result);
	    	}
	    	synchronized(mObject){
		    	mShowImageTask.cancel(true);
	    	}
	    	super.onPostExecute(result);
	    		  


	    }  
	}
	
	/**
	 * Truncates the ratio of the image's long edge to the screen's long edge: 4000x3000 on
	 * 1080x1920 gives 4000/1920 = 2.08, so 2; a long edge of 1920 or less gives 1.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int  width, int height){

	    final int bwidth = options.outWidth;
	    final int bheight = options.outHeight;

	    int inSampleSize = 1;
	    
	    if (Math.max(bheight, bwidth) > Math.max(height,width)) {

	    	int maxEdge = Math.max(width, height);
	    	inSampleSize = (int)((float)Math.max(bwidth, bheight)/maxEdge);	    	
	    }
	    return inSampleSize;
	}
}
