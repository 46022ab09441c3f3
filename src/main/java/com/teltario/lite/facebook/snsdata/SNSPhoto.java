package com.teltario.lite.facebook.snsdata;

import java.util.Date;

public class SNSPhoto {

	protected String mPhotoId;
	protected String mPhotoName;
	/**
	 * URLs of the full picture and of its thumbnail.
	 */
	protected String mSource;
	protected String mThumbnail;
	protected int mWidth, mHeight;
	protected Date mCreatedTime;

	public String getPhotoId() {
		return mPhotoId;
	}

	public void setPhotoId(String photoId) {
		mPhotoId = photoId;
	}

	public void setPhotoName(String name) {
		mPhotoName = name;
	}

	public void setPhotoSource(String source) {
		mSource = source;
	}

	public void setPhotoThumbnail(String thumbnail) {
		mThumbnail = thumbnail;
	}

	public void setPhotoSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Takes epoch milliseconds and wraps them in a new Date.
	 */
	public void setPhotoCreatedTime(long millisecond) {
		mCreatedTime = new Date(millisecond);
	}
}
