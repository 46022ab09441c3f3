/*
 * Supplies the cells of a grid of photos, each backed by a MediaItem. getView builds or recycles a
 * cell and loads its thumbnail from the application's media info list by the item's effect ID.
 * When that lookup throws, it falls back to the MediaStore mini thumbnail, rotated by the item's
 * orientation. It then hides cells whose item has no path and marks the cell whose path matches
 * the one given to setSelectedImagePath; onDestroy empties the items and the adapter.
 */
package com.teltario.microfilm.dynamicgrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.media.MediaInfo;

import java.util.List;

public class AddRemoveAdapter extends BaseDynamicGridAdapter {
	private String TAG = "AddRemoveAdapter";
    private Context mContext;
    /**
     * Supplies the cell edge size mEdge, the application holding the media info, and the content
     * resolver for the fallback.
     */
    private AddRemoveActivity mActivity;
    /**
     * Path of the highlighted item; null means no cell is highlighted.
     */
    private String mSelectedImagePath;

    public AddRemoveAdapter(AddRemoveActivity activity, List<?> items, int columnCount) {
        super(activity, items, columnCount);
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
    }
    
    /**
     * Stored on each cell view with setTag. mThumbNailID records which thumbnail is shown, with -1
     * meaning none, so a recycled cell reloads its bitmap only when the ID changes.
     */
    public class MyGridViewHolder {	
    	public ImageView mThumbNail;
    	public ImageView mSelect;
    	public long mThumbNailID;
    	public String mImagePath;
    	public Integer mImageId;
    	public Integer mOrientation;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    
    	MyGridViewHolder holder;
    	
    	// check if need to reload the image
		if (convertView == null) {
    		holder = new MyGridViewHolder();
        	convertView = LayoutInflater.from(mContext).inflate(R.layout.asus_addremove_item, null);
    		holder.mThumbNail = (ImageView) convertView.findViewById(R.id.imageitem);
    		holder.mSelect = (ImageView) convertView.findViewById(R.id.imagecheck);
    		holder.mThumbNailID = ((MediaItem) getItem(position)).mThumbnailID;
    		holder.mImagePath = ((MediaItem) getItem(position)).mImagePath;
    		holder.mImageId = ((MediaItem) getItem(position)).mEffectInfoId;
    		holder.mOrientation = ((MediaItem) getItem(position)).mOrientation;
    		
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams (mActivity.mEdge, mActivity.mEdge);
            holder.mThumbNail.setLayoutParams(param);
            holder.mThumbNail.setBackgroundColor(Color.GRAY);
            holder.mThumbNail.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // An ID of -1, the MediaItem default, means there is no thumbnail, so the cell keeps
            // only its gray background.
            if(holder.mThumbNailID != -1){
				try {
					// The media info list is indexed by mEffectInfoId; any exception from the
					// cast, the lookup or getImage sends the cell to the MediaStore fallback.
					Bitmap bm =  ((MediaInfo)((MicroFilmImpl) mActivity.getApplication()).getMediaInfo().get(holder.mImageId)).getImage();
					holder.mThumbNail.setImageBitmap(bm);
				}catch ( Exception e) {
					// try with the MediaStore
					Log.w(TAG, "Exception getting thumbNail, maybe permission change: "+ e.toString());
					Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(
							mActivity.getContentResolver(), holder.mThumbNailID, MediaStore.Images.Thumbnails.MINI_KIND, null);
					if(bm != null){
						// we have to reverse, it is not automatically done
						if(holder.mOrientation > 0 ) {
							Matrix mtx = new Matrix();
							mtx.postRotate(holder.mOrientation);
							// Creating a bitmap with the rotation matrix makes a new one; at 90
							// degrees a 96x64 thumbnail becomes 64x96.
							bm = Bitmap.createBitmap(bm,0,0,bm.getWidth(),bm.getHeight(), mtx, true);
						}
						holder.mThumbNail.setImageBitmap(bm);
					}
				}
            }
            convertView.setTag(holder);
    	} else {
    		// Path, effect ID and orientation are refreshed on every call, since the recycled cell
    		// may now show a different item.
    		holder = (MyGridViewHolder) convertView.getTag();
    		holder.mImagePath = ((MediaItem) getItem(position)).mImagePath;
    		holder.mImageId = ((MediaItem) getItem(position)).mEffectInfoId;
    		holder.mOrientation = ((MediaItem) getItem(position)).mOrientation;
    		long tempImageID = ((MediaItem) getItem(position)).mThumbnailID;
    		
    		// Reload only when the new ID is real and differs from the one shown; the same ID
    		// keeps the current bitmap, so scrolling back does not reload it.
    		if (	tempImageID != -1 &&
    				holder.mThumbNailID !=  tempImageID) {
    			holder.mThumbNailID = tempImageID;
    			try {
					Bitmap bm =  ((MediaInfo)((MicroFilmImpl) mActivity.getApplication()).getMediaInfo().get(holder.mImageId)).getImage();
					holder.mThumbNail.setImageBitmap(bm);
				} catch ( Exception e) {
					// try with the MediaStore
					Log.w(TAG, "Exception getting thumbNail, maybe permission change: "+ e.toString());
					Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(
							mActivity.getContentResolver(), holder.mThumbNailID, MediaStore.Images.Thumbnails.MINI_KIND, null);
					if(bm != null){
						// we have to reverse, it is not automatically done
						if(holder.mOrientation > 0 ) {
							Matrix mtx = new Matrix();
							mtx.postRotate(holder.mOrientation);
							bm = Bitmap.createBitmap(bm,0,0,bm.getWidth(),bm.getHeight(), mtx, true);
						}
						holder.mThumbNail.setImageBitmap(bm);
					}
				}
    		} else if (	tempImageID == -1 &&
    	            	holder.mThumbNailID !=  tempImageID) {
    			holder.mThumbNailID = tempImageID;
    			holder.mThumbNail.setImageBitmap(null);
    	}
    		
    	} // convert view != null 
		
        // The params are rebuilt on each call so that every cell is mEdge by mEdge, whichever
        // branch set it up.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams (mActivity.mEdge, 
        																	 mActivity.mEdge);

        // set some margins between grid item
        convertView.setPadding(1,1,1,1);

        // A null path marks an empty slot: its thumbnail and check icon are hidden.
        if (((MediaItem) getItem(position)).mImagePath == null) {
        	holder.mThumbNail.setVisibility(View.INVISIBLE);
        	holder.mSelect.setVisibility(View.INVISIBLE);
        } else {
        	holder.mThumbNail.setVisibility(View.VISIBLE);

        	// The null check on mSelectedImagePath comes first; holder.mImagePath is not null here
        	// because it was just copied from the same item.
        	if ((mSelectedImagePath != null) && (holder.mImagePath.equals(mSelectedImagePath))) {
        		holder.mSelect.setVisibility(View.VISIBLE);
        		// Multiplying by gray darkens the selected thumbnail beneath the check icon.
        		holder.mThumbNail.setColorFilter(0xFF777777, PorterDuff.Mode.MULTIPLY);
        	} else {
        	    holder.mSelect.setVisibility(View.INVISIBLE);
        	    // this clear the ColorFilter
        	    holder.mThumbNail.clearColorFilter();
        	}
        	
            holder.mThumbNail.setLayoutParams(param);
            holder.mThumbNail.setBackgroundColor(Color.GRAY);
            holder.mThumbNail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
		return convertView;
    }
    
	/**
	 * Goes from the last position down to 0, dropping each MediaItem's bitmap reference and path
	 * before removing it, then clears whatever remains.
	 */
	public void onDestroy() {
		for (int i = getCount() - 1; i >= 0; i--) {
			((MediaItem) this.getItem(i)).clear();
			
			this.remove(i);
		}
		this.clear();
	}
	
	/**
	 * Takes effect when getView next runs for each cell; this method does not refresh the grid.
	 */
	public void setSelectedImagePath(String imagePath) {
		mSelectedImagePath = imagePath;
	}

}
