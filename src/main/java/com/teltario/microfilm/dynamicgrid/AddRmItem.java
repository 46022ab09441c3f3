/*
 * Holds one grid item's image path, thumbnail, orientation and coordinates, where -1 marks unset
 * values.
 */
package com.teltario.microfilm.dynamicgrid;

import android.graphics.Bitmap;

public class AddRmItem {
	public String mImagePath;
	public Bitmap mThumbnail;
	public long mThumbnailID=-1;
	public Integer mOrientation = 0;
	public float x =-1;
	public float y =-1;
	public float fakeX=-1;
	public float fakeY=-1;
	
	/**
	 * Frees only the bitmap and the path; the ID, orientation and coordinates stay as they are.
	 */
	public void clear(){
		if(mThumbnail!=null){
			mThumbnail.recycle();
			mThumbnail = null;
		}
		mImagePath = null;
	}
}
