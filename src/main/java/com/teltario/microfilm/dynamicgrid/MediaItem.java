/*
 * Holds one grid entry's thumbnail, IDs, path, orientation and positions. Numbers start at -1,
 * meaning unset, and a null path marks an empty slot.
 */
package com.teltario.microfilm.dynamicgrid;

import android.graphics.Bitmap;

public class MediaItem {
	// the image bitmap
	public Bitmap mThumbnail;
	public long mThumbnailID;
	public Integer mEffectInfoId;
	// The image path
	public String mImagePath;
	public Integer mOrientation;
	
	public Integer mIndex;
	
	public float x;
	public float y;
	public float fakeX;
	public float fakeY;
	
	public MediaItem(){
		mIndex = -1;
		mThumbnailID = -1;
		mEffectInfoId = -1;
		mOrientation = 0;
		x = -1;
		y = -1;
		fakeX = -1;
		fakeY = -1;
	}
	
	/**
	 * Only drops references; the bitmap itself is not recycled here.
	 */
	public void clear() {
		if (this.mThumbnail != null) {
			this.mThumbnail = null;
		}
		this.mImagePath = null;
	}
}
