/*
 * Shows one DriveAlbum's images in a grid, where each cell is a SquareImageView plus a
 * SelectedButton held in a reused ViewHolder. Each button's selection count is how many times the
 * image id appears in the listener's candidate id list. Button changes and detail taps go back to
 * the listener with the image's id and URLs. In video mode the cells also show the clip duration.
 */
package com.teltario.mediapicker.drive;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teltario.mediapicker.ImageAdapterListener;
import com.teltario.mediapicker.R;
import com.teltario.mediapicker.SelectedButton;
import com.teltario.mediapicker.SquareImageView;
import com.teltario.mediapicker.Tool;

import java.util.ArrayList;
import java.util.Collections;

public class DriveGridAdapter extends BaseAdapter implements SelectedButton.SelectedButtonListener, SquareImageView.SquareImageListener{
	
	private LayoutInflater layoutInflater = null;
	private DriveAlbum album;
	private ArrayList<DriveImage> imageData = new ArrayList<DriveImage>();
	private ImageAdapterListener listener = null;
	
	public DriveGridAdapter(Context context)
	{
		layoutInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Shares the album's own list, so getCount follows that list. The album must not be null.
	 */
	public void setImageData(DriveAlbum _album)
	{
		album = _album;
		imageData = album.getImages();
		this.notifyDataSetChanged();
	}
	
	public void setGridAdapterListener(ImageAdapterListener _listener)
	{
		listener = _listener;
	}
	
	@Override
	public int getCount() {
		return imageData.size();
	}

	@Override
	public Object getItem(int position) {
		return imageData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return imageData.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null)
		{
			convertView = layoutInflater.inflate (R.layout.row_grid, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.image = (SquareImageView)convertView.findViewById(R.id.image);
			viewHolder.button = (SelectedButton) convertView.findViewById(R.id.selected_button);			
			convertView.setTag(viewHolder);	
		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// Video mode casts every item to DriveVideo. That holds when DriveDataCenter loaded the
		// album in the same mode, because that mode stores only DriveVideo objects.
		if(Tool.getIsVideoshow()) {
			DriveVideo myImage = (DriveVideo) imageData.get(position);

			viewHolder.image.loading(myImage);
			viewHolder.image.setSquareImageListener(this);
			viewHolder.button.setImageData(myImage);
			viewHolder.button.setIndex(position);
			viewHolder.button.setSelectedButtonListener(this);

			String imageID = myImage.getId();
			if(listener != null)
			{
				ArrayList<String> candidateIDArrayList = listener.candidateIDList();	
				if(candidateIDArrayList != null)
				{
					// An id listed twice in the candidate list gives a count of 2.
					int selectCount = Collections.frequency(candidateIDArrayList, imageID);
					viewHolder.button.setSelectedWithNotCallBack(selectCount);
				}
			}
			viewHolder.button.setVideoLengthAndShadowIfNeedFromGoogleDrive(myImage.getDuration());
		}
		else {
			DriveImage myImage = imageData.get(position);

			viewHolder.image.loading(myImage);
			viewHolder.image.setSquareImageListener(this);

			viewHolder.button.setImageData(myImage);
			viewHolder.button.setIndex(position);
			viewHolder.button.setSelectedButtonListener(this);

			String imageID = myImage.getId();
			if(listener != null)
			{
				ArrayList<String> candidateIDArrayList = listener.candidateIDList();	
				if(candidateIDArrayList != null)
				{
					int selectCount = Collections.frequency(candidateIDArrayList, imageID);
					viewHolder.button.setSelectedWithNotCallBack(selectCount);
				}
			}
		}
		return convertView;
	}

	@Override
	public void onSquareImageClicked(SquareImageView squareImageView, Object imageData) {

	}

	@Override
	public boolean onSelectedButtonStateChange(boolean isSelected, Object imageData) {
		boolean isOverMaxLimit = true;
		DriveImage myImage = null;
		if(imageData instanceof DriveImage)
		{
			myImage = (DriveImage)imageData;
		}
		if(listener != null && myImage != null)
		{
   			String thumbnailUrl = myImage.getThumbnailUrl();
   			String sourceUrl = myImage.getSourceUrl();
			isOverMaxLimit = listener.selectedButtonSelected(isSelected, myImage.getId(), thumbnailUrl, sourceUrl);
		}
		return isOverMaxLimit;
	}
	
	@Override
	public void showDetailButtonDidClicked(Object imageData) {
		DriveImage myImage = null;
		if(imageData instanceof DriveImage)
		{		
			myImage = (DriveImage)imageData;
			if(listener != null && myImage != null)
			{
	   			String thumbnailUrl = myImage.getThumbnailUrl();
	   			String sourceUrl = myImage.getSourceUrl();
	   			listener.showDetailButtonDidClicked(thumbnailUrl, sourceUrl);
			}
		}
	}
	
	static class ViewHolder
	{
		SquareImageView image;
		SelectedButton button;	
	}
	
	/**
	 * Returns false until setImageData has given the adapter an album.
	 */
	public boolean containsImageID(String imageID)
    {
 	   boolean isContainID = false;
 	   if(album != null)
 	   {
 		   isContainID = album.containsImageID(imageID);
 	   }
 	   return isContainID;
    }

}
