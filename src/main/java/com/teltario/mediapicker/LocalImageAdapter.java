/*
 * Backs the picker grid with a list of local image paths. Each cell loads its image and shows how
 * often that path appears in the listener's candidate list. The adapter listens to both cell
 * widgets and forwards selection and detail requests to its ImageAdapterListener. It refuses a
 * selection whose image is not in the bitmap cache.
 */
package com.teltario.mediapicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teltario.mediapicker.imageutil.WebImage;

import java.util.ArrayList;
import java.util.Collections;

public class LocalImageAdapter extends BaseAdapter implements SelectedButton.SelectedButtonListener, SquareImageView.SquareImageListener {
	
	private LayoutInflater layoutInflater;
	private ImageAdapterListener listener = null;		
	/**
	 * Replaced by reference in setImageData, not copied.
	 */
	private ArrayList<String> imagePaths = new ArrayList<String>(); 
    private Context mContext;
	
	public LocalImageAdapter( Context c ) {
		layoutInflater = LayoutInflater.from(c);
		mContext = c;
	}
	
	public void setImageData( ArrayList<String> data ) {
		imagePaths = data;
		notifyDataSetChanged();
	}
	
	public void setLocalImageAdapterListener( ImageAdapterListener listener ) {
		this.listener = listener;
	}

	static class ViewHolder {
		SquareImageView image;
		SelectedButton button;
	}
		
	@Override
	public int getCount() {		
		return imagePaths.size();
	}

	@Override
	public Object getItem(int position) {
		return imagePaths.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Duplicate paths share an item id.
		return ((String)imagePaths.get(position)).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// New cells cache their child views in a tag; recycled cells reuse them.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.row_grid, parent, false);      
			holder = new ViewHolder();
			holder.image = (SquareImageView)convertView.findViewById(R.id.image);				
			holder.button = (SelectedButton)convertView.findViewById(R.id.selected_button);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}		
		
		String filePath = imagePaths.get(position);		       		
		// Rebound on every call, since a recycled cell still holds its previous path and index.
		holder.image.loading(filePath);
		holder.image.setSquareImageListener(this);
		holder.button.setImageData(filePath);		
		holder.button.setIndex(position);
		holder.button.setSelectedButtonListener(this);	
		
		if (listener != null) {
			ArrayList<String> urls = listener.candidateList();
			if (urls != null) {
				// Counts repeats, so a path added twice shows 2.
				int selectCount = Collections.frequency(urls, filePath);
				holder.button.setSelectedWithNotCallBack(selectCount);
			}
		}		
		
        if (Tool.getIsVideoshow()) {
        	holder.button.setVideoLengthAndShadowIfNeed(filePath);
        }
		return convertView;
	}	
	
	@Override
	public boolean onSelectedButtonStateChange(boolean selected, Object data) {
		String imagePath = null;
		if (data instanceof String) {
			imagePath = (String)data;
		}
		
        // Selecting needs the bitmap in the LRU cache; deselecting always goes to the listener.
        if(selected && WebImage.getBitmapInLRUCache(imagePath)==null){
        	// The toast casts the context, so outside videoshow mode it must be a PickerActivity.
        	if(!Tool.isVideoshow){
        		((PickerActivity)mContext).showToast(mContext.getResources().getString(R.string.file_not_found));
        	}
     	   return false;
        }else{
        	if (listener != null) {
        		// The same path is passed for all three arguments.
        		return listener.selectedButtonSelected(selected, imagePath, imagePath, imagePath);
        	}        	
        }
        // With no listener the change is accepted.
        return true;			
	}

	@Override
	public void onSquareImageClicked(SquareImageView v, Object data) {
	}

	@Override
	public void showDetailButtonDidClicked(Object data) {
		if (data instanceof String) {
			String imagePath = (String)data;

			if (listener != null) {
				listener.showDetailButtonDidClicked(imagePath, imagePath);
			}
		}
	}
}
